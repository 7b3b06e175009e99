/*
 * Reads, writes and removes string values in one SharedPreferences file named
 * "dc.<appKey>.preferences", opened lazily in private mode. Every accessor opens the file if the
 * static field is still null, catches any exception, logs it through DebugLog, and then returns
 * the default or false. The plain methods take the app key from AppInfo, while the namespace
 * methods take it as an argument. Both sets share the one static field, so whichever call opens
 * the file first decides which file later calls use, whatever app key they pass.
 */
package com.dataeye.sdk.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.dataeye.sdk.core.AppInfo;

public class PrefsStore {
    /**
     * Null until the first call to either init method, then reused by every accessor.
     */
    private static SharedPreferences prefs = null;

	public static void initPrefs(Context mContext) {
		// Example: app key "abc" opens "dc.abc.preferences". The application context is used, so a
		// passed Activity is not kept by the static field.
		prefs = mContext.getApplicationContext().getSharedPreferences(String.format("dc.%1$s.preferences", AppInfo.getAppKey(mContext)), Context.MODE_PRIVATE);
	}

	public static String getString(Context mContext, String key, String defValue) {
        try {
			if (null == prefs) initPrefs(mContext);
            // Returns defValue both when the key is missing and when the file could not be opened.
            return prefs == null ? defValue : prefs.getString(key, defValue);
        } catch (Exception e) {
            DebugLog.logError("Get SharedPreferences Info , error" + e.getMessage(), e);
        }
        return defValue;
    }
	
	/**
	 * Returns true even when prefs stayed null and nothing was written, and ignores commit's
	 * result; false only after an exception.
	 */
	public static boolean putString(Context mContext, String key, String value) {
        try {
            if (null == prefs) {
            	initPrefs(mContext);
            }
            if (null != prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(key, value);
                edit.commit();
            }
            return true;
        } catch (Exception e) {
            DebugLog.logError("Get SharedPreferences Info , error" + e.getMessage(), e);
        }
        return false;
    }

    public static boolean removeKey(Context mContext, String key) {
        try{
            if(null == prefs) {
                initPrefs(mContext);
            }
            if(null != prefs) {
                // Unlike putString, this returns commit's own result, and returns false when the
                // file could not be opened.
                return prefs.edit().remove(key).commit();
            }
            return false;
        }catch (Exception e){
            DebugLog.logError("Get SharedPreferences Info , error" + e.getMessage(), e);
        }
        return false;
    }

    /***************************************** 以APP Key 为命名空间的操作 ***************************************/
    private static void initPrefsForApp(Context mContext, String appKey) {
            // Same naming rule as initPrefs, but with the given app key instead of AppInfo's.
            prefs = mContext.getApplicationContext().getSharedPreferences(String.format("dc.%1$s.preferences", appKey), Context.MODE_PRIVATE);
    }
    public static String getStringInNamespace(Context mContext, String appKey, String key, String defValue) {
        try {
            // If prefs is already open, appKey is ignored and the already-open file is read.
            if (null == prefs) initPrefsForApp(mContext, appKey);
            return prefs == null ? defValue : prefs.getString(key, defValue);
        } catch (Exception e) {
            DebugLog.logError("Get SharedPreferences Info , error" + e.getMessage(), e);
        }
        return defValue;
    }

    /**
     * Same return rule as putString: true unless an exception was thrown.
     */
    public static boolean putStringInNamespace(Context mContext, String appKey, String key, String value) {
        try {
            if (null == prefs) {
                initPrefsForApp(mContext, appKey);
            }
            if (null != prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(key, value);
                edit.commit();
            }
            return true;
        } catch (Exception e) {
            DebugLog.logError("Get SharedPreferences Info , error" + e.getMessage(), e);
        }
        return false;
    }
}
