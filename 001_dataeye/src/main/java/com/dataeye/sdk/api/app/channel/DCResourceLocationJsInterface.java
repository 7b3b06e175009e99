/*
 * Bridges WebView JavaScript to DCResourceLocation. Single show and click calls build a
 * DCResourcePair from two id strings, while batch show first parses a JSON object into a list of
 * pairs. When the location id is empty the builder returns null, and DCResourceLocation then
 * rejects the null pair with a warning.
 */
package com.dataeye.sdk.api.app.channel;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dataeye.sdk.service.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCResourceLocationJsInterface {
	private Context context;

	public DCResourceLocationJsInterface(Context context) {
		super();
		this.context = context;
	}

	@JavascriptInterface
	public void onShow(String resourceLocationId, String resourceId) {

		DebugLog.error("invoke DCResourceLocation.onShow from js");
		DCResourceLocation
				.onShow(DCResourcePair.newBuilder().setResourceLocationId(resourceLocationId).setResourceId(resourceId).build());
	}

	@JavascriptInterface
	public void onBatchShow(String params) {

		DebugLog.error("invoke DCResourceLocation.onBatchShow from js");
		// Malformed JSON is caught and logged here, so nothing is reported for the batch.
		try {
			DCResourceLocation.onBatchShow(parseResourcePairs(params));
		} catch (JSONException e) {
			DebugLog.warn("invoke DCResourceLocation.onBatchShow from js");
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void onClick(String resourceLocationId, String resourceId) {

		DebugLog.error("invoke DCResourceLocation.onClick from js");
		DCResourceLocation.onClick(DCResourcePair.newBuilder().setResourceLocationId(resourceLocationId).setResourceId(resourceId).build());
	}
	
	/**
	 * Expects an object that maps location id to resource id; for example
	 * {"home_top":"r1","home_side":"r2"} yields two pairs. Because JSON keys are unique, each
	 * location carries one resource. An empty object returns an empty list, which onBatchShow
	 * refuses.
	 */
	private ArrayList<DCResourcePair> parseResourcePairs(String params) throws JSONException {
		ArrayList<DCResourcePair> list = new ArrayList<DCResourcePair>();
        JSONObject mapObj = new JSONObject(params);
        JSONArray keyArray = mapObj.names();
        // names() is null for an empty object
        if (keyArray == null) {
        	return list;
        }
        String resourceLocationId = null;
        for( int i = 0 ; i < keyArray.length() ; i++){
        	resourceLocationId = keyArray.getString(i);
        	// An empty key makes build() return null, and that pair is left out.
        	DCResourcePair pair = DCResourcePair.newBuilder().setResourceLocationId(resourceLocationId).
        			setResourceId(mapObj.getString(resourceLocationId)).build();
        	if (pair != null) list.add(pair);
        }
		return list;
	}
}
