/*
 * Base type for device communication over the audio jack or one of three Bluetooth modes. The
 * static getInstance overloads map a CommunicationChannel to that channel's manager, and
 * subclasses implement opening, data exchange, download and calibration. searchDevices and
 * stopSearchDevices are static and synchronized on the class; the latest context and listener are
 * kept in static fields while BluetoothManager runs discovery. printer is a concrete, blocking
 * helper that sends one command to a Bluetooth printer over an RFCOMM socket, with up to three
 * attempts.
 */
package com.landicorp.robert.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothManager;
import com.landicorp.liu.comm.api.BluetoothManager_noAck;
import com.landicorp.liu.comm.api.BluetoothManager_raw;
import com.landicorp.liu.comm.api.DownloadCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 服务于外部的通信基类<br>
 * 再此类中有系统对外暴露的所有通信方式接口<br>
 */
public abstract class CommunicationManagerBase {

	/**
	 * Returned by getLibVersion and logged on every context-taking getInstance call.
	 */
	private static final String libVersion = "V2.3.13.0402";

	private static final String DEBUG_TAG = "CommunicationManagerBase";
	/** 此上下文用于Search状态下，永远只有一个Searching */
	private static Context sSearchDeviceContext = null;
	/**
	 * Each successful searchDevices call overwrites this field and the context above; a call
	 * rejected with -4 leaves both unchanged.
	 */
	private static DeviceSearchListener sDeviceSearchListener = null;

	/**
	 * Chooses which manager getInstance returns.
	 */
	public static enum CommunicationChannel {
		AUDIOJACK,

		BLUETOOTH,
		/** 有协议但是无回传的蓝牙 */
		BLUETOOTH_WITH_PROTOCOL_NO_ACK,
		/** 无协议的蓝牙，纯透传 */
		BLUETOOTH_RAW

	}

	/**
	 * Passed through to the openDevice and openDeviceWithSetpin overloads that take a mode.
	 */
	public static enum OpenMode {
		MODE_MASTERSLAVE, MODE_DUPLEX
	}

	/**
	 * 获取对象实例方法<br>
	 * 用于不具备Context的安卓系统<br>
	 * 
	 * @param channel
	 *            通信渠道
	 * @return 当前系统通信生成SDK，未知渠道返回null
	 */

	public static CommunicationManagerBase getInstance(CommunicationChannel channel) {
		// Each branch delegates to that manager's own static getInstance. A null channel matches
		// no branch and gets null.
		if (channel == CommunicationChannel.AUDIOJACK)
			return AudioJackManager.getInstance();
		else if (channel == CommunicationChannel.BLUETOOTH)
			return BluetoothManager.getInstance();
		else if (channel == CommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK)
			return BluetoothManager_noAck.getInstance();
		else if (channel == CommunicationChannel.BLUETOOTH_RAW)
			return BluetoothManager_raw.getInstance();

		return null;
	}

	/**
	 * 获取对象实例方法<br>
	 * 用于具备Context的安卓系统<br>
	 * 
	 * @param channel
	 *            通信渠道
	 * @param context
	 * @return 当前系统通信生成SDK，未知渠道返回null
	 */
	public static CommunicationManagerBase getInstance(CommunicationChannel channel, Context context) {
		Log.i(DEBUG_TAG, "landi android SDK version="+libVersion);
		if (channel == CommunicationChannel.AUDIOJACK)
			return AudioJackManager.getInstance(context);
		else if (channel == CommunicationChannel.BLUETOOTH)
			return BluetoothManager.getInstance(context);
		else if (channel == CommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK)
			return BluetoothManager_noAck.getInstance(context);
		else if (channel == CommunicationChannel.BLUETOOTH_RAW)
			return BluetoothManager_raw.getInstance(context);

		return null;
	}

	/**
	 * 获取SDK版本号
	 * @return 返回SDK版本号
	 */
	public static String getLibVersion() {
		return libVersion;
	}

	/**
	 * 获取log控制器，可以使用该日志控制器进行日志级别的调整。
	 * 
	 * @return 日志控制器
	 */
	public static com.landicorp.robert.comm.log.LogCtrl getLogCtrl() {
		return com.landicorp.robert.comm.log.LogManager.getLogCtrl();
	}

	/***
	 * 搜索设备方法
	 * 
	 * @param dsl
	 *            搜索设备的监听器
	 * @param searchAudio
	 *            是否搜索audio
	 * @param searchBluetooth
	 *            是否搜索蓝牙
	 * @param timeout
	 *            超时时间
	 * @param ctx
	 *            上下文
	 * @return 0：成功，-4：参数为空，其他为蓝牙搜索的错误码
	 */
	public synchronized static int searchDevices(DeviceSearchListener dsl, boolean searchAudio,
			boolean searchBluetooth, long timeout, Context ctx) {
		Log.w(DEBUG_TAG, "searchDevices...");
		// The check comes before any state changes, so an earlier search's listener stays in
		// place.
		if (ctx == null || dsl == null) {
			Log.e(DEBUG_TAG, "searchDevices--ctx==null||dsl==null");
			return -4;
		}

		sSearchDeviceContext = ctx;
		sDeviceSearchListener = dsl;
		if (searchAudio) {
			Log.e(DEBUG_TAG, "search audioDevices...");
			// 只要听筒检测到插入，就向外发送搜索到了听筒设备
			AudioManager audioManager = (AudioManager) sSearchDeviceContext.getSystemService(Context.AUDIO_SERVICE);
			Log.e(DEBUG_TAG, "isWiredHeadsetOn:" + audioManager.isWiredHeadsetOn());
			// An audio device is reported synchronously, as soon as a wired headset is detected,
			// with null name and identifier, and before any Bluetooth discovery starts.
			if (audioManager.isWiredHeadsetOn()) {
				DeviceInfo di = new DeviceInfo();
				di.setChannel(CommunicationChannel.AUDIOJACK);
				di.setName(null);
				di.setIdentifier(null);
				sDeviceSearchListener.onDeviceFound(di);
			}
		}
		if (searchBluetooth) {
			Log.e(DEBUG_TAG, "search bluetoothDevices...");
			// A non-zero discovery code is returned unchanged, and onSearchFinished is not called
			// here, even though an audio device may already have been reported.
			int ret = BluetoothManager.getInstance(ctx).startDiscovery(dsl, timeout, ctx);
			if (ret != 0) {
				return ret;
			}
		} else {
			// 蓝牙没搜时，直接搜索结束
			sDeviceSearchListener.onSearchFinished();
		}

		// Returns 0 both when Bluetooth discovery was started and when it was skipped.
		return 0;
	}

	/**
	 * 停止搜索
	 */
	public synchronized static void stopSearchDevices() {
		// Uses the no-context getInstance and stops only Bluetooth discovery, since the audio
		// check finishes within searchDevices. The log treats null as a search never started.
		BluetoothManager bm = BluetoothManager.getInstance();
		if (bm != null)
			bm.stopDiscovery();
		else
			Log.e(DEBUG_TAG, "stopSearchDevices--bm==null,you not start search before stopSearch");
	}

	public abstract int openDevice(String deviceAddr);

	public abstract int openDeviceWithSetpin(String deviceAddr, String pin, DataCallback dcb);
	
	public abstract int openDeviceWithSetpin(String deviceAddr, String pin, DataCallback dcb, OpenMode mode);
	
	public abstract int openDevice(String deviceAddr, DataCallback dcb, OpenMode mode);

	/**
	 * 打开设备
	 * 
	 * @param deviceAddr
	 *            设备地址
	 * @param dcb
	 *            数据回调监听器
	 * @return 打开结果
	 */
	public abstract int openDevice(String deviceAddr, DataCallback dcb);
	public abstract int openDevice(String deviceAddr, com.landicorp.robert.comm.async.AsyncBackgroundCallback asyncBackgroundCallback,
			DataCallback dcb, OpenMode mode);
	
	public abstract int openDevice(String deviceAddr, com.landicorp.robert.comm.async.AsyncBackgroundCallback asyncBackgroundCallback);

	/**
	 * 关闭设备
	 */
	public abstract void closeDevice();

	public abstract void closeResource();

	public abstract void downLoad(String filePath, DownloadCallback dcb);

	public abstract void downLoad(String filePath, DownloadCallback dcb,
			String pin);

	public abstract void newDownload(String filePath, DownloadCallback dcb);

	/**
	 * 与设备交换数据
	 * 
	 * @param srcList
	 *            传入查询内容参数
	 * @param timeout
	 *            超时时间
	 * @param dc
	 *            返回数据回调
	 * @return 错误码，0为正常返回
	 */
	public abstract int exchangeData(List<Byte> srcList, long timeout,
			DataCallback dc);

	public abstract int exchangeData(List<Byte> srcList, long timeout);

	public abstract int cancelExchange();

	/**
	 * 中断正在进行的打开过程
	 */
	public abstract void breakOpenProcess();

	/**
	 * 停止声音校准
	 */
	public abstract void stopCalibrate();

	public abstract boolean calibrateCommParameter(String filePath, CalibrateCallback cb);

	public abstract boolean isConnected();

	/**
	 * @return 当前使用的通信渠道
	 */
	public abstract CommunicationChannel getDeviceCommunicationChannel();

	public abstract void cancelDownload();

	/**
	 * @return 当前已绑定蓝牙设备
	 */
	public abstract ArrayList<DeviceInfo> getBondedDevices();

	/**
	 * @return 当前使用的通讯模式
	 */
	public abstract int getCommunicationMode();

	/**
	 * 查找设备回调接口
	 * 
	 */
	public interface DeviceSearchListener {

		void onDeviceFound(DeviceInfo device);

		void onSearchFinished();

	}

	/**
	 * 将指令发送至蓝牙打印机 <br>
	 * 指令末尾会自动追加换行符<br>
	 * <font color="red">注：此方法为阻塞机制，请新建线程</font>
	 * 
	 * @param address
	 *            打印机设备蓝牙地址
	 * @param send
	 *            打印指令
	 * @return 返回错误代码<br>
	 *         0：成功<br>
	 *         -1：蓝牙地址不合法或三次发送均失败<br>
	 *         -2：蓝牙功能开启失败<br>
	 */
	public int printer(String address, byte[] send) {
		// An invalid address returns -1, the same code as three failed sends.
		if (BluetoothAdapter.checkBluetoothAddress(address) == false) {
			Log.e(DEBUG_TAG, "bluetooth device is not legal," + address);
			return -1;
		}
		BluetoothDevice btd;
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			// If the adapter is off, an enable request is made, and -2 is returned only when the
			// request itself is refused.
			if (!BluetoothAdapter.getDefaultAdapter().enable()) {
				return -2;
			}
		}
		btd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

		// Counts failed attempts; the loop ends after the third.
		int attempts = 0;

		while (true) {
			BluetoothSocket btskt = null;
			try {

				// Discovery is cancelled before every connect attempt, as Android advises, because
				// a running discovery slows RFCOMM connections.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

				// 串口(SPP)服务的UUID
				UUID mmUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

				// 创建蓝牙socket
				btskt = btd.createRfcommSocketToServiceRecord(mmUUID);
				btskt.connect();

				// The command is copied with one trailing newline; for example, a 3-byte command
				// becomes 4 bytes with '\n' last.
				byte[] transformSend = new byte[send.length + 1];
				System.arraycopy(send, 0, transformSend, 0, send.length);
				transformSend[send.length] = '\n';
				btskt.getOutputStream().write(transformSend);
				btskt.getOutputStream().flush();

				try {
					// The socket stays open for 2 s after the flush before it is closed. An
					// interrupted sleep is only logged, and the close and the return of 0 still
					// follow.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				btskt.close();
				return 0;
			} catch (IOException e) {
				Log.e(DEBUG_TAG, "Error" + e.toString() + "\n" + "REPEAT");
				try {
					if (btskt != null)
						btskt.close();
				} catch (IOException e1) {
				}
			}

			try {
				// Waits 2 s between attempts, and also after the third failure before -1 is
				// returned.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			attempts++;
			// Trace: the first and second failures set attempts to 1 and 2 and retry; the third
			// sets it to 3 and returns -1. That makes at most three connections, with about 6 s of
			// waiting between them.
			if (attempts < 3) {
				continue;
			} else {
				return -1;
			}
		}

	}

}
