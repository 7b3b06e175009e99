/*
 * Reports resource-location impressions and clicks as custom events. Show events, single or batch,
 * serialize each DCResourcePair with toByteArray, Base64-encode it and place the strings in a JSON
 * array under resPairs, so both share one event id and one payload shape. Clicks instead send the
 * pair's rlId and resId as plain map values. Each method returns after a warning if the SDK is not
 * initialized or the input is null or empty.
 */
package com.dataeye.sdk.api.app.channel;

import com.dataeye.codec.Base64Codec;
import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.stats.StatsTracker;
import com.dataeye.sdk.service.DebugLog;
import com.dataeye.sdk.service.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * @ClassName: DCResourceLocation
 * @Description: resource location api 
 */
public class DCResourceLocation {

	/**
	 * statistics about which resource be shown
	 *
	 * @param pair
	 *            : resource pair info
	 */
	public static void onShow(DCResourcePair pair) {

		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCResourceLocation.onShow fail , DataEye SDK need init first!");
			return;
		}

		if (pair == null) {
			DebugLog.warn("Invoke DCResourceLocation.onShow fail , resPair is null!");
			return;
		}

		String eventId = "_DESelf_Channel_RL_Show";
		HashMap<String, String> map = new HashMap<String, String>();
		ArrayList<String> jsonList = new ArrayList<String>();
		// A single pair is still wrapped in a one-element JSON array, so the payload matches
		// onBatchShow.
		jsonList.add(Base64Codec.encode(pair.toByteArray()));
		map.put("resPairs", new JSONArray(jsonList).toString());
		EventTracker.onEventWithParams(eventId, map);
		StatsTracker.track("DCResourceLocation_onShow");
	}

	/**
	 * statistics about which resources be shown
	 *
	 * @param pairs
	 *            : resource pair infos
	 */
	public static void onBatchShow(ArrayList<DCResourcePair> pairs) {

		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCResourceLocation.onBatchShow fail , DataEye SDK need init first!");
			return;
		}
		if (pairs == null || pairs.isEmpty()) {
			DebugLog.warn("Invoke DCResourceLocation.onBatchShow fail , resPair is null!");
			return;
		}

		String eventId = "_DESelf_Channel_RL_Show";
		HashMap<String, String> map = new HashMap<String, String>();
		ArrayList<String> jsonList = new ArrayList<String>();

		// One Base64 string is added per pair, in list order; for example, three pairs give a
		// resPairs array of three strings in one event rather than three events.
		for (int i = 0; i < pairs.size(); i++) {
			jsonList.add(Base64Codec.encode(pairs.get(i)
					.toByteArray()));
		}
		map.put("resPairs", new JSONArray(jsonList).toString());
		EventTracker.onEventWithParams(eventId, map);
		StatsTracker.track("DCResourceLocation_onBatchShow");
	}

	/**
	 * statistics about which resource be clicked in resource location
	 *
	 * @param pair
	 *            : resource pair info
	 */
	public static void onClick(DCResourcePair pair) {

		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCResourceLocation.onClick fail , DataEye SDK need init first!");
			return;
		}

		if (pair == null) {
			DebugLog.warn("Invoke DCResourceLocation.onClick fail , resPair is null!");
			return;
		}

		String eventId = "_DESelf_Channel_RL_Click";
		HashMap<String, String> map = new HashMap<String, String>();
		// Unlike show, click reads the two fields directly, so no serialization is involved.
		map.put("rlId", pair.rlId);
		map.put("resId", pair.resId);
		EventTracker.onEventWithParams(eventId, map);
		StatsTracker.track("DCResourceLocation_onClick");
	}

}
