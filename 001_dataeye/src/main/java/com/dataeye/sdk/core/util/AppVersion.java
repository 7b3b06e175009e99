/*
 * Reads this app's own package facts from PackageManager: its name, a digest of the first signing
 * certificate, and the version code and name. Each getter except the name gives "" when the
 * package lookup fails.
 */
package com.dataeye.sdk.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class AppVersion {

	/**
	 * Turns a failed lookup into null so that each getter can fall back to "".
	 */
	private static PackageInfo packageInfo(Context context, int flags) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * MD5 of the first signing certificate; "" when there is none.
	 */
	@SuppressWarnings("deprecation")
	public static String getSignature(Context context) {
		PackageInfo pi = packageInfo(context, PackageManager.GET_SIGNATURES);
		Signature[] signatures = pi == null ? null : pi.signatures;
		if (signatures == null || signatures.length == 0) {
			return "";
		}
		// The certificate's char form goes through CommonUtils.md5, giving 32 lowercase hex
		// digits.
		return CommonUtils.md5(signatures[0].toCharsString());
	}

	@SuppressWarnings("deprecation")
	public static String getVersionCode(Context context) {
		PackageInfo pi = packageInfo(context, 0);
		// versionCode is an int, so the result is its decimal text; for example, 12 gives "12".
		return pi == null ? "" : String.valueOf(pi.versionCode);
	}

	public static String getVersionName(Context context) {
		PackageInfo pi = packageInfo(context, 0);
		return pi == null || pi.versionName == null ? "" : pi.versionName;
	}
}
