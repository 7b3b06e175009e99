/*
 * Lets WebView JavaScript call the four DCResource reporting methods. Each annotated method logs a
 * warning that the call came from script and passes its strings straight through, so the
 * initialization and empty-argument checks in DCResource apply unchanged.
 */
package com.dataeye.sdk.api.app.channel;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dataeye.sdk.service.DebugLog;

public class DCResourceJsInterface {

	private Context context;

	public DCResourceJsInterface(Context context) {
		super();
		this.context = context;
	}

	@JavascriptInterface
	public void onSearch(String keyword) {
		DebugLog.warn("invoke DCResource.onSearch from js");
		DCResource.onSearch(keyword);
	}

	@JavascriptInterface
	public void onDownloadFromResourceLocation(String resourceId, String rlId) {
		// The parameter names differ from DCResource but the order is the same: location id first,
		// then resource id.
		DebugLog.warn("invoke DCResource.onDownloadFromResourceLocation from js");
		DCResource.onDownloadFromResourceLocation(resourceId, rlId);
	}
	
	@JavascriptInterface
	public void onDownloadFromSearch(String resourceId, String keyword) {
		DebugLog.warn("invoke DCResource.onDownloadFromSearch from js");
		DCResource.onDownloadFromSearch(resourceId, keyword);
	}
	
	@JavascriptInterface
	public void onDownloadSuccess(String resourceId) {
		DebugLog.warn("invoke DCResource.onDownloadSuccess from js");
		DCResource.onDownloadSuccess(resourceId);
	}
}
