/*
 * Plain holder of device facts. Each text field starts as "" and the memory as 0, so an unset
 * value is empty rather than null.
 */
package com.dataeye.model;

/**
 * What AppInfo.initDeviceProfile reads of the device.
 */
public class DeviceProfile {
	public String mac = "";
	public String imei = "";
	public String imei2 = "";
	public String osVersion = "";
	public String deviceModel = "";
	public String manufacturer = "";
	public String cpuInfo = "";
	public String language = "";
	public String networkType = "";
	public String resolution = "";
	public long totalMemory = 0L;
	public String androidId = "";
	public String latitude = "";
	public String longitude = "";
}
