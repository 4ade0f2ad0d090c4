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

public class lengyantoolobb {

	private static final int BUFFER = 2048;

	private static final String TAG = "lengyantoolobb";

	/**
	 * Same flow as lengyantool.readZipFile, but it reads the asset archive "obb" and looks for the
	 * entry "galrenex_obb".
	 */
	public static void readZipFile(final Context context) {
		ZipInputStream zin = null;
		try {
			Log.d(TAG,"进入readZipFile方法"+context);
			AssetManager am = context.getAssets();
			zin = new ZipInputStream(am.open("obb"));
			// 在Assets内的obb压缩包中查找配置文件
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				String zipName = ze.getName(); // 压缩包内的条目名
				if (("galrenex_obb").equals(zipName)) {
					BufferedReader bf = new BufferedReader(new InputStreamReader(
							zin));
					// The first line of the entry is the folder name under external storage. A
					// null from an empty entry ends up in the path as "null".
					String folderName = bf.readLine(); // 传入路径后面的文件夹名
					// 获得sdcard路径
					File sdCardDir = Environment.getExternalStorageDirectory(); // sdcard根目录
					String unpackDir = sdCardDir + File.separator + folderName; // 指向解压的obb目录
					// The unpacked copy of "galrenex_obb" is the completion marker. Once it exists,
					// later calls skip unpacking.
					String markerPath = unpackDir + File.separator + zipName; // 解压完成后的标记文件
					Log.d(TAG, "解压路径"+unpackDir);
					Log.d(TAG, markerPath);
					File file = new File(markerPath);
					if (!file.exists()) {
						Log.d(TAG, "进入解压操作");
						// Clearing the folder first means an interrupted earlier run is redone
						// from scratch.
						File root = new File(unpackDir);
						delete(root);
						root.mkdirs();
						data(context, unpackDir); // 将Assets内压缩包解压到指定OBB目录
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
	 * Unpacks the asset "obb" under the given folder and leaves existing paths untouched. An error
	 * on an entry stops the unpack and removes the marker "galrenex_obb", so it is redone later.
	 */
	public static void data(Context context, String galrenex) {
		AssetManager assetManager = context.getAssets();
		ZipInputStream inZip = null;
		try {
			inZip = new ZipInputStream(assetManager.open("obb"));
			while (true) {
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
					new File(galrenex + File.separator + "galrenex_obb").delete();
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
	 * Shifts every byte of the default-charset encoding down by 1. For example, "b" gives "a".
	 */
	public static String decode(String src) {
		byte[] bytes = src.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (bytes[i] - 1);
		}
		return new String(bytes);
	}

}
