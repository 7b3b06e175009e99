package com.dataeye.sdk.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dataeye.sdk.core.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the SDK reports of the device; every member answers "" (or 0) where the device tells nothing.
 */
public class DeviceInfo {

	/**
	 * errCode and errMsg are as checkAppStore describes; the call comes on the checking thread.
	 */
	public interface CheckCallback {
		void onResult(int errCode, String errMsg);
	}

	private static final String STORE_PACKAGE = "com.android.vending";

	/**
	 * Any failure, a missing permission among them, gives "".
	 */
	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The processor's name from /proc/cpuinfo, or the board's hardware name.
	 */
	public static String getCpuInfo() {
		// The first line starting with any of the names wins. That is file order, not the order
		// the names are listed in.
		String line = readProcLine("/proc/cpuinfo", "Hardware", "model name", "Processor");
		if (line != null && line.contains(":")) {
			// Keeps the text after the first colon, e.g. "model name : X" gives "X".
			return line.substring(line.indexOf(':') + 1).trim();
		}
		return Build.HARDWARE;
	}

	/**
	 * @return the total memory in kB, from /proc/meminfo, or the VM's limit
	 */
	public static long getTotalMemory() {
		String line = readProcLine("/proc/meminfo", "MemTotal");
		if (line != null) {
			// Keeps only the digits, e.g. "MemTotal: 3881624 kB" gives 3881624.
			String digits = line.replaceAll("[^0-9]", "");
			if (digits.length() > 0) {
				return Long.parseLong(digits);
			}
		}
		// maxMemory is in bytes, so dividing by 1024 gives kB, like MemTotal.
		return Runtime.getRuntime().maxMemory() / 1024;
	}

	private static String readProcLine(String path, String... prefixes) {
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				for (String prefix : prefixes) {
					if (line.startsWith(prefix)) {
						return line;
					}
				}
			}
		} catch (Exception e) {
			// not readable here
		}
		return null;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * WIFI, the mobile network's subtype name, or "" with no active network.
	 */
	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				return "";
			}
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return "WIFI";
			}
			// A mobile network gives its subtype name, or the type's name when the subtype is
			// null. A missing service ends in the catch and gives "".
			return info.getSubtypeName() == null ? info.getTypeName() : info.getSubtypeName();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * width*height in pixels.
	 */
	public static String getResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// e.g. 1080*1920.
		return metrics.widthPixels + "*" + metrics.heightPixels;
	}

	/**
	 * 1 when an su binary is found, else 0.
	 */
	public static int getRootState() {
		// Only these fixed paths are checked; anything existing at one counts.
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su" };
		for (String path : paths) {
			if (new File(path).exists()) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * The zone's offset from UTC in hours.
	 */
	public static int getTimeZone() {
		// The raw offset leaves summer time out. Integer division truncates toward zero, e.g.
		// +5:30 gives 5 and -3:30 gives -3.
		return TimeZone.getDefault().getRawOffset() / 3600000;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Asks PackageManager about the store app on a background thread: 0 when it is enabled, 1 when
	 * it is disabled, -1 when it is missing.
	 */
	public static void checkAppStore(final Context context, final CheckCallback callback) {
		// Each call starts a new thread, and the callback runs on it, not on the caller's thread.
		new Thread() {
			@Override
			public void run() {
				int code;
				String msg;
				try {
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(STORE_PACKAGE, 0);
					code = info.enabled ? 0 : 1;
					msg = info.enabled ? "store enabled" : "store disabled";
				} catch (PackageManager.NameNotFoundException e) {
					code = -1;
					msg = "store not installed";
				}
				callback.onResult(code, msg);
			}
		}.start();
	}

	/**
	 * The advertising-ID service is not called: the id is AppInfo.adId, which the app may set.
	 */
	public static String getAdvertisingId(Context context) {
		return AppInfo.adId == null ? "" : AppInfo.adId;
	}
}
