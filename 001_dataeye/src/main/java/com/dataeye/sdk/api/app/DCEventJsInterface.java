/*
 * Exposes custom event reporting to JavaScript running in a WebView. Each annotated method logs
 * that it was called from script and forwards to the matching DCEvent method; onEventWithMap first
 * turns a JSON object string into a map.
 */
package com.dataeye.sdk.api.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dataeye.sdk.service.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCEventJsInterface {

	private Context context;

	public DCEventJsInterface(Context context) {
		super();
		this.context = context;
	}

	@JavascriptInterface
	public void onEvent(String eventId) {

		DebugLog.error("invoke DCEvent.onEvent from js");
		DCEvent.onEvent(eventId);
	}

	@SuppressWarnings("rawtypes")
	@JavascriptInterface
	public void onEventWithMap(String eventId, String params) {

		DebugLog.error("invoke DCEvent.onEventWithMap from js");
		// A malformed JSON string throws JSONException, which is logged here, so no event is sent.
		try {
			DCEvent.onEvent(eventId, parseJsonMap(params));
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage(), e);
		}
	}

	/**
	 * 值事件 次数统计
	 */
	@JavascriptInterface
	public void onEventCount(String eventId, int count) {
		DebugLog.error("invoke DCEvent.onEventCount from js");
		DCEvent.onEventCount(eventId, count);
	}

	/**
	 * 值事件 次数统计
	 */
	@JavascriptInterface
	public void onEventCount(String eventId, long count) {
		DebugLog.error("invoke DCEvent.onEventCount from js ");
		// The long overload narrows to int so that it can reuse DCEvent.onEventCount.
		DCEvent.onEventCount(eventId, (int) count);
	}

	@JavascriptInterface
	public void onEventDuration(String eventId, long du) {
		DebugLog.error("invoke DCEvent.onEventDuration from js");
		DCEvent.onEventDuration(eventId, du);
	}


	/**
	 * Reads every top-level key of the JSON object as a string value. For example
	 * {"level":3,"mode":"hard"} gives level→"3" and mode→"hard", because getString turns numbers
	 * into text.
	 */
	private Map parseJsonMap(String params) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
        JSONObject mapObj = new JSONObject(params);
        JSONArray keyArray = mapObj.names();
        // names() is null for an empty object
        if (keyArray == null) {
        	return map;
        }
        String key = null;
        for( int i = 0 ; i < keyArray.length() ; i++){
        	key = keyArray.getString(i);
        	map.put(key, mapObj.getString(key));
        }
		return map;
	}
}
