package com.dorvarex.escore.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * 设备及应用信息：应用在清单 meta-data 中声明的参数与 IMSI
 */
public class DeviceInfo {
	public static String getAppId(Context context)
	{
		return getMetaData(context, "ESCORE_APPID");
	}

	public static String getChannel(Context context)
	{
		return getMetaData(context, "ESCORE_CHANNEL");
	}

	public static String getAik(Context context)
	{
		return getMetaData(context, "ESCORE_AIK");
	}

	/**
	 * The subscriber id, or "" where it is missing or may not be read.
	 */
	public static String getImsi(Context context)
	{
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * The app's manifest meta-data under name as text (a number gives its digits), or "".
	 */
	private static String getMetaData(Context context, String name)
	{
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(name);
			return value == null ? "" : value.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
