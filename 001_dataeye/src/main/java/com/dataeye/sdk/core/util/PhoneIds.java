/*
 * Reads the phone's identifiers from TelephonyManager: the IMEI of each slot, the subscriber id,
 * and the SIM country and operator codes. The id lists need READ_PHONE_STATE and come back empty
 * without it or when the system throws SecurityException. The SIM getters give "" when the service
 * or the value is missing.
 */
package com.dataeye.sdk.core.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's ids; empty where the permission or a SIM is missing.
 */
public class PhoneIds {

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static boolean canReadPhoneState(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	public static List<String> getImeiList(Context context) {
		List<String> list = new ArrayList<String>();
		try {
			TelephonyManager tm = telephony(context);
			if (tm == null || !canReadPhoneState(context)) {
				return list;
			}
			// Loops over every slot the phone reports, for example two on a dual-SIM phone. It
			// keeps only non-empty IMEIs, so the list can be shorter than the slot count.
			for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
				String imei = tm.getImei(slot);
				if (!TextUtils.isEmpty(imei)) {
					list.add(imei);
				}
			}
		} catch (SecurityException e) {
			// Android 10 and later keep the IMEI from apps
		}
		return list;
	}

	public static List<String> getImsiList(Context context) {
		List<String> list = new ArrayList<String>();
		try {
			TelephonyManager tm = telephony(context);
			if (tm == null || !canReadPhoneState(context)) {
				return list;
			}
			// Only the default subscription's id is read, so this list holds at most one entry.
			String imsi = tm.getSubscriberId();
			if (!TextUtils.isEmpty(imsi)) {
				list.add(imsi);
			}
		} catch (SecurityException e) {
			// Android 10 and later keep the IMSI from apps
		}
		return list;
	}

	public static String getOperatorIso(Context context) {
		TelephonyManager tm = telephony(context);
		// No permission check is made before these SIM reads; a missing service or a null answer
		// gives "".
		String iso = tm == null ? null : tm.getSimCountryIso();
		return iso == null ? "" : iso;
	}

	public static String getOperator(Context context) {
		TelephonyManager tm = telephony(context);
		String operator = tm == null ? null : tm.getSimOperator();
		return operator == null ? "" : operator;
	}
}
