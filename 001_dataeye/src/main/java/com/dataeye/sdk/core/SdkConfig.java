/*
 * Holds the SDK's global state as statics: the application context, the init and mode flags, and
 * session timing. initSdk is the entry point. It checks the context, the process, the app id and
 * the permissions in that order, then sets up AppInfo and the other services; a failed check ends
 * init early, most with a log line, and exceptions are caught and logged. resumeSession and
 * pauseSession maintain sessionStartTime and lastTouchTime, which decide when a new session
 * begins.
 */
package com.dataeye.sdk.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dataeye.sdk.core.stats.StatsTracker;
import com.dataeye.sdk.core.util.CommonUtils;
import com.dataeye.sdk.service.DebugLog;
import com.dataeye.sdk.service.EventListener;
import com.dataeye.sdk.service.EventStorage;
import com.dataeye.sdk.service.EventTracker;
import com.dataeye.sdk.service.PrefsStore;
import com.dataeye.sdk.service.SessionManager;
import com.dataeye.sdk.service.UidManager;
import com.dataeye.sdk.service.UncaughtExceptionReporter;

import java.util.Iterator;
import java.util.List;

public class SdkConfig {
	
	/**
	 * Gap since lastTouchTime beyond which resumeSession starts a new session.
	 */
	public static long sessionTimeoutMs = 30 * 1000L;
	
	public static long uploadIntervalMs = 1 * 60 * 1000L;

	public static boolean initialized = false;
	public static boolean privacyMode = false;
	public static boolean adMode = false;
	/**
	 * Wall-clock ms of the current session's start; 0 means no session yet.
	 */
	public static long sessionStartTime = 0l;
	private static Context appContext;

	/**
	 * elapsedRealtime ms of the last pause or session start, so wall-clock changes do not distort
	 * gaps.
	 */
	public static long lastTouchTime = 0l;
	
	public static long launchTime = SystemClock.elapsedRealtime();
	public static boolean sessionResumed = false;
	public static long resumeTime;

	public static boolean debugLogEnabled = false;
	public static boolean statisticsEnabled = true;
	public static boolean pageTrackEnabled = false;
	public static String statsId = "";

	/**
	 * Every one must be granted or initSdk stops.
	 */
	static final String PERMISSIONS[] = {
			android.Manifest.permission.INTERNET,
			android.Manifest.permission.ACCESS_NETWORK_STATE,
			android.Manifest.permission.READ_PHONE_STATE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.ACCESS_WIFI_STATE };

	/**
	 * Only the first call's application context is kept; later calls change nothing.
	 */
	public static void attachContext(Context context) {
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
	}

	public static Context getContext() {
		return appContext;
	}

	/**
	 * A new session starts when none exists, when the gap is over sessionTimeoutMs, or when the
	 * gap is zero or negative. With lastTouchTime 100000 and now 140000, the gap of 40000 exceeds
	 * 30000, so a new session starts; now 120000 keeps the current one.
	 */
	public final static void resumeSession() {
		if (sessionStartTime == 0
				|| (SystemClock.elapsedRealtime() - lastTouchTime) > sessionTimeoutMs 
				|| (SystemClock.elapsedRealtime() - lastTouchTime) <= 0) {
			sessionStartTime = System.currentTimeMillis();
			lastTouchTime = SystemClock.elapsedRealtime();

			if (sessionResumed)
				resumeTime = sessionStartTime;
		}
	}

	public final static void pauseSession() {
		lastTouchTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Truncates to whole seconds: 5,000,123 ms gives 5000.
	 */
	public static int getSessionSeconds() {
		return (int) (sessionStartTime / 1000);
	}

	/**
	 * Null when the process list is unavailable or no entry has this pid.
	 */
	public static String getProcessName(Context context, int pid) {

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		if (l == null) {
			return null;
		}
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();
			if (info.pid == pid)
				return info.processName;
		}
		return null;
	}

	public static void initSdk(Context context, String appId, String channelId) {

		if (context == null) {
			DebugLog.warn("StatKit Sdk init fail ,Please check  Context is null !");
			return;
		}
		try {
			String prcName = getProcessName(context, Process.myPid());
			// Init proceeds only in the process whose name equals the package name; other
			// processes return without a log line.
			if (TextUtils.isEmpty(prcName) || !prcName.equals(context.getPackageName())) {
				return;
			}
			long init_t1 = SystemClock.elapsedRealtime();
			attachContext(context);
			DebugLog.initFileLogFlag();
			if (initialized) {
				DebugLog.error("sdk  not need init again");
				return;
			}
			// The app key names the preferences, the database and the uid file, so it is saved
			// before they are opened: else a first run keeps them under an empty key.
			AppInfo.saveAppId(context, appId);
			PrefsStore.initPrefs(context);
			EventStorage.init(context);
			if (TextUtils.isEmpty(appId)) {
				DebugLog.warn("StatKit Sdk init fail , Please check "
						+ "APPID error !");
				return;
			}
			if (CommonUtils.hasPermissions(context, PERMISSIONS) == false) {
				DebugLog.warn("StatKit SDK init fail , Please check "
						+ "uses-permission in AndroidManifest.xml. ");
				return;
			}
			
			sessionStartTime = System.currentTimeMillis();

			if (AppInfo.resolveChannel(context, channelId)) {

				AppInfo.initDeviceProfile(context);

				initFeatures();

				// Set before the remaining steps, so if one of them throws, the catch logs it,
				// initialized stays true and later calls do not retry.
				initialized = true;

				EventTracker.onEvent("_DESelf_Sdk_Init");


				UidManager.initialize(context, true);

				UncaughtExceptionReporter.init(context);




				AppInfo.reportInstall(context);

				AppInfo.collectCellInfo(context);

				DebugLog.warn("StatKit SDK init success! "
						+ " AppId:"
						+ appId
						+ "; ChannelId:"
						+ AppInfo.getChannelId(context) + "; AppVersion:"
						+ AppInfo.getAppVersion(context) + "; SdkVersion:"
						+ AppInfo.getSdkVersion());

				long init_t2 = SystemClock.elapsedRealtime();
				DebugLog.error("Sdk init elapsed time:" + (init_t2 - init_t1));
			} else {
				DebugLog.warn("StatKit SDK init fail , Please check "
						+ "AppId or ChannelId. ");
			}

		} catch (Exception e) {
			DebugLog.warnWithError(
					"StatKit SDK init error , reason:" + e.getMessage(), e);
		}

	}

	private static void initFeatures() {

		// Only literal comparisons with equal strings match, so as written markResumed runs while
		// adMode and statisticsEnabled keep their defaults.
		if ("APP".equals("ADT")) {
			adMode = true;
		}

		if ("APP".equals("YZZ")
				|| "APP".equals("ADT")
				|| "APP".equals("GAA")
				|| "APP".equals("APP")
		) {
			markResumed();
		}

		if (!"APP".equals("APP"))
			statisticsEnabled = false;
	}

	public static long getUptime() {
		return SystemClock.elapsedRealtime() - launchTime;
	}

	public static void setEventListener(EventListener listener) {
		// The first listener stays; later calls are ignored while one is set.
		if (SessionManager.invokeLogger == null)
			SessionManager.invokeLogger = listener;
	}

	/**
	 * Stamps resumeTime in wall-clock ms; once sessionResumed is set, each new session in
	 * resumeSession stamps it too.
	 */
	public static void markResumed() {
		resumeTime = System.currentTimeMillis();
		sessionResumed = true;
	}

	/**
	 * @return the seconds since launchTime, which restarts at each successful upload
	 */
	public static long getDuration() {
		// Integer division truncates: 2999 ms gives 2.
		return getUptime() / 1000;
	}

	/**
	 * Keeps the key of this run and registers the SDK's call statistics as the invoke log.
	 */
	public static void setStatsId(String id) {
		statsId = id;
		// Because setEventListener keeps the first listener, StatsTracker.INSTANCE is registered
		// only when none was set before.
		setEventListener(StatsTracker.INSTANCE);
	}

}
