/*
 * Gathers and keeps app and device identity in static fields: app id, channel, version and a
 * device profile. SdkConfig.initSdk calls resolveChannel to settle channel and version, then
 * initDeviceProfile, which fills the profile partly on a background thread, and then reportInstall
 * and collectCellInfo, which send data from their own threads. Channel and version read a
 * PrefsStore value first; the app id lives in its own SharedPreferences file.
 */
package com.dataeye.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;
import android.util.Log;

import com.dataeye.model.DeviceProfile;
import com.dataeye.sdk.SdkBootstrap;
import com.dataeye.sdk.core.util.CellInfoCollector;
import com.dataeye.sdk.core.util.CommonUtils;
import com.dataeye.sdk.core.util.DeviceInfo;
import com.dataeye.sdk.core.util.LocationProvider;
import com.dataeye.sdk.core.util.PhoneIds;
import com.dataeye.sdk.service.DebugLog;
import com.dataeye.sdk.service.EventTracker;
import com.dataeye.sdk.service.HostManager;
import com.dataeye.sdk.service.HttpUtil;
import com.dataeye.sdk.service.PrefsStore;
import com.dataeye.sdk.service.UidManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppInfo {

	static final String[] LOCATION_PERMISSIONS = { android.Manifest.permission.ACCESS_FINE_LOCATION };	
	
	public static String appId = "";
	public static String appVersion = "";
	public static String channelId = "";
	public static DeviceProfile deviceProfile = null;
	public static String adId = "";	
	/**
	 * Positional slots 1 to 7 are filled by reportInstall in the order appId, mac, imei, imei2,
	 * uid, Android ID, type.
	 */
	public static String echoPathFormat = "/echo?appId=%1$s&mac=%2$s&imei=%3$s&imei2=%4$s&uid=%5$s&adrId=%6$s&type=%7$s";
	
	/**
	 * A stored channel wins over cid, which is saved only when nothing is stored: stored "" and
	 * cid "gp" saves and uses "gp". Returns false when the channel or the app version ends up
	 * empty, though channelId and appVersion are assigned either way.
	 */
	public static boolean resolveChannel(Context context,String cid){
		String pcid = PrefsStore.getString(context, "DC_CHANNEL", "");
		if (TextUtils.isEmpty(pcid) && !TextUtils.isEmpty(cid)) {
			pcid = cid;
			saveChannelId(context, pcid);
		}
		channelId = pcid;
		if (TextUtils.isEmpty(channelId)) {
			DebugLog.warn("StatKit SDK init fail , Please check "
					+ "channelId. ");
			return false;
		}
		
		appVersion = getAppVersion(context);
		if (TextUtils.isEmpty(appVersion)) {
			DebugLog.warn("StatKit SDK init fail , Please check "
					+ "game version. ");
			return false;
		}		
		
		return true;
	}

	/**
	 * Replaces deviceProfile; mac and IMEIs are set before return, but the remaining fields come
	 * from a background thread that may still be running after return, so readers cannot count on
	 * them at once.
	 */
	public static void initDeviceProfile(final Context context){
		deviceProfile = new DeviceProfile();
		
		if (SdkConfig.privacyMode) {
			 deviceProfile.mac = "";
			 deviceProfile.imei = "";
			 deviceProfile.imei2 = "";
		} else {
			 deviceProfile.mac = DeviceInfo.getMacAddress(context);
			 List<String> imeiList = PhoneIds.getImeiList(context);
			 deviceProfile.imei = imeiList != null && imeiList.size() > 0 ? imeiList.get(0)+"" : "";
			 // A second IMEI is taken only when exactly two are returned; with three or more,
			 // imei2 stays empty.
			 deviceProfile.imei2 = imeiList != null && imeiList.size() == 2 ? imeiList.get(1)+"" : "";
		}
				
		 new Thread(){
			@Override
			public void run() {
				deviceProfile.osVersion = DeviceInfo.getOsVersion();
				deviceProfile.deviceModel = DeviceInfo.getDeviceModel();
				deviceProfile.manufacturer = DeviceInfo.getManufacturer();
				deviceProfile.cpuInfo = DeviceInfo.getCpuInfo();
				deviceProfile.language = DeviceInfo.getLanguage();
				deviceProfile.networkType = DeviceInfo.getNetworkType(context);
				deviceProfile.resolution = DeviceInfo.getResolution(context);
				deviceProfile.totalMemory = DeviceInfo.getTotalMemory();
				deviceProfile.androidId = DeviceInfo.getAndroidId(context);
			}
		}.start();
		
		// Location is read only with fine-location permission and when platform is not "U3D"; a
		// null result leaves latitude and longitude unset.
		if (CommonUtils.hasPermissions(context, LOCATION_PERMISSIONS
				) && !SdkBootstrap.platform.equals("U3D")) {
					
			
			String[] info = LocationProvider.getLocation(context);
			if(info!=null){
				deviceProfile.latitude = info[0];
				deviceProfile.longitude = info[1];
				DebugLog.error("lat:"+info[0]);
				DebugLog.error("lon:"+info[1]);
			}
		
		}
		
	}
	
	/**
	 * Updates the in-memory id and commits it synchronously under DC_APPID, where getAppKey reads
	 * it before initialization.
	 */
	public static void saveAppId(Context context, String appId) {
		AppInfo.appId = appId;

		SharedPreferences prefs = context.getSharedPreferences(
				"dc.global.prfrerence", Context.MODE_PRIVATE);
		prefs.edit().putString("DC_APPID", appId).commit();
	}
	
	/**
	 * After init the in-memory id answers; before it, the persisted id, or "" when none was saved.
	 */
	public static String getAppKey(Context context) {
		if (SdkConfig.initialized) {
			return appId;
		}

		SharedPreferences prefs = context.getSharedPreferences(
				"dc.global.prfrerence", Context.MODE_PRIVATE);
		return prefs.getString("DC_APPID", "");
	}
	
	/**
	 * Empty ids are ignored so a stored channel is never cleared; the write goes through
	 * SdkConfig.getContext(), so attachContext must have run first.
	 */
	public static void saveChannelId(Context context, String channelId) {
		if (TextUtils.isEmpty(channelId))
			return;

		
		PrefsStore.initPrefs(context);
		PrefsStore.putString(SdkConfig.getContext(),
				"DC_CHANNEL", channelId);
	}

	public static String getChannelId(Context context) {
		String _channelId = PrefsStore
				.getString(context, "DC_CHANNEL", "");
		if (!TextUtils.isEmpty(_channelId))
			return _channelId;
		return "";
	}

	public static void saveAppVersion(Context context, String appVersion) {
		if (TextUtils.isEmpty(appVersion))
			return;

		PrefsStore.initPrefs(context);
		PrefsStore.putString(SdkConfig.getContext(),
				"DC_APPVERSION", appVersion);
	}
	
	/**
	 * Joins "APP", the engine code and the game type: with no engine class found this gives
	 * "APP100270". Logs the result on every call.
	 */
	public static String getSdkVersion(){
		String version = String.format("%s%s%s", "APP", detectEngineType(), SdkBootstrap.gameType);
		Log.e("TAG", "version:"+version);
		return version;
	}
	
	/**
	 * A stored DC_APPVERSION overrides the package versionName; "" comes back when the package
	 * lookup fails.
	 */
	public static String getAppVersion(Context context) {
		String _appVersion = PrefsStore.getString(context,
				"DC_APPVERSION", "");
		if (!TextUtils.isEmpty(_appVersion))
			return _appVersion;

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			return pi.versionName;
		} catch (NameNotFoundException e) {
			DebugLog.logError("Invoke getAppVersion exception:"
					+ e.getMessage(), e);
		}

		return "";
	}
	
    public static void reportInstall(final Context context) {
		
		final String echoUrl = new StringBuilder()
		.append("http://")
		.append(HostManager.defaultHost)
		.append(echoPathFormat).toString();
		
		String mac = SdkConfig.privacyMode ? "" : DeviceInfo.getMacAddress(context);
		List<String> imeiList = SdkConfig.privacyMode ? null : PhoneIds.getImeiList(context);
		String imei = imeiList != null && imeiList.size() > 0 ? imeiList.get(0)+"" : "";
		String imei2 = imeiList != null && imeiList.size() == 2 ? imeiList.get(1)+"" : "";
		String adrId = DeviceInfo.getAndroidId(context);
		
		final String url = String.format(echoUrl, appId,mac,imei,imei2,UidManager.getUid(),adrId,"APP");
		
		new Thread(){
			@Override
			public void run() {
				HttpUtil.post(url);
			}			
		}.start();
	}
	

    /**
     * Runs on a new thread; a null map sends no event, and any exception is logged there and never
     * reaches the caller.
     */
    public static void collectCellInfo(final Context context){
    	new Thread(){
    		@Override
    		public void run() {
    			try {
    				HashMap<String, String> map = CellInfoCollector.collect(context);
    				if (map != null) {
    					EventTracker.onEventWithParams(
    							"_DESelf_Cell_Info",
    							map);
    				}
    			} catch (Exception e) {
    				DebugLog.logError("Invoke fetchCellInfo fail , "
    						+ e.getMessage(), e);
    				e.printStackTrace();
    			}
    		}
    	}.start();
		
	}
	

	/**
	 * Returns "100" when no listed class loads; as in detectPlatform, several matches resolve by
	 * HashMap order.
	 */
	private static String detectEngineType() {
		String _engineType = "100";

		Map<String, String> engineClasses = new HashMap<String, String>();

		engineClasses.put("org.cocos2d.lib.Cocos2dxActivity", "310");
		engineClasses.put("com.unity3d.player.UnityPlayer", "510");
		engineClasses.put("com.adobe.fre.FREObject", "610");

		for (Map.Entry<String, String> entry : engineClasses.entrySet()) {
			if (AppInfo.loadClassOrNull(entry.getKey()) != null) {
				_engineType = entry.getValue();
				break;
			}
		}

		return _engineType;
	}
	
	/**
	 * Class.forName also initializes the class; any Exception yields null, while Errors such as a
	 * failed static initializer still propagate.
	 */
	public static Class loadClassOrNull(final String className) {
		Class result = null;
		try {
			result = Class.forName(className);
		} catch (ClassNotFoundException e) {

		} catch (Exception e) {

		}
		return result;
	}
}
