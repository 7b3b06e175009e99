/*
 * Reads the SDK's stored preferences through PrefsStore and gives the default while SdkConfig has
 * no context.
 */
package com.dataeye.sdk.core.util;

import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.service.PrefsStore;

/**
 * Reads the SDK's stored preferences; before init, the defaults.
 */
public class PrefsReader {

	public static String getString(String key, String defValue) {
		if (SdkConfig.getContext() == null) {
			return defValue;
		}
		return PrefsStore.getString(SdkConfig.getContext(), key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		// The boolean travels as text: the default is passed as "true" or "false", and any stored
		// text other than "true" (case ignored) reads as false.
		return Boolean.parseBoolean(getString(key, String.valueOf(defValue)));
	}
}
