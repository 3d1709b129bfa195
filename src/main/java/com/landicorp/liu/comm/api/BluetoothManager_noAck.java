/*
 * Keeps BluetoothManager's line and framing, but exchangeData returns 0 right after writing, in
 * any open mode. Frames that come back still reach the DataCallback through the read loop.
 */
package com.landicorp.liu.comm.api;

import android.content.Context;

/** Frames without answers: an exchange returns once sent */
public class BluetoothManager_noAck extends BluetoothManager {

	/**
	 * Its own singleton, apart from the parent's.
	 */
	private static final BluetoothManager_noAck instance = new BluetoothManager_noAck();

	public static BluetoothManager_noAck getInstance() {
		return instance;
	}

	public static BluetoothManager_noAck getInstance(Context context) {
		instance.context = context;
		return instance;
	}

	protected boolean answers() {
		return false;
	}

	public CommunicationChannel getDeviceCommunicationChannel() {
		return CommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK;
	}

}
