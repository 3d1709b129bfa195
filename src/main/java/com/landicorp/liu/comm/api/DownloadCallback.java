/*
 * Gets the outcome of downLoad once, on the download's own thread.
 */
package com.landicorp.liu.comm.api;

public interface DownloadCallback {

	/** @param result 0 once the whole file is sent, or an error code */
	void onDownloadResult(int result);

}
