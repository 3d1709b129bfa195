/*
 * Gets calibrateCommParameter's outcome once, on the calibration thread.
 */
package com.landicorp.robert.comm.api;

public interface CalibrateCallback {

	/** @param result the volume, or an error code */
	void onCalibrateResult(int result);

}
