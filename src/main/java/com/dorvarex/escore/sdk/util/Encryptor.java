/*
 * Encrypts request text with AES in ECB mode under a fixed 16-byte key and returns the ciphertext
 * as single-line Base64.
 */
package com.dorvarex.escore.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求参数加密：AES/ECB/PKCS5Padding，结果为 Base64（NO_WRAP）
 */
public class Encryptor {
	private static final byte[] KEY = "escore@dorvarex!".getBytes(StandardCharsets.UTF_8);

	public static String encrypt(String text) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		// PKCS5 padding rounds the UTF-8 bytes up to the next multiple of 16, so 5 bytes give 16
		// and 16 bytes give 32.
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
