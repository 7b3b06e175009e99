/*
 * Records channel resource activity as custom events: downloads reached from a resource location
 * or from a search, searches themselves, and successful downloads. Every method first returns with
 * a warning unless the SDK is initialized, then checks its required string arguments. It then
 * builds a small string map, hands it to EventTracker.onEventWithParams and counts the call in
 * StatsTracker. The two download-source methods share one event id and differ only in whether the
 * map carries rlId or keyword.
 */
package com.dataeye.sdk.api.app.channel;

import android.text.TextUtils;

import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.stats.StatsTracker;
import com.dataeye.sdk.service.DebugLog;
import com.dataeye.sdk.service.EventTracker;

import java.util.HashMap;

/**
 * @ClassName: DCResource
 * @Description: resource api
 */
public class DCResource {

	/**
	 * statistics about which resource be downloaded from resource location
	 */
	public static void onDownloadFromResourceLocation(String resId,
			String rlId) {

		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCResource.onDownloadFromResourceLocation fail , DataEye SDK need init first!");
			return;
		}
		if (TextUtils.isEmpty(resId)) {
			DebugLog.warn("Invoke DCResource.onDownloadFromResourceLocation fail , resId is null!");
			return;
		}

		String eventId = "_DESelf_Channel_Res_Download";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("resId", resId);
		// rlId is not checked, so a null or empty location id is sent as given; only resId is
		// required here.
		map.put("rlId", rlId);
		EventTracker.onEventWithParams(eventId, map);
		StatsTracker.track("DCResource_onDownloadFromResourceLocation");
	}

	/**
	 * statistics about what the user search for in app
	 */
	public static void onSearch(String key) {

		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCResource.onSearch fail , DataEye SDK need init first!");
			return;
		}
		if (TextUtils.isEmpty(key)) {
			DebugLog.warn("Invoke DCResource.onSearch fail , keyword is null!");
			return;
		}

		String eventId = "_DESelf_Channel_Res_Search";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("keyword", key);
		EventTracker.onEventWithParams(eventId, map);
		StatsTracker.track("DCResource_onSearch");

	}

	/**
	 * statistics about resources downloaded from a search
	 */
	public static void onDownloadFromSearch(String resId, String key) {

		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCResource.onDownloadFromSearch fail , DataEye SDK need init first!");
			return;
		}
		if (TextUtils.isEmpty(resId)) {
			DebugLog.warn("Invoke DCResource.onDownloadFromSearch fail , resId is null!");
			return;
		}

		// Both resId and keyword are required here, unlike the location variant, where the second
		// id is optional.
		if (TextUtils.isEmpty(key)) {
			DebugLog.warn("Invoke DCResource.onDownloadFromSearch fail , keyword is null!");
			return;
		}

		String eventId = "_DESelf_Channel_Res_Download";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("resId", resId);
		map.put("keyword", key);
		EventTracker.onEventWithParams(eventId, map);
		StatsTracker.track("DCResource_onDownloadFromSearch");
	}

	/**
	 * statistics about how many the resource being downloaded successfully.
	 */
	public static void onDownloadSuccess(String resId) {

		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCResource.onDownloadSuccess fail , DataEye SDK need init first!");
			return;
		}
		if (TextUtils.isEmpty(resId)) {
			DebugLog.warn("Invoke DCResource.onDownloadSuccess fail , resId is null!");
			return;
		}
		// Success uses its own event id and carries only resId, separate from the download-source
		// events above.
		String eventId = "_DESelf_Channel_Download_Result";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("resId", resId);
		EventTracker.onEventWithParams(eventId, map);
		StatsTracker.track("DCResource_onDownloadSuccess");
	}

}
