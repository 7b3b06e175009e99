package com.dataeye.sdk.api.app.channel;

import android.util.Log;

import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.stats.StatsTracker;
import com.dataeye.sdk.core.util.CommonUtils;
import com.dataeye.sdk.service.DebugLog;
import com.dataeye.sdk.service.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: DCPage
 * @Description: page api , report page begin and end
 */
public class DCPage {

	/**
	 * report this page begin
	 * pageName : android is class name
	 */
	public static void onEntry(String pageName) {

		if (!SdkConfig.initialized) {
			DebugLog.error("Invoke DCPage.onEntry fail , DataEye SDK need init first!");
			Log.i("info", "onEntry begin init fail");
			return;
		}

		// Entry and exit share one event id and are told apart by the label.
		String eventId = "_DESelf_Channel_PageNavigation";
		Map<String, String> map = new HashMap<String, String>();
		// A null pageName is not rejected here.
		map.put("pageName", pageName);
		// System Values
		map.put("loginTime", String.valueOf(SdkConfig.getSessionSeconds()));
		map.put("resumeTime", String.valueOf(CommonUtils.getCurrentTime()));

		EventTracker.reportEvent(eventId, map, pageName);
		StatsTracker.track("DCPage_onEntry");
	}

	/**
	 * report this page end
	 * pageName : android is class name
	 */
	public static void onExit(String pageName) {

		if (!SdkConfig.initialized) {
			DebugLog.error("Invoke DCPage.onEntry fail , DataEye SDK need init first!");
			return;
		}

		String eventId = "_DESelf_Channel_PageNavigation";
		// Only the label is sent on exit; the matching entry is found by the page name.
		EventTracker.reportEventLabel(eventId, pageName);
		StatsTracker.track("DCPage_onExit");
	}

}
