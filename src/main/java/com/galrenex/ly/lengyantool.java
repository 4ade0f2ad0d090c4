package com.galrenex.ly;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class lengyantool {

	private static final int BUFFER = 2048;

	private static final String TAG = "lengyantool";

	/**
	 * Looks in the asset archive "ly" for an entry named "galrenex_data". That entry's first line
	 * names a folder under external storage. The archive is unpacked there only if that folder
	 * does not yet hold a file named after the entry. Once the entry is found, the method returns
	 * whether or not it unpacked anything.
	 */
	public static void readZipFile(final Context context) {
		ZipInputStream zin = null;
		try {
			Log.d(TAG,"进入readZipFile方法"+context);
			AssetManager am = context.getAssets();
			zin = new ZipInputStream(am.open("ly"));
			// 在Assets内的压缩包中查找配置文件
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				String zipName = ze.getName(); // 压缩包内的条目名
				if (("galrenex_data").equals(zipName)) {
					BufferedReader bf = new BufferedReader(new InputStreamReader(
							zin));
					// Only the first line is read, and it is used as-is as a path segment. If the
					// entry is empty, readLine gives null and the target folder becomes "<storage
					// root>/null".
					String folderName = bf.readLine(); // 配置文件首行为目标文件夹名
					File sdCardDir = Environment.getExternalStorageDirectory(); // sdcard根目录
					String unpackDir = sdCardDir + File.separator + folderName; // 指向解压目录
					// The marker is the copy of "galrenex_data" that unpacking itself writes into
					// the target folder. Its presence is what skips the work on later calls.
					String markerPath = unpackDir + File.separator + zipName; // 解压完成后的标记文件
					Log.d(TAG, "解压路径"+unpackDir);
					Log.d(TAG, markerPath);
					File file = new File(markerPath);
					if (!file.exists()) {
						Log.d(TAG, "进入解压操作");
						// The folder is wiped and recreated before unpacking, so a run cut short
						// leaves no stale mix of old and new files.
						File root = new File(unpackDir);
						delete(root);
						root.mkdirs();
						data(context, unpackDir); // 将Assets内压缩包解压到指定目录
					}
					zin.close();
					return;
				}
			}
			zin.closeEntry();
			zin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unpacks every entry of the asset "ly" under the given folder. Entries whose target path
	 * already exists are skipped rather than overwritten.
	 */
	public static void data(Context context, String galrenex) {
		AssetManager assetManager = context.getAssets();
		ZipInputStream inZip = null;
		try {
			inZip = new ZipInputStream(assetManager.open("ly"));
			while (true) {
				// A failure on one entry stops the unpack and removes the marker copy of
				// "galrenex_data", so readZipFile unpacks again on its next call.
				try {
					ZipEntry zipEntry = null;
					String szName = "";
					int temp = 0;
					zipEntry = inZip.getNextEntry();
					if (zipEntry == null) {
						inZip.close();
						break;
					}
					szName = zipEntry.getName();
					// 获取解压文件路径 + 解压文件名
					File file = new File(galrenex +File.separator + szName);
					if (!file.exists()) {
						if (zipEntry.isDirectory()) {
							// 如果指定文件不存在，则创建之
							if (!file.exists())
								file.mkdirs();
							continue;
						}
						file.getParentFile().mkdirs(); // 压缩包可不带目录条目，先建上级目录
						byte[] buffer = new byte[BUFFER];
						// 将压缩文件内容写入到这个文件中
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
								new FileOutputStream(file), BUFFER);
						try {
							while ((temp = inZip.read(buffer, 0, BUFFER)) != -1) {
								bufferedOutputStream.write(buffer, 0, temp);
							}

							bufferedOutputStream.flush();
						} finally {
							bufferedOutputStream.close();
						}
					}
				} catch (Exception e) {
					// 未能解压完整：去掉完成标记，下次重新解压
					new File(galrenex + File.separator + "galrenex_data").delete();
					throw e;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	/*
	 * 删除文件操作，如果传入的参数是文件夹，则会递归调用当前方法
	 */
	public static void delete(File file) {
		if (file.isDirectory()) {
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
		}
		file.delete();
	}

	public static void galrenex(Context context) {
		CharSequence message = Html.fromHtml("愿解如来真实义");
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Subtracts 1 from each byte of the platform-default encoding of src, then rebuilds a string
	 * with that same encoding. For example, "b" becomes "a".
	 */
	public static String decode(String src) {
		byte[] bytes = src.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (bytes[i] - 1);
		}
		return new String(bytes);
	}

}
