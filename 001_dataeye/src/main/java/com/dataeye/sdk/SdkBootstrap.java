/*
 * Holds the reporting hosts, game type and platform code as shared static settings; the static
 * block sets the hosts and game type, and detectPlatform sets platform by probing which listed
 * classes can be loaded.
 */
package com.dataeye.sdk;

import com.dataeye.sdk.core.AppInfo;

import java.util.HashMap;
import java.util.Map;

public class SdkBootstrap {

	public static String serverHost = "stats.example";
	public static String backupServerHost = "stats-backup.example";
	public static String gameType = "270";
	public static String platform = "COC";
	static {

		// Only this comparison has equal strings, so the first host pair and game type take
		// effect.
		if("APP".equals("APP")){
			serverHost = "stats.example";
			backupServerHost = "stats-backup.example";
			gameType = "270";
		}else if("PARTNER".equals("APP")){
			serverHost = "stats2.example";
			backupServerHost = "stats2-backup.example";
			gameType = "105";
		}else if("APP_TEST".equals("APP")){
			serverHost = "10.1.2.192:9031";
			backupServerHost  = "10.1.2.192:9031";
		}

		
		
	}

	public void detectPlatform() {
		String _platform = "COC";

		Map<String, String> engineClasses = new HashMap<String, String>();

		engineClasses.put("org.cocos2d.lib.Cocos2dxActivity", "ADR");
		engineClasses.put("com.unity3d.player.UnityPlayer", "U3D");
		engineClasses.put("com.adobe.fre.FREObject", "COC");

		// When several listed classes load, the one kept depends on HashMap iteration order; when
		// none loads, platform becomes "COC".
		for (Map.Entry<String, String> entry : engineClasses.entrySet()) {
			if (AppInfo.loadClassOrNull(entry.getKey()) != null) {
				_platform = entry.getValue();
				break;
			}
		}

		platform = _platform;
	}
}
