/*
 * Finds the first registered LTE, GSM or WCDMA cell in TelephonyManager's cell list. It returns,
 * as text, the cell's type, country code, network code, area code and cell id, plus the network
 * operator code and name. It gives null when the telephony service is missing, the permission is
 * denied, there is no cell list, or no cell matches.
 */
package com.dataeye.sdk.core.util;

import android.content.Context;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;

public class CellInfoCollector {

	/**
	 * @return the serving cell and the operator, or null when no cell is known
	 */
	public static HashMap<String, String> collect(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		List<CellInfo> cells;
		try {
			// getAllCellInfo can throw SecurityException when permission is denied; that case ends
			// in null, the same as a missing list.
			cells = tm == null ? null : tm.getAllCellInfo();
		} catch (SecurityException e) {
			return null;
		}
		if (cells == null) {
			return null;
		}
		for (CellInfo cell : cells) {
			// Only a registered cell is reported; every other cell in the list is passed over.
			if (!cell.isRegistered()) {
				continue;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			if (cell instanceof CellInfoLte) {
				CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
				put(map, "LTE", id.getMccString(), id.getMncString(), id.getTac(), id.getCi());
			} else if (cell instanceof CellInfoGsm) {
				CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
				put(map, "GSM", id.getMccString(), id.getMncString(), id.getLac(), id.getCid());
			} else if (cell instanceof CellInfoWcdma) {
				CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
				put(map, "WCDMA", id.getMccString(), id.getMncString(), id.getLac(), id.getCid());
			} else {
				// Any other radio type is skipped, and the loop moves on to the next cell.
				continue;
			}
			// Concatenating with "" turns a null operator into the text "null" rather than a null
			// map value.
			map.put("oper", tm.getNetworkOperator() + "");
			map.put("operName", tm.getNetworkOperatorName() + "");
			return map;
		}
		return null;
	}

	/**
	 * Every type fills the same five keys. For LTE, the tracking area code and cell identity go in
	 * the lac and cid slots.
	 */
	private static void put(HashMap<String, String> map, String type, String mcc, String mnc, int lac, long cid) {
		map.put("type", type);
		map.put("mcc", mcc + "");
		map.put("mnc", mnc + "");
		map.put("lac", lac + "");
		map.put("cid", cid + "");
	}
}
