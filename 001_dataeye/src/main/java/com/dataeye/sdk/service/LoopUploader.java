/*
 * Drives periodic uploads on one background HandlerThread. start posts loopTask, which reschedules
 * itself every 6 s while in fast mode and at the slower interval once the first upload has fired;
 * stop removes the pending run. The handler and the thread are both created lazily, and nothing
 * here quits the thread.
 */
package com.dataeye.sdk.service;

import android.os.Handler;
import android.os.HandlerThread;

import com.dataeye.sdk.core.SdkConfig;

public class LoopUploader {

    private static HandlerThread uploadThread = null;
    private static Handler handler = null;
    public static int fastIntervalMs = 6000;
    public static int slowIntervalMs = 60000;// 默认60s
    public static boolean fastMode = true;

    public static HandlerThread getUploadThread() {

        try {
            if (uploadThread == null) {
                uploadThread = new HandlerThread("LoopThread");
            }
            if (uploadThread != null) {

                if (!uploadThread.isAlive()) {
                    uploadThread.start();
                }
            }
            return uploadThread;
        } catch (Exception e) {
            return null;
        }
    }

    private static Handler getHandler() {
        if (handler == null) {
            // getHandler sets the static handler before anything is posted, which lets loopTask
            // use the field directly.
            HandlerThread ht = getUploadThread();
            handler = new Handler(ht.getLooper());
        }

        return handler;
    }

    static final Runnable loopTask = new Runnable() {
        public void run() {

            DebugLog.error("LoopThread run , time:" + System.currentTimeMillis());
            DebugLog.error("LoopThread run , duration:" + SdkConfig.getDuration());
            // The first upload happens once the duration reaches 10 and the SDK is initialized,
            // and then fast mode ends.
            if (fastMode && SdkConfig.initialized && SdkConfig.getDuration() >= 10) {
                SessionManager.upload(SdkConfig.getContext());
                fastMode = false;
            }
            // With the default 60000 ms this compares the duration against 60, and it can upload
            // in the same run as the block above.
            if (SdkConfig.getDuration() >= (slowIntervalMs / 1000)) {
                DebugLog.error("LoopThread uploadAsync , time:" + System.currentTimeMillis());
                SessionManager.upload(SdkConfig.getContext());
            }
            if (fastMode)
                handler.postDelayed(this, fastIntervalMs);
            else {
                // A configured interval other than exactly 60 s overrides slowIntervalMs.
                if (SdkConfig.uploadIntervalMs != 60 * 1000)
                    handler.postDelayed(this, SdkConfig.uploadIntervalMs);
                else
                    handler.postDelayed(this, slowIntervalMs);
            }
        }
    };

    static boolean running = false;

    public static void start() {
        if (running == false) {
            // Removing first makes sure only one copy of loopTask is pending before a new one is
            // posted.
            getHandler().removeCallbacks(loopTask);
            getHandler().post(loopTask);
            running = true;
            fastMode = true;
        }
    }

    public static void stop() {
        if (running == true) {
            getHandler().removeCallbacks(loopTask);
            running = false;
        }
    }

}
