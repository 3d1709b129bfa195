/*
 * Talks to a reader over Bluetooth RFCOMM with framed commands and answers. open closes any old
 * link, opens the line through openLine, then starts a thread that parses frames, passes each to
 * the current DataCallback and stores it in answer, waking a waiting exchangeData through this
 * object's monitor. exchangeData writes one frame under that lock and waits for an answer, a
 * cancel or the timeout. downLoad pushes a file through exchangeData in 1024-byte blocks on its
 * own thread. Subclasses swap the line (openLine/closeLine), the framing (frame/read) or the
 * waiting (answers).
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.*;
import android.content.*;
import android.os.*;
import android.util.Log;

import com.landicorp.robert.comm.api.*;
import com.landicorp.robert.comm.async.AsyncBackgroundCallback;
import com.landicorp.robert.comm.log.LogManager;

import java.io.*;
import java.util.*;

/**
 * A frame: STX 0x02, the payload length (2 bytes, big-endian), the payload.<br>
 * Errors: -1 bad address or no reader open, -2 Bluetooth off, -3 I/O, -4 empty, -5 timeout, -6 cancelled
 */
public class BluetoothManager extends CommunicationManagerBase {

	private static final int STX = 0x02;
	/**
	 * Payload bytes per download frame, so each block goes out as at most 1027 bytes.
	 */
	private static final int BLOCK = 1024;
	/**
	 * Milliseconds each download block waits for its answer before send stops with -5.
	 */
	private static final long BLOCK_TIMEOUT = 5000;

	/**
	 * One shared instance per class; getInstance(Context) overwrites its context on every call.
	 */
	private static final BluetoothManager instance = new BluetoothManager();

	protected Context context;
	protected InputStream in;
	/**
	 * Also the connection flag: isConnected only checks it for null. It is volatile because open,
	 * download and caller threads all read it.
	 */
	protected volatile OutputStream out;
	private BluetoothSocket socket;
	private String lastAddress;
	private OpenMode mode = OpenMode.MODE_MASTERSLAVE;
	private DataCallback openCallback;
	/**
	 * What the read loop calls with each frame: set at open, then replaced by every exchangeData
	 * with its own callback or openCallback.
	 */
	private volatile DataCallback callback;
	/**
	 * The last frame the read loop received, guarded by this object's monitor; null means no
	 * answer yet.
	 */
	private List<Byte> answer;
	private boolean exchangeCancelled;
	private volatile boolean downloadCancelled;
	/**
	 * Set by startDiscovery to finish its search; stopDiscovery runs it at most once.
	 */
	private Runnable searchEnd;

	public static BluetoothManager getInstance() {
		return instance;
	}

	public static BluetoothManager getInstance(Context context) {
		instance.context = context;
		return instance;
	}

	public int openDevice(String deviceAddr) {
		return open(deviceAddr, null, null, null, null);
	}

	public int openDeviceWithSetpin(String deviceAddr, String pin, DataCallback dcb) {
		return open(deviceAddr, pin, null, dcb, null);
	}

	public int openDeviceWithSetpin(String deviceAddr, String pin, DataCallback dcb, OpenMode mode) {
		return open(deviceAddr, pin, null, dcb, mode);
	}

	public int openDevice(String deviceAddr, DataCallback dcb, OpenMode mode) {
		return open(deviceAddr, null, null, dcb, mode);
	}

	public int openDevice(String deviceAddr, DataCallback dcb) {
		return open(deviceAddr, null, null, dcb, null);
	}

	public int openDevice(String deviceAddr, AsyncBackgroundCallback asyncBackgroundCallback, DataCallback dcb, OpenMode mode) {
		return open(deviceAddr, null, asyncBackgroundCallback, dcb, mode);
	}

	public int openDevice(String deviceAddr, AsyncBackgroundCallback asyncBackgroundCallback) {
		return open(deviceAddr, null, asyncBackgroundCallback, null, null);
	}

	/**
	 * With an AsyncBackgroundCallback, the same open runs on a new thread without it and its code
	 * goes to onResult, while the caller gets 0 at once.
	 */
	private int open(String address, String pin, AsyncBackgroundCallback abc, DataCallback dcb, OpenMode mode) {
		if (abc != null) {
			new Thread(() -> abc.onResult(open(address, pin, null, dcb, mode))).start();
			return 0;
		}
		// Closing first makes each open replace the previous socket; the old read thread stops
		// when its stream throws.
		closeDevice();
		this.mode = mode == null ? OpenMode.MODE_MASTERSLAVE : mode;
		openCallback = callback = dcb;
		lastAddress = address;
		int ret = openLine(address, pin);
		LogManager.getLogCtrl().log(Log.INFO, "BluetoothManager", "open " + address + ": " + ret);
		if (ret == 0) {
			// The read thread keeps this open's stream in a local, so a later open that replaces
			// in starts its own loop.
			InputStream line = in;
			new Thread(() -> readLoop(line)).start();
		}
		return ret;
	}

	/** Opens the line and sets in and out. */
	protected int openLine(String address, String pin) {
		// Returns -1 for a malformed MAC address, -2 when the adapter is off and enable() refuses,
		// -3 when connecting fails, and 0 with in and out set.
		if (!BluetoothAdapter.checkBluetoothAddress(address))
			return -1;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled() && !adapter.enable())
			return -2;
		BluetoothDevice device = adapter.getRemoteDevice(address);
		if (pin != null)
			device.setPin(pin.getBytes());
		// A running discovery scan slows an RFCOMM connect, so it is stopped first.
		adapter.cancelDiscovery();
		try {
			// The well-known Serial Port Profile UUID.
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			socket.connect();
			in = socket.getInputStream();
			out = socket.getOutputStream();
			return 0;
		} catch (IOException e) {
			// Releases the half-made socket; out stays null, so isConnected keeps reporting false.
			closeLine();
			return -3;
		}
	}

	protected void closeLine() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Runs until read throws. Each frame goes first to the callback, which is read once into cb,
	 * and is then stored in answer with notifyAll.
	 */
	private void readLoop(InputStream line) {
		try {
			while (true) {
				List<Byte> data = read(line);
				DataCallback cb = callback;
				if (cb != null)
					cb.onReceive(data);
				synchronized (this) {
					answer = data;
					notifyAll();
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Skips bytes until STX, reads a big-endian 16-bit length, then exactly that many bytes. For
	 * example, 02 00 02 90 00 gives [0x90, 0x00] and 02 00 00 gives an empty list. End of stream
	 * throws EOFException.
	 */
	protected List<Byte> read(InputStream line) throws IOException {
		DataInputStream dis = new DataInputStream(line);
		while (dis.readUnsignedByte() != STX) {
		}
		byte[] data = new byte[dis.readUnsignedShort()];
		dis.readFully(data);
		return toList(data, 0, data.length);
	}

	/**
	 * Puts the 3-byte header before the payload, so [00 A4 04 00] becomes 02 00 04 00 A4 04 00.
	 * Only the low 16 bits of the size fit.
	 */
	protected byte[] frame(List<Byte> data) {
		byte[] frame = new byte[data.size() + 3];
		frame[0] = STX;
		frame[1] = (byte) (data.size() >> 8);
		frame[2] = (byte) data.size();
		for (int i = 0; i < data.size(); i++)
			frame[i + 3] = data.get(i);
		return frame;
	}

	/**
	 * When false, exchangeData returns 0 as soon as the frame is written.
	 */
	protected boolean answers() {
		return true;
	}

	protected static List<Byte> toList(byte[] data, int from, int to) {
		List<Byte> list = new ArrayList<>();
		for (int i = from; i < to; i++)
			list.add(data[i]);
		return list;
	}

	/**
	 * out is cleared before the socket closes, so isConnected turns false first.
	 */
	public void closeDevice() {
		out = null;
		closeLine();
	}

	public void closeResource() {
		cancelDownload();
		closeDevice();
	}

	public void downLoad(String filePath, DownloadCallback dcb) {
		downLoad(filePath, dcb, null);
	}

	/**
	 * Clears the cancel flag, then works on a new thread. If a pin is given and nothing is
	 * connected, it reopens lastAddress with the pin, openCallback and mode. It then sends the
	 * file and always reports the code to dcb.
	 */
	public void downLoad(String filePath, DownloadCallback dcb, String pin) {
		downloadCancelled = false;
		new Thread(() -> {
			int ret = pin != null && !isConnected() ? open(lastAddress, pin, null, openCallback, mode) : 0;
			if (ret == 0)
				ret = send(filePath);
			dcb.onDownloadResult(ret);
		}).start();
	}

	/**
	 * Loads the whole file, then exchanges it block by block and returns the first nonzero code.
	 * For example, 1500 bytes make blocks 0–1024 and 1024–1500, framed as 1027 and 479 bytes. An
	 * empty file returns 0. A cancel seen before a block gives -6.
	 */
	private int send(String filePath) {
		byte[] data;
		try {
			RandomAccessFile file = new RandomAccessFile(filePath, "r");
			data = new byte[(int) file.length()];
			file.readFully(data);
			file.close();
		} catch (IOException e) {
			return -3;
		}
		for (int i = 0; i < data.length; i += BLOCK) {
			int ret = downloadCancelled ? -6 : exchangeData(toList(data, i, Math.min(data.length, i + BLOCK)), BLOCK_TIMEOUT);
			if (ret != 0)
				return ret;
		}
		return 0;
	}

	public void newDownload(String filePath, DownloadCallback dcb) {
		downLoad(filePath, dcb, null);
	}

	/**
	 * The flag stops further blocks, and cancelExchange makes the block in flight return -6.
	 */
	public void cancelDownload() {
		downloadCancelled = true;
		cancelExchange();
	}

	/**
	 * Returns -1 when not connected and -4 for a null or empty list. Holding the lock runs
	 * exchanges one at a time; wait releases it so the read loop can store the answer.
	 */
	public int exchangeData(List<Byte> srcList, long timeout, DataCallback dc) {
		if (!isConnected())
			return -1;
		if (srcList == null || srcList.isEmpty())
			return -4;
		synchronized (this) {
			callback = dc != null ? dc : openCallback;
			// Clearing answer first means a frame that arrived before this send does not count as
			// its answer.
			answer = null;
			exchangeCancelled = false;
			try {
				out.write(frame(srcList));
				out.flush();
			} catch (IOException e) {
				return -3;
			}
			// In duplex mode, or when no answers are expected, sending is the whole exchange.
			if (!answers() || mode == OpenMode.MODE_DUPLEX)
				return 0;
			long end = System.currentTimeMillis() + timeout;
			try {
				// Loops to survive early wakeups and waits at least 1 ms, since wait(0) has no
				// limit. An interrupt counts as a cancel.
				while (answer == null && !exchangeCancelled && System.currentTimeMillis() < end)
					wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				exchangeCancelled = true;
			}
			// An answer wins over a cancel: 0, else -6 when cancelled, else -5 on timeout.
			return answer != null ? 0 : exchangeCancelled ? -6 : -5;
		}
	}

	public int exchangeData(List<Byte> srcList, long timeout) {
		return exchangeData(srcList, timeout, null);
	}

	/**
	 * Only affects an exchange already waiting, since the next exchangeData clears the flag again.
	 */
	public synchronized int cancelExchange() {
		exchangeCancelled = true;
		notifyAll();
		return 0;
	}

	/**
	 * Closing while still connecting makes openLine fail with -3; a connected line is left open.
	 */
	public void breakOpenProcess() {
		if (!isConnected())
			closeLine();
	}

	public void stopCalibrate() {
	}

	public boolean calibrateCommParameter(String filePath, CalibrateCallback cb) {
		return false;
	}

	public boolean isConnected() {
		return out != null;
	}

	public CommunicationChannel getDeviceCommunicationChannel() {
		return CommunicationChannel.BLUETOOTH;
	}

	public ArrayList<DeviceInfo> getBondedDevices() {
		ArrayList<DeviceInfo> list = new ArrayList<>();
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
			list.add(info(device));
		return list;
	}

	/**
	 * The OpenMode ordinal; the tests expect 1 for MODE_DUPLEX.
	 */
	public int getCommunicationMode() {
		return mode.ordinal();
	}

	/**
	 * Returns -1 with no adapter, -2 when it can't be enabled, -3 when discovery won't start, else
	 * 0. A running search is ended first. A finished broadcast or the main-looper timeout calls
	 * stopDiscovery.
	 */
	public synchronized int startDiscovery(DeviceSearchListener dsl, long timeout, Context ctx) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return -1;
		if (!adapter.isEnabled() && !adapter.enable())
			return -2;
		stopDiscovery();
		if (!adapter.startDiscovery())
			return -3;
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
					dsl.onDeviceFound(info((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)));
				else
					stopDiscovery();
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		ctx.registerReceiver(receiver, filter);
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(this::stopDiscovery, timeout);
		// Drops the pending timeout, unregisters the receiver and reports the end.
		searchEnd = () -> {
			handler.removeCallbacksAndMessages(null);
			ctx.unregisterReceiver(receiver);
			dsl.onSearchFinished();
		};
		return 0;
	}

	/**
	 * searchEnd is taken and cleared under the lock, so onSearchFinished fires once even when the
	 * timeout, the broadcast and a caller all stop the search.
	 */
	public synchronized void stopDiscovery() {
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		Runnable end = searchEnd;
		searchEnd = null;
		if (end != null)
			end.run();
	}

	/**
	 * The identifier is the MAC address; the channel is BLUETOOTH even for subclasses.
	 */
	private static DeviceInfo info(BluetoothDevice device) {
		DeviceInfo di = new DeviceInfo();
		di.setChannel(CommunicationChannel.BLUETOOTH);
		di.setName(device.getName());
		di.setIdentifier(device.getAddress());
		return di;
	}

}
