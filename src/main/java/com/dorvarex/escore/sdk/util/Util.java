package com.dorvarex.escore.sdk.util;

import java.nio.charset.StandardCharsets;

/**
 * 通用工具类
 */
public class Util {
	/**
	 * The server's reply bytes as UTF-8 text.
	 */
	public static String Bytes2Json(byte[] data)
	{
		return new String(data, StandardCharsets.UTF_8);
	}
}
