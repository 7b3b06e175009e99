/*
 * Reports app-defined errors as one fixed custom event through EventTracker, in two forms: a title
 * with an optional text detail, or a title with a Throwable whose printed stack trace becomes the
 * content. Both overloads apply the same three gates in the same order (SDK initialized, non-empty
 * title, a stored preference flag not set) and return after logging when one fails, so nothing is
 * queued or counted. On success each sends a map with errorTime, title and content, then counts
 * the call with StatsTracker.
 */
package com.dataeye.sdk.api.app;

import android.text.TextUtils;

import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.stats.StatsTracker;
import com.dataeye.sdk.core.util.CommonUtils;
import com.dataeye.sdk.core.util.PrefsReader;
import com.dataeye.sdk.service.DebugLog;
import com.dataeye.sdk.service.EventTracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: DCError
 * @Description:report app custom error
 */
public class DCError {

	/**
	 * report error , error's content is desc
	 *
	 * @param title : error's title , desc the error , eg: Unable to start activity
	 * @param desc : can be null , error's detail
	 */
	public static void reportError(final String title, final String desc) {

		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCError.reportError() fail , DataEye SDK need init first!");
			return;
		}

		if (TextUtils.isEmpty(title)) {
			DebugLog.warn("Invoke DCError.reportError() fail , title is null!");
			return;
		}

		// The flag is read with a default of false, so reporting stays on until that preference
		// has been stored as true.
		if (PrefsReader.getBoolean("DESelf_Key_ForBidReportError", false)) {
			DebugLog.error("Invoke DCError.reportError() fail  , forbid report error to webserver ");
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("errorTime", CommonUtils.getCurrentTime() + "");
		map.put("title", CommonUtils.encodeString(title));
		// content is left out of the map entirely when desc is null or empty, so the event then
		// carries only errorTime and title.
		if (!TextUtils.isEmpty(desc)) {
			map.put("content", CommonUtils.encodeString(desc));
		}

		EventTracker.onEventWithParams("_DESelf_UserDefined_ErrorReport", map);
		StatsTracker.track("DCError_reportError");
	}

	/**
	 * report error , error's content is throwable
	 *
	 * @param title : error's title ,  eg: Unable to start activity
	 * @param t : the error
	 */
	public static void reportError(final String title, final Throwable t) {

		if (!SdkConfig.initialized) {
			DebugLog.warn("Invoke DCError.reportError() fail , DataEye SDK need init first!");
			return;
		}

		if (TextUtils.isEmpty(title)) {
			DebugLog.warn("Invoke DCError.reportError() fail , title is null!");
			return;
		}

		if (PrefsReader.getBoolean("DESelf_Key_ForBidReportError", false)) {
			DebugLog.error("Invoke DCError.reportError() fail  , forbid report error to webserver ");
			return;
		}

		EventTracker.onEventWithParams("_DESelf_UserDefined_ErrorReport", buildErrorMap(title, t));
		StatsTracker.track("DCError_reportError");
	}

	/**
	 * Builds the payload for the Throwable overload; the whole printed stack trace, encoded,
	 * becomes content.
	 */
	private static Map<String, String> buildErrorMap(final String title, final Throwable t) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("errorTime", CommonUtils.getCurrentTime() + "");
		StringBuffer errorContent;
		final StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		errorContent = sw.getBuffer();
		// The caller has already rejected an empty title, so the fallback branches only run if
		// this helper is reached another way. They take the first line of the trace, e.g.
		// "java.lang.IllegalStateException: bad", or the exception message when the trace has no
		// line break after its first character.
		if (!TextUtils.isEmpty(title)) {
			map.put("title", title);
		} else {
			int index = errorContent.toString().indexOf("\n");
			if (index > 0) {
				map.put("title",
						CommonUtils.encodeString(errorContent.substring(0, index)));
			} else {
				map.put("title", CommonUtils.encodeString(t.getMessage()));
			}
		}

		map.put("content", CommonUtils.encodeString(errorContent.toString()));
		return map;
	}

}
