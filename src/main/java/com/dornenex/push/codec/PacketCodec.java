/*
 * Reads one framed packet from a push-channel stream and checks its integrity, and turns JSON into
 * objects with Gson. readPacket expects a 4-byte total length, an 8-byte CRC32 and then a UTF-8
 * body. The body is decrypted with ContentCipher, and the CRC is computed over the decrypted text.
 * The stream is closed in every case, and any failure yields an empty string.
 */
package com.dornenex.push.codec;

import com.common.android.util.ContentCipher;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * @desc CRC校验和Json解析
 *
 */
public class PacketCodec {
	
	private static byte[] buffer;

	private static CRC32 crc = new CRC32();	
	/**
	 * 读取推送通道接收到的数据
	 * 
	 * @param dis 推送通道的输入流，读取后关闭
	 * @return 收到的内容，包非法或校验失败时为空串
	 */
	public static String readPacket(DataInputStream dis) {
		String sourceContent = "";

		try {
			int totalLength = dis.readInt();
			System.out.println(totalLength);

			long expectedCrc = dis.readLong();

			int length = 0;
			if (totalLength > 12) {
				// The total length counts the 12 header bytes, so a total of 112 leaves a 100-byte
				// body; a total of 12 or less leaves length 0, and the method returns "".
				length = totalLength - 4 - 8;
			}
			System.out.println(length);
			byte[] data = null;
			if (length > 0) {

				// 超过3K直接视为非法包
				if (length > 1024 * 3) {
					return "";
				}
				data = new byte[length];

				dis.readFully(data);
			}

			if (data == null) {
				return "";
			}

			sourceContent = new String(data, "UTF-8");

			System.out.println("--" + sourceContent + "--");
			// 解密后再做CRC校验
			String decrypted = ContentCipher.decrypt(sourceContent);

			// The CRC is computed over the decrypted text's default-charset bytes, not over the
			// received bytes.
			crc = new CRC32();
			crc.update(decrypted.getBytes());
			long crcValue = crc.getValue();
			System.out.println(crcValue + "--" + expectedCrc);
			if (crcValue != expectedCrc) {
				System.out.println(sourceContent + "-----sourceContent1---");
				return "";
			}

		} catch (Exception e) {
			e.printStackTrace();
			sourceContent = "";
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (buffer != null) {
				buffer = null;
				System.gc();
			}
		}
		// On success this is the body as received, before decryption.
		return sourceContent;
	}

	public static Object decodeJson(String json , Class<?> cls) {
		Object result = null;
		Gson gson = new Gson();
		if (gson != null) {
			result = gson.fromJson(json, cls);
		}
		return result;
	}

}
