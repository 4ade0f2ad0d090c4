/*
 * Thin static wrappers that write error and info messages to the Android log under the caller's
 * tag, with an optional throwable's stack trace.
 */
package com.dorvarex.escore.sdk.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class Logger {
	public static void error(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable tr)
	{
		Log.e(tag, msg, tr);
	}

	public static void info(String tag, String msg)
	{
		Log.i(tag, msg);
	}
}
