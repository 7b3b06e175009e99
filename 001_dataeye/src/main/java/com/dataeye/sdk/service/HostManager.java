/*
 * Tracks which report server host is in use. resolveHost loads the saved choice once the SDK is
 * initialized, and saveHost stores one. switchHost rotates through a list that loadHosts builds
 * from the default host, the backup host and any hosts stored as a JSON array under
 * DESelf_Key_Hosts.
 */
package com.dataeye.sdk.service;

import android.content.Context;
import android.text.TextUtils;

import com.dataeye.sdk.SdkBootstrap;
import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.util.PrefsReader;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SDK当前可用的上报服务器host管理器
 */
public class HostManager {

    public static final String defaultHost = SdkBootstrap.serverHost;
    public static final String backupHost = SdkBootstrap.backupServerHost;

    private static String currentHost = defaultHost;
    private static LinkedList hostList = new LinkedList();

    public static String resolveHost(Context context) {
        if (SdkConfig.initialized) {
            // Falls back to defaultHost when nothing has been saved yet.
            currentHost = PrefsStore.getString(context,
                    "DC_CURRENT_HOST", defaultHost);
            DebugLog.error("inovke initCurrentHost , current sync host =  " + currentHost);
            return currentHost;
        } else {
            currentHost = defaultHost;
            return currentHost;
        }
    }

    /**
     * 检测失败时切换host
     */
    public static void switchHost() {
        if (TextUtils.isEmpty(currentHost)) {
            currentHost = defaultHost;
            return;
        }
        int length = hostList.size();
        // With an empty list, this call only resets to the default and fills the list; rotation
        // starts on the next call.
        if (length == 0) {
            currentHost = defaultHost;
            loadHosts();
            return;
        }
        if (hostList.contains(currentHost)) {
            int idx = hostList.indexOf(currentHost);
            int next = idx + 1;
            // Wraps around, e.g. with [default, backup, h1] and current h1, next is 3, past the
            // end, so it becomes 0 and the default is chosen.
            if (next > length - 1) {
                next = 0;
            }
            String nHost = (String) hostList.get(next);
            DebugLog.error("inovke switchSyncHost , switch host from " + currentHost
                    + " to " + nHost);
            currentHost = nHost;
        } else {
            // A host that is not in the list, such as one restored from preferences, resets to the
            // default.
            currentHost = defaultHost;
            return;
        }
    }

    /**
     * 加载备用Host
     */
    public static void loadHosts() {
        if (hostList != null)
            hostList.clear();
        else
            hostList = new LinkedList();
        hostList.add(defaultHost);
        hostList.add(backupHost);

        JSONArray jsonArray;
        try {
            String jsonStr = PrefsReader.getString("DESelf_Key_Hosts", "");
            DebugLog.error("Hosts:" + jsonStr);
            if (!TextUtils.isEmpty(jsonStr)) {

                jsonArray = new JSONArray(jsonStr);

                for (int i = 0; i < jsonArray.length(); i++) {
                    String temp = jsonArray.getString(i);
                    if (!TextUtils.isEmpty(temp)) {
                        hostList.add(temp);
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed JSON string keeps the hosts added before the failure, which always
            // include the default and backup hosts.
            e.printStackTrace();
        }

    }

    /**
     * 保存可用主机地址
     */
    public static void saveHost(String host) {
        if (SdkConfig.initialized) {
            PrefsStore.putString(SdkConfig.getContext(),
                    "DC_CURRENT_HOST", host);
        }
    }

}
