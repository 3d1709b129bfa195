/*
 * Runs the library end to end under Robolectric. push wraps a fixed ciphertext in a length-and-CRC
 * packet and reads it back through PacketCodec. It then decrypts it with ContentCipher, maps the
 * JSON onto Message and posts it through NotificationHelper. device plays a Bluetooth reader on
 * the far side of a shadow socket. exchange opens the Bluetooth manager against it and sends one
 * command. SdkTest reuses push, device and exchange.
 */
package com.dornenex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.common.android.util.ContentCipher;
import com.dornenex.push.codec.PacketCodec;
import com.dornenex.push.notification.NotificationHelper;
import com.landicorp.robert.comm.api.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.CRC32;

/** The library's example: mvn -B -q test -Dtest=SdkExample */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

	static class Message {
		String text;
	}

	/** The push server sends a JSON text; the app reads, decrypts, decodes and shows it. */
	static Notification push(Application app) throws Exception {
		// The CRC is taken over the plain JSON, not over the payload bytes that follow it.
		CRC32 crc = new CRC32();
		crc.update("{\"text\":\"Your order has shipped\"}".getBytes());
		// its ciphertext, made once with ContentCipher's key
		byte[] payload = "rYlj/eDq9sf37JDal2/Qx+rWnPnc2uy2BptrSiexQJGhiQEyH/m4B2GJgqkskfgz".getBytes();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(frame);
		// The length counts its own 4 bytes and the 8-byte CRC, so a 64-byte payload gives 76.
		dos.writeInt(12 + payload.length);
		dos.writeLong(crc.getValue());
		dos.write(payload);
		String content = PacketCodec.readPacket(new DataInputStream(new ByteArrayInputStream(frame.toByteArray())));
		Message message = (Message) PacketCodec.decodeJson(ContentCipher.decrypt(content), Message.class);
		NotificationHelper.showNotification(app, new Intent("com.dornenex.push.OPEN"), message.text);
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationHelper.notificationId - 1);
	}

	/** The Bluetooth device: reads requests of these sizes into got, answering each. */
	static void device(String address, BlockingQueue<Object> got, byte[] answer, int... sizes) throws IOException {
		// The shadow of the socket for the same address and SPP UUID that openLine uses, so this
		// thread sees what the manager writes and can feed replies back.
		ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		new Thread(() -> {
			try {
				// Blocks until exactly n bytes are written, records them, then replies. An
				// IOException goes into got, so the test sees it instead of timing out.
				for (int n : sizes) {
					got.add(socket.getOutputStreamSink().readNBytes(n));
					socket.getInputStreamFeeder().write(answer);
				}
			} catch (IOException e) {
				got.add(e);
			}
		}).start();
	}

	/** The card reader answers 90 00 to a 4-byte command; the app opens it and exchanges the command. */
	static int exchange(Application app, DataCallback answer) throws Exception {
		String address = "00:11:22:33:44:55";
		// The reply is a frame with payload 90 00. The device waits for 7 bytes: a 3-byte header
		// plus the 4-byte command.
		device(address, new LinkedBlockingQueue<>(), new byte[] { 2, 0, 2, (byte) 0x90, 0 }, 3 + 4);
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(CommunicationManagerBase.CommunicationChannel.BLUETOOTH, app);
		manager.openDevice(address, answer);
		// Gives 0 when the reply arrives within 2000 ms; answer receives [0x90, 0] from the read
		// thread.
		int ret = manager.exchangeData(Arrays.asList((byte) 0, (byte) 0xA4, (byte) 4, (byte) 0), 2000);
		// Closing makes the read loop's stream fail, ending its thread.
		manager.closeDevice();
		return ret;
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Notification posted = push(app);
		System.out.println("notification: " + shadowOf(posted).getContentTitle() + " / " + shadowOf(posted).getContentText());
		exchange(app, data -> System.out.println("answer: " + data));
	}

}
