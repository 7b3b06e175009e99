/*
 * Gives the device a uid and reports a one-time activation event and app-version changes as
 * tracking events. initialize creates the storage directory, then loads or creates a "uid|actTime"
 * record in a file named after the app key. It reports activation while the stored time is zero
 * and then checks for a version change. Version code and name are kept in PrefsStore under the app
 * key. When the code differs from the stored one, an update event is sent and the session is
 * reset. generateUid builds a string from the MAC address, the IMEIs and the advertising id, puts
 * a timestamp plus a random number in place of missing parts, and MD5-hashes the result.
 */
package com.dataeye.sdk.service;

import android.content.Context;
import android.text.TextUtils;

import com.dataeye.sdk.core.AppInfo;
import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.util.AppVersion;
import com.dataeye.sdk.core.util.CommonUtils;
import com.dataeye.sdk.core.util.DeviceInfo;
import com.dataeye.sdk.core.util.FileUtils;
import com.dataeye.sdk.core.util.PhoneIds;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class UidManager {
    public static String uidKey = "uid";
    /**
     * Empty until initialize loads it, so getUid returns "" before then.
     */
    private static String uid = "";

    /**
     * Relative path under FileUtils.getStoragePath, set by initStorageDir.
     */
    public static String storageDir = "";

    public static void initialize(final Context context, boolean isNeedCheckStore){
        initStorageDir(context);

        // results[0] is the uid and results[1] the activation time; a stored record without a '|'
        // or with a non-integer time makes this throw.
        String[] results = loadActTime(context);
        uid = results[0];
        final int actTime = Integer.valueOf(results[1]);

        //如果未曾上报：已安装应用商店时先等待其检查完成，再上报
        // Activation is reported at most once. After reporting, saveActTime stores a non-zero
        // time.
        if(!isNonZero(actTime)){
            // When the store check is asked for and this package is installed, the report is
            // delayed until the store check calls back, whatever its result.
            if(isNeedCheckStore && DeviceInfo.isAppInstalled(context, "com.android.vending")){
                // The callback's error code and message are ignored; activation is reported from
                // the callback thread with the time loaded earlier.
                DeviceInfo.checkAppStore(context, new DeviceInfo.CheckCallback() {
                    @Override
                    public void onResult(int errCode, String errMsg) {
                        reportActivation(context, actTime);
                    }
                });
            }else{
                // Without the store check, activation is reported at once on the calling thread.
                reportActivation(context, actTime);
            }
        }

        //检查App的版本号变更
        checkAppUpdate(context);
    }

    public static void checkAppUpdate(Context context){
        // Both values default to "", which is treated as a first run below.
        String oldVersionCode = PrefsStore.getStringInNamespace(context, AppInfo.getAppKey(context), "DC_APP_VERSIONCODE", "");
        String oldVersionName = PrefsStore.getStringInNamespace(context, AppInfo.getAppKey(context), "DC_APP_VERSIONNAME", "");
        String newVersionCode = AppVersion.getVersionCode(context);
        String newVersionName = AppVersion.getVersionName(context);

        //首次安装
        if(TextUtils.isEmpty(oldVersionCode)){
            // First run: the current version is stored and no update event is sent.
            PrefsStore.putStringInNamespace(context, AppInfo.getAppKey(context), "DC_APP_VERSIONCODE", newVersionCode);
            PrefsStore.putStringInNamespace(context, AppInfo.getAppKey(context), "DC_APP_VERSIONNAME", newVersionName);
            return;
        }

        //增加版本号为null的容错
        if(TextUtils.isEmpty(oldVersionCode) || TextUtils.isEmpty(oldVersionName)){
            // Reached only when the code is present but the name is empty; the pair is rewritten
            // without an event.
            PrefsStore.putStringInNamespace(context, AppInfo.getAppKey(context), "DC_APP_VERSIONCODE", newVersionCode);
            PrefsStore.putStringInNamespace(context, AppInfo.getAppKey(context), "DC_APP_VERSIONNAME", newVersionName);
            return;
        }

        //不是首次安装, 且版本号有变更, 上报升级事件
        if(!newVersionCode.equals(oldVersionCode)){
            //版本号变更
            HashMap<String, Object> args = new HashMap<>();
            args.put("updateTime", CommonUtils.getCurrentTime()+"");
            args.put("uid", UidManager.getUid());

            //增加设备识别码
            String macAddress = SdkConfig.privacyMode ? "" : DeviceInfo.getMacAddress(context);
            List imeis = SdkConfig.privacyMode ? null : PhoneIds.getImeiList(context);
            String imei1 = imeis != null && imeis.size() > 0 ? (imeis.get(0) + "") : "";
            // imei2 is filled only when exactly two IMEIs come back; a list of three yields only
            // imei1.
            String imei2 = imeis != null && imeis.size() == 2 ? (imeis.get(1) + "") : "";
            String adrId = DeviceInfo.getAdvertisingId(context);
            args.put("mac", macAddress + "");
            if(!TextUtils.isEmpty(imei1)) args.put("imei1", imei1 + "");
            if(!TextUtils.isEmpty(imei2)) args.put("imei2", imei2 + "");
            // Appending "" turns a null id into the text "null".
            args.put("adrId", adrId + "");

            args.put("oldVersionCode", oldVersionCode);
            args.put("oldVersionName", oldVersionName);
            args.put("newVersionCode", newVersionCode);
            args.put("newVersionName", newVersionName);
            EventTracker.onEventWithParams("_DESelf_App_Update", args);

            //更新到SharePreference中
            PrefsStore.putStringInNamespace(context, AppInfo.getAppKey(context), "DC_APP_VERSIONCODE", newVersionCode);
            PrefsStore.putStringInNamespace(context, AppInfo.getAppKey(context), "DC_APP_VERSIONNAME", newVersionName);

            //重置会话标识
            SessionManager.resetSession(context);
        }
    }

    private static void reportActivation(Context context, int actTime){
        HashMap<String, Object> args = new HashMap<>();
        // This entry is overwritten by the later put of the current time, so the event carries the
        // report time, not the stored time.
        args.put("actTime", actTime+"");

        String uid = UidManager.getUid();
        args.put("uid", uid);

        String macAddress = SdkConfig.privacyMode ? "" : DeviceInfo.getMacAddress(context);

        List imeis = SdkConfig.privacyMode ? null : PhoneIds.getImeiList(context);
        String imei1 = imeis != null && imeis.size() > 0 ? (imeis.get(0) + "") : "";
        String imei2 = imeis != null && imeis.size() == 2 ? (imeis.get(1) + "") : "";

        String adrId = DeviceInfo.getAdvertisingId(context);
        args.put("mac", macAddress + "");
        if(!TextUtils.isEmpty(imei1)) args.put("imei1", imei1 + "");
        if(!TextUtils.isEmpty(imei2)) args.put("imei2", imei2 + "");
        args.put("adrId", adrId + "");
        args.put("actTime", CommonUtils.getCurrentTime() + "");

        EventTracker.onEventWithParams("_DESelf_Device_Active", args);
        SessionManager.resetSession(context);

        // Rewrites the record with the same uid and the current time; on the next initialize, a
        // non-zero time here skips activation.
        saveActTime(context, uid, CommonUtils.getCurrentTime());
        DebugLog.warn("New Device Actived : uid=" + uid + " ; actTime=" + CommonUtils.getCurrentTime() + " ; attrs=" + args.toString());
    }

    private static void initStorageDir(Context context){
        StringBuilder builder = new StringBuilder();
        // Example: app key "abc" gives "/.SystemService/abc/", which is appended to the storage
        // path before the directories are created.
        builder.append(File.separator).append(".SystemService").append(File.separator).append(AppInfo.getAppKey(context)).append(File.separator);
        storageDir = builder.toString();

        FileUtils.createDirs(FileUtils.getStoragePath(context) + storageDir);
    }

    public static String getUid(){
        return uid;
    }

    private static boolean isNonZero(int number){
        return number != 0;
    }

    private static void saveActTime(Context context, String uid, int actTime){
        // Stored as "<uid>|<time>" in a file named "<appKey>_DC_UID_ActTime", the same name
        // loadActTime reads.
        FileUtils.writeString(context, (uid + "|" + actTime), AppInfo.getAppKey(context) + "_" + "DC_UID_ActTime");
    }

    private static String[] loadActTime(Context context){
        String localCache = AppInfo.getAppKey(context) + "_" + "DC_UID_ActTime";
        String result = FileUtils.readString(context, localCache);
        // On first run, a new uid is written at once with time 0, so it persists even if
        // activation is never reported.
        if(TextUtils.isEmpty(result)){
            String generatedUid = generateUid(context);
            result = generatedUid + "|" + "0";
            FileUtils.writeString(context, result, localCache);
        }
        // The pipe is escaped because split takes a regular expression.
        return result.split("\\|");
    }

    /**
     * Unlike the event code, this reads the MAC and IMEIs regardless of privacy mode.
     */
    public static String generateUid(Context context) {
     /* MAC地址、IMEI、GAID 依次参与特征串，无效或缺失的部分以时间戳加随机数代替，
        生成的特征串经过MD5，形成UID
        */
        String result = "";
        if (context == null)
            return null;
        String macAddressStr = DeviceInfo.getMacAddress(context);
        List imeis = PhoneIds.getImeiList(context);
        String imei1 = imeis != null && imeis.size() > 0 ? (imeis.get(0) + "") : "";
        String imei2 = imeis != null && imeis.size() == 2 ? (imeis.get(1) + "") : "";

        String adrId = DeviceInfo.getAdvertisingId(context);
        StringBuilder builder = new StringBuilder();
        if (isInvalidMac(macAddressStr)) {
            builder.append(System.currentTimeMillis() + String.valueOf(new Random().nextInt(1000)));
        } else {
            builder.append(macAddressStr).append("-");
        }
        if (!isInvalidImei(imei1)) {
            builder.append(imei1).append("-");
        }
        if (!isInvalidImei(imei2)) {
            builder.append(imei2).append("-");
        }
        // A timestamp part is added only when both IMEIs are invalid.
        if (isInvalidImei(imei1) && isInvalidImei(imei2)) {
            builder.append(System.currentTimeMillis() + String.valueOf(new Random().nextInt(1000)));
            builder.append("-");
        }
        if (TextUtils.isEmpty(adrId)) {
            builder.append(System.currentTimeMillis() + String.valueOf(new Random().nextInt(1000)));
        } else {
            builder.append(adrId);
        }
        String feed = builder.toString();

        // The feed varies with each timestamp fallback, so the uid is kept in the file rather than
        // recomputed.
        result = CommonUtils.md5(feed);
        DebugLog.logDebugEvent("UidManager", "generateUID", "UidManager", "feed=" + feed, "md5=" + result);

        return result;
    }

    /**
     * imei为空或为000000000000000，0则返回true。
     */
    private static boolean isInvalidImei(String imei) {
        if (TextUtils.isEmpty(imei) || "000000000000000".equals(imei) || "0".equals(imei)) {
            return true;
        }
        return false;
    }

    /**
     * mac地址为空或为00:00:00:00:00:00时，返回true。
     */
    private static boolean isInvalidMac(String macAddress) {
        if (TextUtils.isEmpty(macAddress) || "00:00:00:00:00:00".equals(macAddress)) {
            return true;
        }
        return false;
    }
}
