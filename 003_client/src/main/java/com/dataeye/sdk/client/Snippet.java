/*
 * Calls DCAgent's base configuration, then getInstance with an app ID, then reconfigures with a
 * second directory.
 */
package com.dataeye.sdk.client;

public class Snippet {
	public static void main(String[] args) {
		DCAgent.setBaseConf("测试服务器", "D:\\serversdk", 2,3);
		
		DCAgent.getInstance("YOUR_APP_ID");
		
		DCAgent.setBaseConf("测试服务器", "D:\\serversdk2", 2,3);
	}
}
