/*
 * Called from the read thread with each payload, the frame header already removed.
 */
package com.landicorp.robert.comm.api;

import java.util.List;

/** Gets each frame that the reader sends */
public interface DataCallback {

	void onReceive(List<Byte> data);

}
