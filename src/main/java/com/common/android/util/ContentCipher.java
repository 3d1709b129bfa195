/*
 * Turns Base64 text back into the UTF-8 string it holds encrypted, using one AES key that is fixed
 * in the class.
 */
package com.common.android.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Decrypts push content: Base64 of AES/ECB/PKCS5Padding ciphertext */
public class ContentCipher {

	/**
	 * The 16 characters give a 128-bit AES key; getBytes uses the platform charset.
	 */
	private static final byte[] KEY = "DornenexPushKey1".getBytes();

	public static String decrypt(String content) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		// A wrong key, bad padding or bad Base64 throws out of decrypt, and the caller gets no
		// partial text.
		return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), "UTF-8");
	}

}
