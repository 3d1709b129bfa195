/*
 * The level starts at VERBOSE, so every line passes until setLevel raises it.
 */
package com.landicorp.robert.comm.log;

import android.util.Log;

/** Writes no log line below its level, an android.util.Log priority */
public class LogCtrl {

	private int level = Log.VERBOSE;

	public void setLevel(int level) {
		this.level = level;
	}

	public void log(int priority, String tag, String msg) {
		if (priority >= level)
			Log.println(priority, tag, msg);
	}

}
