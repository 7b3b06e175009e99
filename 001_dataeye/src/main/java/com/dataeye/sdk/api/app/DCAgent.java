package com.dataeye.sdk.api.app;

import android.content.Context;
import android.text.TextUtils;

import com.dataeye.sdk.SdkBootstrap;
import com.dataeye.sdk.core.AppInfo;
import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.stats.StatsTracker;
import com.dataeye.sdk.api.app.channel.DCPage;
import com.dataeye.sdk.service.BackgroundUploadThread;
import com.dataeye.sdk.service.DebugLog;
import com.dataeye.sdk.service.LoopUploader;
import com.dataeye.sdk.service.SessionManager;
import com.dataeye.sdk.service.UidManager;

/**
 * @ClassName: DCAgent
 * @Description: app api , support init, pause/resume, upload data
 */
public class DCAgent {

	// bootstrap the SDK as soon as this class is loaded
	static {
		new SdkBootstrap().detectPlatform();
	}

	/**
	 * Init SDK with the given app id and channel id.
	 * 
	 * @param context : app context
	 * @param appId : DataEye app_id
	 * @param channel : Channel ID
	 */
	public static void initWithAppIdAndChannelId(Context context,
			String appId, String channel) {

		try {
			// The stats id is set before initSdk so the init itself is tracked under it; any init
			// failure is only logged, never thrown to the caller.
			SdkConfig.setStatsId(StatsTracker.getSessionKey());
			SdkConfig.initSdk(context, appId, channel);
		} catch (Exception e) {
			DebugLog.warnWithError("DataEye SDK init error , reason:" + e.getMessage(), e);
		}
		// Runs even when init failed, so the call is counted whatever its outcome.
		StatsTracker.track("DCAgent_initWithAppIdAndChannelId");

	}

	/**
	 * Resume the session and start the loop uploader; reports the page entry when page tracking is open.
	 * 
	 * @param context
	 * 
	 */
	public static void resume(Context context) {

		try {
			// Before init, resume does nothing but track the call; the uploader only starts once a
			// session exists.
			if (SdkConfig.initialized) {
				SdkConfig.resumeSession();
				LoopUploader.start();
			}
			StatsTracker.track("DCAgent_onResume");
		} catch (Throwable e) {
		}

		// Checked again outside the try, so a failure above still lets the page entry be reported;
		// the page name is the simple class name of the context.
		if (SdkConfig.initialized) {
			if (SdkConfig.pageTrackEnabled) {
				DCPage.onEntry(context.getClass().getSimpleName());
			}
		}
	}

	/**
	 * Pause app running, stop the loop uploader and start a background upload.
	 * 
	 * @param context
	 */
	public static void pause(Context context) {

		// Order matters: the session is paused and the loop uploader stopped before the background
		// upload starts, so the two uploads do not overlap.
		if (SdkConfig.initialized) {
			SdkConfig.pauseSession();
			LoopUploader.stop();
			BackgroundUploadThread.create(context).start();
		}

		if (SdkConfig.initialized) {

			if (SdkConfig.pageTrackEnabled) {
				DCPage.onExit(context.getClass().getSimpleName());
			}

		}
		StatsTracker.track("DCAgent_onPause");

	}

	/**
	 * Open ad tracking, this method should be invoke before init.
	 */
	public static void openAdTracking() {

		if (SdkConfig.initialized) {
			DebugLog.warn("Invoke DCAgent.setDebugMode() must before DataEye SDK init");
		}

		// The flag is set even after init; only a warning is logged in that case.
		SdkConfig.adMode = true;
		StatsTracker.track("DCAgent_openAdTracking");
	}

	/**
	 * Open or close the page tracker.
	 * 
	 */
	public static void openPageTrack(boolean isOpen) {

		if (SdkConfig.initialized) {
			DebugLog.warn("Invoke DCAgent.setDebugMode() must before DataEye SDK init");
		}
		// The flag is always overwritten, so the last call wins.
		if (isOpen) {
			SdkConfig.pageTrackEnabled = true;

		} else {
			SdkConfig.pageTrackEnabled = false;
		}
		StatsTracker.track("DCAppAgent_openPageTrack");

	}

	/**
	 * Set a custom app version, an empty version is ignored.
	 * 
	 * @param version
	 */
	public static void setVersion(Context context, String version) {

		if (!TextUtils.isEmpty(version)) {
			AppInfo.saveAppVersion(context, version);
		}
		StatsTracker.track("DCAgent_setVersion");

	}

	/**
	 * set upload interval , this method should be invoke before init
	 * @param second : between 30 seconds and 12 hours
	 */
	public static void setUploadInterval(int second) {

		// After init the value is rejected outright, unlike the other settings, which still apply
		// after the warning.
		if (SdkConfig.initialized) {
			DebugLog.warn("Invoke DCAgent.setUploadInterval() must before DataEye SDK init");
			return;
		}
		// Bounds are inclusive: 30 seconds to 43200 seconds (12 hours). For example, 60 gives
		// 60000 ms, and 43200 gives 43200000 ms, which fits in an int.
		if (second >= 30 && second <= 43200) {
			SdkConfig.uploadIntervalMs = second * 1000;
			StatsTracker.track("DCAgent_setUploadInterval");
		} else {
			DebugLog.warn("Warring: Upload Interval must be greater than 30 seconds and less than 12 hours ");
		}

	}

	/**
	 * Send cache data to DataEye web server immediately.
	 */
	public static void uploadNow() {
		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCAgent.uploadNow() Ignored,  DataEye SDK need init first");
			return;
		}
		DebugLog.warn("Invoke DCAgent.uploadNow success,  at：" + System.currentTimeMillis());
		// Sends whatever is pending for the stored SDK context, not for a caller-supplied one.
		SessionManager.upload(SdkConfig.getContext());
		StatsTracker.track("DCAgent_uploadNow");
	}

	/**
	 * get the uid , empty before init
	 */
	public static String getUID() {
		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCAgent.getUID() fail , DataEye SDK need init first! ");
		}
		// Returns "" rather than null before init, so callers need no null check.
		String tempUid = "";
		if (SdkConfig.initialized) {
			tempUid = UidManager.getUid();
			StatsTracker.track("DCAgent_getUid");
		}

		return tempUid;
	}

}
