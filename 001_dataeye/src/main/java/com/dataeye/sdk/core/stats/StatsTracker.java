package com.dataeye.sdk.core.stats;

import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.service.EventListener;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The SDK's count of its own API calls in this run, sent as the payload's "invokelog".
 */
public class StatsTracker implements EventListener {

	public static final StatsTracker INSTANCE = new StatsTracker();

	/**
	 * One random key per process; it changes at each start.
	 */
	private static final String sessionKey = UUID.randomUUID().toString();
	/**
	 * The TreeMap lists names in sorted order in the log. It is guarded by itself, since track may
	 * run on any thread.
	 */
	private static final Map<String, Integer> counts = new TreeMap<String, Integer>();

	public static String getSessionKey() {
		return sessionKey;
	}

	public static void track(String name) {
		// With statistics off, nothing is counted, and the log holds only "key".
		if (!SdkConfig.statisticsEnabled) {
			return;
		}
		synchronized (counts) {
			Integer count = counts.get(name);
			// The first call for a name gives 1.
			counts.put(name, count == null ? 1 : count + 1);
		}
	}

	@Override
	public String getInvokeLog() {
		JSONObject log = new JSONObject();
		try {
			log.put("key", SdkConfig.statsId);
			synchronized (counts) {
				for (Map.Entry<String, Integer> entry : counts.entrySet()) {
					log.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {
			// JSONObject.put only throws for a null key or a non-finite number
		}
		return log.toString();
	}
}
