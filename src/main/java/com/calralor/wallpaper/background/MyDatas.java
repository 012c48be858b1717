/*
 * Holds the app's process-wide wallpaper settings in static fields and fetches them from a tags
 * server. getTags reads the server's answer over HTTP and writes the three flags into
 * MyPreference. setNeed4Check then copies the stored flags into the static fields, so it must run
 * after getTags to see fresh values, and it still works from older stored flags when getTags
 * fails. isNeedUpdate compares the fetched versionCode with the installed one, and setDoneFolder
 * derives doneFolder from isShowWPS4Check.
 */
package com.calralor.wallpaper.background;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyDatas {

	public static boolean isShowAD4Check;
	public static boolean isShowWPS4Check;
	public static boolean isShowWPS4USCheck;
	/**
	 * Set to true by setNeed4Check when isShowWPS4Check changes value; nothing in this class sets
	 * it back to false.
	 */
	public static boolean needUpdateAllViews;
	public static String selectedCategory;
	public static String pkgName;
	// The server's tags; this machine's stand-in serves stubs/tags.txt here.
	public static String wpsServer = "http://127.0.0.1:8765/tags.txt";
	// The server folder that the shown list's wallpapers come from.
	public static String doneFolder;
	/**
	 * Stays 0 until getTags reads a versionCode line, so isNeedUpdate returns false for any
	 * installed version code of zero or more.
	 */
	static int versionCode;

	/**
	 * Reads the server's "name=value" lines: keeps the version code and package name, and stores
	 * the three flags. False when no answer came.
	 */
	public boolean getTags(Context context, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each give up after 5 seconds, and the timeout exception makes
			// getTags return false.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			String tags = readInputStream(context, conn.getInputStream());
			conn.disconnect();
			MyPreference mPreference = new MyPreference(context);
			for (String line : tags.split("\n")) {
				// The limit of 2 keeps any later '=' in the value, so "pkgName=a=b" gives "a=b". A
				// trimmed "pkgName=" gives an empty value, and a line without '=' is skipped.
				String[] pair = line.trim().split("=", 2);
				if (pair.length < 2) {
					continue;
				}
				switch (pair[0]) {
				case "versionCode":
					// A non-numeric value throws NumberFormatException, which is caught below so
					// getTags returns false, yet flags from earlier lines are already stored.
					versionCode = Integer.parseInt(pair[1]);
					break;
				case "pkgName":
					pkgName = pair[1];
					break;
				case "showAD4Check":
					// Boolean.parseBoolean gives true only for "true" in any letter case; every
					// other value stores false.
					mPreference.setShowAD4Check(Boolean.parseBoolean(pair[1]));
					break;
				case "showWPS4Check":
					mPreference.setShowWPSs4Check(Boolean.parseBoolean(pair[1]));
					break;
				case "showWPS4USCheck":
					mPreference.setShowWPSs4Check4USCountry(Boolean.parseBoolean(pair[1]));
					break;
				default:
					break;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void setNeed4Check(Context context) {
		MyPreference mPreference = new MyPreference(context);
		// The old value is kept so a flip of the flag can be detected after it is reloaded.
		boolean wasShowWPS4Check = isShowWPS4Check;
		isShowAD4Check = mPreference.isShowAD4Check();
		isShowWPS4Check = mPreference.isShowWPSs4Check();
		isShowWPS4USCheck = mPreference.isShowWPSs4Check4USCountry();
		if (isShowWPS4Check != wasShowWPS4Check) {
			needUpdateAllViews = true;
		}
		// Runs after the reload so doneFolder always matches the new isShowWPS4Check.
		setDoneFolder();
	}

	public static boolean isNeedUpdate(Context context) {
		try {
			// Any failure, such as the package not being found, is caught and means no update.
			return versionCode > context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void setDoneFolder() {
		doneFolder = isShowWPS4Check ? "check/" : "all/";
	}

	/**
	 * Reads the stream whole. Where it supports mark, it is put back where it was, so a copy that
	 * goes on reading it stays whole.
	 */
	public String readInputStream(Context context, InputStream is) throws IOException {
		if (is.markSupported()) {
			// Marking with Integer.MAX_VALUE lets reset rewind over the whole stream, however long
			// it is.
			is.mark(Integer.MAX_VALUE);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = is.read(buffer)) != -1) {
			bos.write(buffer, 0, length);
		}
		if (is.markSupported()) {
			is.reset();
		}
		// Bytes are decoded only after the whole stream is read, so a multibyte UTF-8 character
		// split across two 1024-byte reads stays whole.
		return bos.toString("UTF-8");
	}
}
