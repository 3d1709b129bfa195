package com.dornenex.push;

import static com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationChannel.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.Intent;
import android.util.Log;

import com.landicorp.robert.comm.api.*;
import com.landicorp.robert.comm.api.CommunicationManagerBase.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

	static final String ADDR = "00:11:22:33:44:55";
	final Application app = RuntimeEnvironment.getApplication();
	final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
	final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
	CommunicationManagerBase manager = CommunicationManagerBase.getInstance(BLUETOOTH, app);

	@After
	public void tearDown() {
		// The managers are singletons, so closing here keeps sockets and downloads from running
		// into the next test.
		manager.closeResource();
	}

	Object next() throws InterruptedException {
		// Returns null after 5 seconds, so a missing item fails an assertion instead of hanging.
		return got.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void pushIsReadDecodedAndShownUnderNewIds() throws Exception {
		Notification first = SdkExample.push(app);
		Notification n = SdkExample.push(app);
		// Two pushes must give separate pending intents and two notifications.
		assertNotSame(first.contentIntent, n.contentIntent);
		assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());
		assertEquals("Dornenex Push", shadowOf(n).getContentTitle());
		assertEquals("Your order has shipped", shadowOf(n).getContentText());
		assertEquals("app_logo", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
		assertTrue(shadowOf(n.contentIntent).isBroadcast());
	}

	@Test
	public void getInstanceGivesEachChannelItsManager() {
		for (CommunicationChannel c : CommunicationChannel.values()) {
			assertEquals(c, CommunicationManagerBase.getInstance(c).getDeviceCommunicationChannel());
			assertSame(CommunicationManagerBase.getInstance(c), CommunicationManagerBase.getInstance(c, app));
		}
	}

	@Test
	public void openLogStateAndClose() {
		// At WARN the failed open's INFO line is dropped, so the first log entry checked below
		// comes from the successful open.
		CommunicationManagerBase.getLogCtrl().setLevel(Log.WARN);
		// Fails checkBluetoothAddress, giving -1.
		assertEquals(-1, manager.openDevice("nowhere"));
		CommunicationManagerBase.getLogCtrl().setLevel(Log.VERBOSE);
		assertEquals(0, manager.openDeviceWithSetpin(ADDR, "1234", null, OpenMode.MODE_DUPLEX));
		assertEquals("open " + ADDR + ": 0", ShadowLog.getLogsForTag("BluetoothManager").get(0).msg);
		assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
		// MODE_DUPLEX has ordinal 1.
		assertEquals(1, manager.getCommunicationMode());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		assertEquals(ADDR, manager.getBondedDevices().get(0).getIdentifier());
		assertTrue(manager.isConnected());
		manager.closeDevice();
		assertFalse(manager.isConnected());
	}

	@Test
	public void exchangeHandsTheAnswerToTheCallback() throws Exception {
		assertEquals(0, SdkExample.exchange(app, got::add));
		// The callback gets the payload only, without the 02 00 02 header.
		assertEquals(Arrays.asList((byte) 0x90, (byte) 0), next());
	}

	@Test
	public void downloadSendsTheFileInFrames() throws Exception {
		File file = File.createTempFile("firmware", ".bin");
		// 1500 zero bytes make one 1024-byte block and 476 left over, framed as 1027 and 479
		// bytes.
		Files.write(file.toPath(), new byte[1500]);
		manager.openDevice(ADDR);
		// Each block is answered with 02 00 00, an empty frame that still counts as an answer.
		SdkExample.device(ADDR, got, new byte[] { 2, 0, 0 }, 1027, 479);
		manager.downLoad(file.getPath(), got::add);
		assertEquals(1027, ((byte[]) next()).length);
		assertEquals(479, ((byte[]) next()).length);
		// got::add doubles as the DownloadCallback, so the final 0 is the download result.
		assertEquals(0, next());
	}

	@Test
	public void searchReportsFoundDevicesAndEndsOnce() throws Exception {
		DeviceSearchListener dsl = new DeviceSearchListener() {
			public void onDeviceFound(DeviceInfo di) {
				got.add(di.getChannel() + " " + di.getIdentifier());
			}

			public void onSearchFinished() {
				got.add("finished");
			}
		};
		CommunicationManagerBase.searchDevices(dsl, false, true, 10000, app);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
		CommunicationManagerBase.stopSearchDevices();
		// Advancing 10 s would fire a timeout still pending; the expected list allows finished
		// only once.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Matches what info() builds: channel BLUETOOTH and the MAC address.
		assertEquals("[BLUETOOTH " + ADDR + ", finished]", got.toString());
	}

	@Test
	public void printerWritesTheCommandAndANewline() throws Exception {
		// The device reads 3 bytes and replies with nothing.
		SdkExample.device(ADDR, got, new byte[0], 3);
		assertEquals(0, manager.printer(ADDR, "ok".getBytes()));
		assertArrayEquals("ok\n".getBytes(), (byte[]) next());
	}

	@Test
	public void printerClosesTheSocketOfAFailedSend() throws Exception {
		// A PipedOutputStream with no reader throws on write, so the send fails.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(null);
		shadowOf(socket).setOutputStream(new PipedOutputStream());
		assertEquals(-1, manager.printer(ADDR, "ok".getBytes()));
		assertFalse(socket.isConnected());
	}

	@Test
	public void exchangeAndCalibrateOverTheAudioLine() throws Exception {
		BlockingQueue<Byte> mic = new LinkedBlockingQueue<>();
		// Every track write queues 00 02 00 01 90 for the microphone. read skips the leading 00
		// until STX, then finds length 1 and payload 0x90.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			got.add(data);
			mic.addAll(Arrays.asList((byte) 0, (byte) 2, (byte) 0, (byte) 1, (byte) 0x90));
		});
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Hands out one queued byte per read, or 0 samples when empty, which keeps the audio
			// InputStream spinning.
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Byte b = mic.poll();
				if (b != null)
					data[offset] = b;
				return b == null ? 0 : 1;
			}
		});
		manager = CommunicationManagerBase.getInstance(AUDIOJACK, app);
		// The cast picks the DataCallback overload; the address is unused on this line.
		manager.openDevice(null, (DataCallback) got::add);
		assertEquals(0, manager.exchangeData(Arrays.asList((byte) 5), 2000));
		// The track receives the whole frame as one write.
		assertArrayEquals(new byte[] { 2, 0, 1, 5 }, (byte[]) next());
		assertEquals(Arrays.asList((byte) 0x90), next());
		File file = File.createTempFile("volume", ".txt");
		// Calibration's frame at volume 1 and its answer land in got before the result.
		assertTrue(manager.calibrateCommParameter(file.getPath(), got::add));
		next();
		next();
		assertEquals(1, next());
		// The saved level is written as decimal text.
		assertEquals("1", new String(Files.readAllBytes(file.toPath())));
	}

}
