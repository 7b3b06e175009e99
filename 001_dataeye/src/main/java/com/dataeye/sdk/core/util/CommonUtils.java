/*
 * Small helpers: the time in whole seconds, URL encoding of error text, trimming of ids, MD5 as
 * lowercase hex, and a check that all listed permissions are granted.
 */
package com.dataeye.sdk.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.URLEncoder;
import java.security.MessageDigest;

public class CommonUtils {

	/**
	 * @return the current time in seconds
	 */
	public static int getCurrentTime() {
		// Gives whole seconds since the epoch; for example, 1700000000123 ms gives 1700000000.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * URL-encodes an error's title or content; null gives "".
	 */
	public static String encodeString(String text) {
		if (text == null) {
			return "";
		}
		try {
			// Encodes as form data, so a space becomes "+"; for example, "disk full" gives
			// "disk+full".
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * An event id or label, trimmed; null gives "".
	 */
	public static String sanitizeId(String id) {
		return id == null ? "" : id.trim();
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps a negative byte positive, so each byte becomes exactly
				// two hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean hasPermissions(Context context, String[] permissions) {
		// An empty array returns true, since no permission is checked.
		for (String permission : permissions) {
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
