/*
 * Hands out one LogCtrl, so a single setLevel applies to every caller.
 */
package com.landicorp.robert.comm.log;

public class LogManager {

	private static final LogCtrl logCtrl = new LogCtrl();

	public static LogCtrl getLogCtrl() {
		return logCtrl;
	}

}
