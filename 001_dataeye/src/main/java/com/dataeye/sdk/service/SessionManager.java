/*
 * Sends collected analytics records to a collection server over HTTP. upload runs on the database
 * write queue, where buildPayload gathers device and app fields, an online event and the cached
 * agenda records into one payload. If that payload is sent, the stored history records are sent
 * one at a time afterwards. A failed payload is saved as a history record for a later attempt.
 * sendPayload counts as success only an exact {"code":0} body, and the static failCount it shares
 * with handleFailure decides when HostManager switches host.
 */
package com.dataeye.sdk.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dataeye.message.EventMessage;
import com.dataeye.message.HistoryMessage;
import com.dataeye.codec.Base64Codec;
import com.dataeye.serial.ProtoMessage;
import com.dataeye.sdk.core.AppInfo;
import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.util.AppVersion;
import com.dataeye.sdk.core.util.CommonUtils;
import com.dataeye.sdk.core.util.DeviceInfo;
import com.dataeye.sdk.core.util.PhoneIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class SessionManager {

	/**
	 * Counts consecutive failures against the own resolved host. Only a successful send resets it,
	 * not a host switch, so once it reaches 4 every further own-host failure switches host again
	 * until a send succeeds.
	 */
	private static int failCount = 0;

	/**
	 * The host is put in at %1$s by formatUrl, and formatUrl falls back to HostManager.defaultHost
	 * when the host is empty.
	 */
	public static String uploadUrlTemplate = "http://%1$s/async/dc/app20";

	/**
	 * Raw list whose entries are cast to ExtraProvider in buildOnlineEvent; their params are
	 * merged into each online event in list order.
	 */
	public static ArrayList extraProviders = new ArrayList();

	/**
	 * When set, its invoke log is added to every payload under "invokelog", whatever privacyMode
	 * is.
	 */
	public static EventListener invokeLogger = null;

	/**
	 * Gives up after the third attempt.
	 */
	static HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {

		// One instance serves every client made in postData; returning false once executionCount
		// reaches 3 allows the first attempt plus two retries.
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			if (executionCount >= 3) {
				// 如果超过最大重试次数, 那么就不要继续了
				return false;
			}
			return true;
		}
	};

	/**
	 * Catches everything postData throws, including the IOException it rethrows unchecked, so
	 * callers only ever see true or false.
	 */
	public static boolean sendPayload(Context context, String host, ProtoMessage payload) {
		boolean result = false;
		String urlStr = formatUrl(uploadUrlTemplate, host);
		String selfHost = HostManager.resolveHost(context);
		try {
			String responseStr = postData(urlStr, payload);
			// postData returns "" for any non-200 status, so that case returns false here without
			// going through handleFailure.
			if (TextUtils.isEmpty(responseStr)) {
				return false;
			}

			if ("{\"code\":0}".equals(responseStr)) {
				// A foreign host that answered with success is stored through
				// HostManager.saveHost.
				if (!selfHost.equals(host)) {
					HostManager.saveHost(host);
				}
				failCount = 0;
				result = true;
			} else {
				// Any other body, such as an error code or extra whitespace, counts as a failure.
				handleFailure(host, selfHost);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleFailure(host, selfHost);
		}
		return result;
	}

	/**
	 * Switches host at once for a foreign host, or after four failures on the
	 * own host.
	 */
	private static void handleFailure(String host, String selfHost) {
		if (!selfHost.equals(host)) {
			HostManager.switchHost();
		} else {
			// Example: from failCount 0, four failed own-host sends raise it to 1, 2, 3 and 4, and
			// the host switches on the fourth.
			failCount++;
			if (failCount >= 4) {
				HostManager.switchHost();
			}
		}
	}

	/**
	 * Builds a new client on each call with 10 s connect and read timeouts, and returns the UTF-8
	 * body for status 200 and "" for any other status. The finally block shuts the connection
	 * manager down on every path, including the rethrow.
	 */
	public static String postData(String strUrl, ProtoMessage payload) {
		DefaultHttpClient httpClient = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			String userAgent = HttpProtocolParams.getUserAgent(httpParams);
			// Appends the ad-mode flag to the default user agent; the same flag is sent again as
			// the X-Tracking header.
			HttpProtocolParams.setUserAgent(httpParams, userAgent + " X-Tracking/" + (SdkConfig.adMode ? "on" : "off"));
			// The proxy lookup needs SdkConfig.getContext(), so it runs only once the SDK is
			// initialized.
			if (SdkConfig.initialized) {
				String apn = getApnName(SdkConfig.getContext());
				HttpHost httpHost = getProxyHost(apn);
				if (null != httpHost) {
					httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
				}
			}

			httpClient = new DefaultHttpClient(httpParams);
			httpClient.setHttpRequestRetryHandler(retryHandler);
			HttpPost httppost = new HttpPost(strUrl);
			httppost.setHeader("Content-Type", "dataeye-binary-data");
			httppost.setHeader("X-Tracking", SdkConfig.adMode ? "on" : "off");
			// The request body is the raw serialized bytes of the payload.
			ByteArrayEntity byteArrayEntity = new ByteArrayEntity(payload.toByteArray());
			httppost.setEntity(byteArrayEntity);

			HttpResponse response = httpClient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				DebugLog.error("response.getEntity():" + response.getEntity().getContentLength());
				String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
				DebugLog.error("responseStr:" + responseStr);
				return responseStr;
			} else {
				return "";
			}
		} catch (IOException e) {
			// sneakyThrow itself throws, so the throw keyword only lets this catch block end
			// without a return value.
			throw SessionManager.<RuntimeException>sneakyThrow(e);
		} finally {
			if (null != httpClient && null != httpClient.getConnectionManager()) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Returns "" when there is no available network or the lookup throws, and otherwise returns
	 * whatever getExtraInfo reports, which may be null. getProxyHost's isEmpty check handles both
	 * "" and null.
	 */
	private static String getApnName(Context context) {
		String apn = "";
		try {
			ConnectivityManager connectivityManager = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE));
			NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isAvailable()) {
				apn = networkinfo.getExtraInfo();
			}
		} catch (Exception e) {
			DebugLog.logError("invoke DCUtils.getNetworkState error, reason:" + e.getMessage(), e);
		}
		return apn;
	}

	/**
	 * Returns the carrier WAP proxy for the given APN, or null.
	 */
	private static HttpHost getProxyHost(String apn) {
		if (!TextUtils.isEmpty(apn)) {
			// Lowercasing makes the prefix match case-insensitive, so an APN such as "CMWAP" still
			// matches "cmwap".
			String type = apn.toLowerCase();
			if (type.startsWith("uniwap") || type.startsWith("3gwap")) {
				return new HttpHost("10.0.0.172", 80);
			} else if (type.startsWith("cmwap")) {
				return new HttpHost("10.0.0.172", 80);
			} else if (type.startsWith("ctwap")) {
				return new HttpHost("10.0.0.200", 80);
			}
		}
		return null;
	}

	/**
	 * The parameter shadows the static field of the same name, so callers choose the template. A
	 * null or empty host yields the default host's URL.
	 */
	public static String formatUrl(String uploadUrlTemplate, String host) {
		String ret = "";
		if (!TextUtils.isEmpty(host)) {
			ret = String.format(uploadUrlTemplate, host);
		} else {
			ret = String.format(uploadUrlTemplate, HostManager.defaultHost);
		}
		return ret;
	}

	/**
	 * true:available false:disavailable
	 */
	public static boolean isNetworkAvailable(Context activity) {
		// A null context or no active network counts as unavailable; this checks isAvailable, not
		// isConnected.
		if (activity != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Starts a new session, as a resume after a long pause does.
	 */
	public static void resetSession(Context context) {
		SdkConfig.sessionStartTime = 0L;
		SdkConfig.resumeSession();
	}

	/**
	 * True only when the active network is both connected and of Wi-Fi type.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnected()
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;

	}

	/**
	 * Uploads the cached records and, on success, the history records on the
	 * database queue.
	 */
	public static void upload(final Context context) {
		DebugLog.error("Invoke CacheFactory.uploadAsync start [A]");
		try {
			// Both uploads run inside the queue callback with the database it supplies, and
			// history is attempted only after the cached records were sent.
			DbWriteQueue.postCallback(new DbWriteQueue.DbResultCallback() {
				@Override
				public void onResult(Object result, SQLiteDatabase db) {
					if (uploadCachedRecords(context, db)) {
						uploadHistoryRecords(context, db);
					}
				}
			});
		} catch (Throwable e) {
			DebugLog.logError("DataEye SDK upload data error(A) , reason" + e.getMessage(), e);
		}
	}

	/**
	 * Sends only stored history and opens the database straight from the helper instead of going
	 * through DbWriteQueue.
	 */
	public static void uploadOnNetworkChange(final Context context) {
		DebugLog.error("Invoke CacheFactory.uploadHistoryDataWhenNetworkChange start [N]");
		SQLiteDatabase db = null;
		try {
			db = EventStorage.getDbHelper().getDatabase();
			uploadHistoryRecords(context, db);
			EventStorage.getDbHelper().closeDatabase(db);
		} catch (Throwable e) {
			DebugLog.logError("DataEye SDK upload data error(N) , reason" + e.getMessage(), e);
		} finally {
			try {
				if (db != null) {
					EventStorage.getDbHelper().closeDatabase(db);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Building the payload already deletes the cached agenda rows, so on failure the records
	 * survive only because doUpload saves the whole payload as history.
	 */
	private static boolean uploadCachedRecords(Context context, SQLiteDatabase db) {
		boolean ret = false;
		try {
			String selfhost = HostManager.resolveHost(context);
			HistoryMessage payload = buildPayload(context, db);
			ret = doUpload(context, payload, db, selfhost);
			if (ret) {
				DebugLog.warn("DataEye SDK upload data success!(A)");
			} else {
				DebugLog.warn("DataEye SDK upload data fail!(A)");
			}
			return ret;
		} catch (Throwable e) {
			ret = false;
			DebugLog.logError("DataEye SDK upload data error(A) , reason:" + e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Uploads stored history records one by one and stops at the first failure.
	 * Always returns false.
	 */
	private static boolean uploadHistoryRecords(Context context, SQLiteDatabase db) {
		/**
		 * load history records
		 */
		HashMap<Integer, HistoryMessage> recordsMap = EventStorage.getInstance().loadHistory(context, db);
		// With no stored history, nothing touches the network.
		if (recordsMap.size() == 0) {
			return false;
		}
		Iterator<Map.Entry<Integer, HistoryMessage>> it = recordsMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, HistoryMessage> entry = it.next();
			Integer id = entry.getKey();
			HistoryMessage payload = entry.getValue();
			// The host is resolved again for each record.
			String selfHost = HostManager.resolveHost(context);
			boolean ret = doUploadHistory(context, payload, selfHost);
			if (ret) {
				// A record is deleted only after its own send succeeds. The first failure returns
				// at once and leaves the rest stored. HashMap order is unspecified, so records
				// need not go out in id order.
				EventStorage.getInstance().deleteHistory(context, db, id);
				DebugLog.warn("DataEye SDK upload data success!(H)");
			} else {
				DebugLog.warn("DataEye SDK upload data fail!(H)");
				return false;
			}
		}
		return false;
	}

	private static boolean doUpload(Context context, HistoryMessage payload, SQLiteDatabase db, String host) {
		boolean ret;
		// When offline the payload goes straight to history and no send is tried.
		if (!isNetworkAvailable(context)) {
			DebugLog.error("Invoke CacheFactory.doUpload terminate, reason: network not connected ");
			EventStorage.getInstance().saveHistory(context, db, payload);
			return false;
		}
		isWifiConnected(context);
		ret = false;
		try {
			ret = sendPayload(context, host, payload);
			if (ret) {
				// launchTime is refreshed with the monotonic elapsedRealtime clock only on
				// success.
				SdkConfig.launchTime = SystemClock.elapsedRealtime();
			}
			return ret;
		} catch (Throwable e) {
			ret = false;
			DebugLog.logError("Invoke CacheFactory.doUpload error, reason:" + e.getMessage(), e);
		} finally {
			// The finally block also runs after the return inside try, so a false result or an
			// exception always stores the payload as history.
			if (!ret) {
				/**
				 * 记录失败上报的payload
				 */
				EventStorage.getInstance().saveHistory(context, db, payload);
			}
		}
		return ret;
	}

	private static boolean doUploadHistory(Context context, HistoryMessage payload, String host) {
		boolean ret;
		// Unlike doUpload, nothing is saved here, because the record stays in storage until the
		// caller deletes it.
		if (!isNetworkAvailable(context)) {
			DebugLog.error("Invoke CacheFactory.doUploadHistory terminate, reason: network not connected ");
			return false;
		}
		isWifiConnected(context);
		ret = true;
		try {
			ret = sendPayload(context, host, payload);
			if (!ret) {
				return false;
			}
			SdkConfig.launchTime = SystemClock.elapsedRealtime();
		} catch (Throwable e) {
			ret = false;
			DebugLog.logError("Invoke CacheFactory.doUploadHistory error, reason:" + e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Order matters: device fields first, then the online event, then cached records appended
	 * after it. Calling this removes cached agenda rows, so the caller must send or save the
	 * returned payload.
	 */
	public static HistoryMessage buildPayload(Context context, SQLiteDatabase db) {
		HistoryMessage payload = new HistoryMessage();
		fillDeviceInfo(context, payload);
		addOnlineTrack(payload);
		attachCachedRecords(context, db, payload);
		byte[] messageBytes = payload.toByteArray();
		DebugLog.error("PJ dcsync hexstr： " + Base64Codec.encode(messageBytes));
		return payload;
	}

	private static void fillDeviceInfo(Context context, HistoryMessage payload) {
		payload.appId = AppInfo.getAppKey(context);
		payload.channel = AppInfo.getChannelId(context);
		payload.appVersion = AppInfo.getAppVersion(context);
		payload.sdkVersion = AppInfo.getSdkVersion();
		payload.uid = UidManager.getUid();
		payload.extras = new HashMap();
		// privacyMode leaves out the MAC, IMEI, IMSI and operator fields; everything below the
		// block is sent either way.
		if (!SdkConfig.privacyMode) {
			// mac
			payload.extras.put("mac", DeviceInfo.getMacAddress(context));

			String imei1 = "";
			String imei2 = "";
			List<String> imeiList = PhoneIds.getImeiList(context);
			// The first id is taken from any non-empty list, but the second only when the list has
			// exactly two entries. A three-entry list therefore yields only imei1, and the same
			// rule applies to IMSI below.
			if (null != imeiList && imeiList.size() > 0) {
				imei1 = imeiList.get(0);
			}
			if (null != imeiList && imeiList.size() == 2) {
				imei2 = imeiList.get(1);
			}
			// Empty ids are left out instead of being sent as "".
			if (!TextUtils.isEmpty(imei1)) {
				payload.extras.put("imei1", imei1);
			}
			if (!TextUtils.isEmpty(imei2)) {
				payload.extras.put("imei2", imei2);
			}

			String imsi1 = "";
			String imsi2 = "";
			List<String> imsiList = PhoneIds.getImsiList(context);
			if (null != imsiList && imsiList.size() > 0) {
				imsi1 = imsiList.get(0);
			}
			if (null != imsiList && imsiList.size() == 2) {
				imsi2 = imsiList.get(1);
			}
			if (!TextUtils.isEmpty(imsi1)) {
				payload.extras.put("imsi1", imsi1);
			}
			if (!TextUtils.isEmpty(imsi2)) {
				payload.extras.put("imsi2", imsi2);
			}

			// operator
			payload.extras.put("operISO", PhoneIds.getOperatorIso(context));
			payload.extras.put("oper", PhoneIds.getOperator(context));
		}
		if (null != invokeLogger) {
			payload.extras.put("invokelog", invokeLogger.getInvokeLog());
		}

		// sessionTime
		payload.extras.put("sessionTime", SdkConfig.getSessionSeconds() + "");
		// TimeZone
		payload.extras.put("tz", DeviceInfo.getTimeZone() + "");
		// Package
		payload.extras.put("pkg", AppVersion.getPackageName(context) + "");
		// AppId
		payload.extras.put("appId", AppInfo.getAppKey(context) + "");
		// Sign
		payload.extras.put("sign", AppVersion.getSignature(context));
		// uploadInterval
		long regularInterval = 60000L;
		// The interval is sent only when it differs from the 60000 ms default; for example, 30000
		// is sent as "30000".
		if (SdkConfig.uploadIntervalMs != regularInterval) {
			payload.extras.put("uploadInterval", SdkConfig.uploadIntervalMs + "");
		}

		// lat lon
		if (null != AppInfo.deviceProfile && !TextUtils.isEmpty(AppInfo.deviceProfile.latitude)
				&& !TextUtils.isEmpty(AppInfo.deviceProfile.longitude)) {
			// Latitude and longitude are added only when the profile exists and both values are
			// non-empty, so a single coordinate is never sent.
			payload.extras.put("lat", AppInfo.deviceProfile.latitude + "");
			payload.extras.put("lon", AppInfo.deviceProfile.longitude + "");
		}
		// net
		payload.extras.put("net", DeviceInfo.getNetworkType(context) + "");
		// brand
		payload.extras.put("brand", DeviceInfo.getBrand() + "");
		// model
		payload.extras.put("model", DeviceInfo.getDeviceModel() + "");
		// screen
		payload.extras.put("screen", DeviceInfo.getResolution(context) + "");
		// lang
		payload.extras.put("lang", DeviceInfo.getLanguage() + "");
		// adrId
		payload.extras.put("adrId", DeviceInfo.getAndroidId(context) + "");
		// os
		payload.extras.put("os", DeviceInfo.getOsVersion() + "");
		// Manufactuer
		payload.extras.put("manu", DeviceInfo.getManufacturer() + "");
		// CPU
		payload.extras.put("cpu", DeviceInfo.getCpuInfo() + "");
		// root
		payload.extras.put("root", DeviceInfo.getRootState() + "");
		// sdkVer
		payload.extras.put("sdkVer", AppInfo.getSdkVersion() + "");

		// advertising id
		if (!TextUtils.isEmpty(AppInfo.adId)) {
			// Only a non-empty advertising id is added.
			payload.extras.put("AdvertisingID", AppInfo.adId);
		}
	}

	private static void addOnlineTrack(HistoryMessage payload) {
		// No online event is added until a session has been resumed with a non-zero resumeTime.
		// The events list is created lazily, so this event comes before any cached records.
		if (!SdkConfig.sessionResumed) {
			DebugLog.error("not track online , need invoke DCAgent.trackOnline");
			return;
		} else if (SdkConfig.resumeTime == 0L) {
			DebugLog.error("not track online , lastTrackOnlineTime = 0");
			return;
		}
		if (null == payload.events) {
			payload.events = new ArrayList();
		}
		EventMessage evt = buildOnlineEvent();
		DebugLog.error("online:" + evt.params.toString());
		payload.events.add(evt);
	}

	public static EventMessage buildOnlineEvent() {
		// resumeTime is in milliseconds and is truncated to whole seconds. Example: resumeTime
		// 990500 and getCurrentTime() 1000 give trackTime 990 and onlineTime 1000 - 990 + 1 = 11;
		// the +1 makes a same-second reading 1 rather than 0.
		int resumeTimeSeconds = (int) (SdkConfig.resumeTime / 1000L);
		int onlineTimeSeconds = (int) (CommonUtils.getCurrentTime() - resumeTimeSeconds + 1);
		EventMessage evt = new EventMessage();

		evt.eventId = "_DESelf_Online";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("trackTime", resumeTimeSeconds + "");
		params.put("onlineTime", onlineTimeSeconds + "");
		// putAll lets a later provider overwrite an earlier one's keys, and any provider can
		// replace trackTime or onlineTime.
		if (null != extraProviders && extraProviders.size() != 0) {
			for (int j = 0; j < extraProviders.size(); j++) {
				ExtraProvider p = (ExtraProvider) extraProviders.get(j);
				Map<String, String> kv = p.getParams();
				params.putAll(kv);
			}
		}
		evt.params = params;
		// startTime and sendTime each read the clock separately and are truncated to int.
		evt.startTime = (int) CommonUtils.getCurrentTime();
		evt.sendTime = (int) CommonUtils.getCurrentTime();
		return evt;
	}

	private static void attachCachedRecords(Context context, SQLiteDatabase db, HistoryMessage payload) {
		// pendingIds is emptied first, so deleteAgenda receives only what it holds after
		// loadAgenda in this call. The delete runs even when no records were loaded, and the final
		// clear leaves the set empty for the next call.
		EventStorage.clearPendingIds();
		ArrayList eventList = EventStorage.getInstance().loadAgenda(context, db);
		if (null != eventList && eventList.size() > 0) {
			if (payload.events == null) {
				payload.events = new ArrayList();
			}
			payload.events.addAll(eventList);
			// addAll copied the references, so clearing the loaded list leaves payload.events
			// intact.
			eventList.clear();
		}
		EventStorage.getInstance().deleteAgenda(context, db, EventStorage.pendingIds);
		EventStorage.clearPendingIds();
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast to T unchecked at run time, so a checked exception passes through
		// unchanged. The RuntimeException return type exists only so callers can write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}

}
