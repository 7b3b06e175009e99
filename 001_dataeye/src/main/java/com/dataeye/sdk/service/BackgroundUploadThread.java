/*
 * Runs one deferred upload attempt on its own thread: after a one-second pause it checks the
 * context, SDK initialization and network, halts the LoopUploader loop, and uploads through
 * SessionManager when SdkConfig reports a duration above 2.
 */
package com.dataeye.sdk.service;

import android.content.Context;

import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.core.util.CommonUtils;

public class BackgroundUploadThread extends Thread {

    private Context context;

    /**
     * Only builds the thread; the caller must call start() for run() to execute.
     */
    public static BackgroundUploadThread create( Context context) {
        return new BackgroundUploadThread(context);
    }

    private BackgroundUploadThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // An InterruptedException from this pause lands in the catch below and is logged,
            // which ends the attempt.
            sleep(1000L);

            // 1.检测context
            if (context == null) {
                DebugLog.error("Invoke BackgroundUploadThread start, but context is null");
                return;
            }

            // 2.检测sdk
            if (!SdkConfig.initialized) {
                DebugLog.error("Invoke BackgroundUploadThread start, need sdk init first");
                return;
            }

            // 3.检测网络,没有网络,直接返回
            if (!SessionManager.isNetworkAvailable(context)) {
                return;
            }

            // 4.停止上传
            LoopUploader.stop();

            // 5.检测并上传日志
            long duration = SdkConfig.getDuration();
            if (duration > 2) {
                SessionManager.upload(context);
            }

        } catch (Exception e) {
            DebugLog.logError("Invoke BackgroundUploadThread.upload() error ,reason:" + e.getMessage(), e);
        }
    }

}
