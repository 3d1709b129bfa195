/*
 * Called once, from open's background thread, with open's return code.
 */
package com.landicorp.robert.comm.async;

/** Gets the result of an open run in the background */
public interface AsyncBackgroundCallback {

	void onResult(int result);

}
