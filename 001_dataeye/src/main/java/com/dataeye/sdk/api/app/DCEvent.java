package com.dataeye.sdk.api.app;

import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.stats.StatsTracker;
import com.dataeye.sdk.service.EventTracker;

import java.util.Map;

/**
 * app自定义事件的api
 */
public class DCEvent {

	/**
	 * 单个事件统计
	 * @param eventId 事件id
	 */
	public static void onEvent(String eventId) {

		// Events are passed on whether or not the SDK is initialized; only the usage tracking
		// waits for init.
		EventTracker.onEvent(eventId);

		if (SdkConfig.initialized)
			StatsTracker.track("DCEvent_onEvent");
	}

	/**
	 * 单个事件 参数统计
	 * @param eventId 事件id
	 * @param map 事件对应的参数
	 */
	public static void onEvent(String eventId, Map map) {

		EventTracker.onEventWithParams(eventId, map);

		if (SdkConfig.initialized)
			StatsTracker.track("DCEvent_onEvent");
	}

	/**
	 * 值事件 次数统计
	 * @param eventId 事件id
	 * @param count 用户定义的事件发生次数
	 */
	public static void onEventCount(String eventId, int count) {

		EventTracker.onEventCount(eventId, count);
		if (SdkConfig.initialized)
			StatsTracker.track("DCEvent_onEventCount");
	}

	/**
	 * 持续时间事件
	 * 
	 * @param eventId 事件id
	 * @param du 事件的持续时间
	 */
	public static void onEventDuration(String eventId, long du) {

		// The duration is passed unchanged and its unit is not checked here.
		EventTracker.onEventDuration(eventId, du);
		if (SdkConfig.initialized)
			StatsTracker.track("DCEvent_onEventDuration");
	}

}
