/*
 * Looks across the enabled location providers and picks the last known fix with the newest
 * timestamp. It returns that fix's latitude and longitude as text, or null when no provider has a
 * fix or the permission is denied.
 */
package com.dataeye.sdk.core.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationProvider {

	/**
	 * @return {latitude, longitude} of the newest last known location, or null
	 */
	public static String[] getLocation(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location best = null;
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				// Only a strictly newer time replaces the current best, so on a tie the fix found
				// first is kept.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			if (best != null) {
				return new String[] { String.valueOf(best.getLatitude()), String.valueOf(best.getLongitude()) };
			}
		} catch (SecurityException e) {
			// no location permission
		}
		return null;
	}
}
