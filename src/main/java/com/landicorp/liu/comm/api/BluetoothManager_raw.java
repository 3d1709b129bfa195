/*
 * Reuses BluetoothManager's socket, threads and waiting, but drops the frame header in both
 * directions.
 */
package com.landicorp.liu.comm.api;

import android.content.Context;

import java.io.*;
import java.util.*;

/** No protocol: sends the bytes as they are and hands on what arrives as it is read */
public class BluetoothManager_raw extends BluetoothManager {

	private static final BluetoothManager_raw instance = new BluetoothManager_raw();

	public static BluetoothManager_raw getInstance() {
		return instance;
	}

	public static BluetoothManager_raw getInstance(Context context) {
		instance.context = context;
		return instance;
	}

	/**
	 * Builds the parent frame and cuts off its 3 header bytes, so [05] goes out as just 05.
	 */
	protected byte[] frame(List<Byte> data) {
		return Arrays.copyOfRange(super.frame(data), 3, data.size() + 3);
	}

	/**
	 * Each chunk that one read() returns, up to 1024 bytes, is a separate answer, so a reply may
	 * arrive over several callbacks and an exchange ends on the first. End of stream throws
	 * EOFException and stops the read loop.
	 */
	protected List<Byte> read(InputStream line) throws IOException {
		byte[] data = new byte[1024];
		int n = line.read(data);
		if (n < 0)
			throw new EOFException();
		return toList(data, 0, n);
	}

	public CommunicationChannel getDeviceCommunicationChannel() {
		return CommunicationChannel.BLUETOOTH_RAW;
	}

}
