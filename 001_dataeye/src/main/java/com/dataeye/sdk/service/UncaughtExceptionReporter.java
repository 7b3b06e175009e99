/*
 * Installs a process-wide handler for uncaught exceptions. It records the crash as a
 * _DESelf_ErrorReport event, triggers an upload, waits three seconds and then passes the crash on
 * to the handler that was installed before.
 */
package com.dataeye.sdk.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dataeye.sdk.core.util.CommonUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Field initializers run before the constructor body, so this captures the previous default
     * handler before the constructor replaces it.
     */
    final private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private static UncaughtExceptionReporter instance;
    private Thread crashThread;
    private Throwable crash;
    private static Context context;

    public static void init(Context context) {
        UncaughtExceptionReporter.context = context;
        // The context is updated on every call, but the handler is installed only once and only
        // from an Activity.
        if (instance == null && UncaughtExceptionReporter.context instanceof Activity) {
           instance = new UncaughtExceptionReporter(((Activity) UncaughtExceptionReporter.context).getApplication());
        }
    }

    public UncaughtExceptionReporter(Application mContext) {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        this.crashThread = thread;
        this.crash = ex;
        try {
            if ("APP".equals("APP")) {  //开关, 打开,默认上传捕获的增量异常
                reportCrash(ex);//先上传增量错误
                SessionManager.upload(context);
                // The pause gives the upload time to run before the previous handler is called,
                // which may end the process.
                Thread.sleep(3000L);
            }
        } catch (Throwable e) {
            DebugLog.logError("Invoke UnCaughtException error，reason:" + e.getMessage(), e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(crashThread, crash);
        }
    }

    private static void reportCrash(Throwable throwable) {
        String eventId = "_DESelf_ErrorReport";
        Map eventArguments = new HashMap();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        StringBuffer buffer = sw.getBuffer();
        int indexOfLn = buffer.toString().indexOf("\n");
        long errorTime = CommonUtils.getCurrentTime();
        eventArguments.put("errorTime", errorTime + "");
        // The title is the first line of the stack trace, e.g. the exception class and message; if
        // the trace has no line break, getMessage() is used instead.
        if (indexOfLn > 0) {
            eventArguments.put("title", CommonUtils.encodeString(buffer.toString().substring(0, indexOfLn)));
        } else {
            eventArguments.put("title", CommonUtils.encodeString(throwable.getMessage()));
        }
        eventArguments.put("content", CommonUtils.encodeString(buffer.toString()));
        EventTracker.onEventWithParams(eventId, eventArguments);
        DebugLog.error("Invoke ErrorHandler.fetchErrorReport success!");
    }
}
