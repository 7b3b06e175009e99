/*
 * Routes SDK diagnostics to logcat, to an appended text file and to the event pipeline. Warnings
 * always reach logcat, errors only when verbose is set, and both are also written to the file when
 * file logging is on. initFileLogFlag sets that flag from whether a tag file exists, so it must
 * run before any file output happens. logDebugEvent instead records the call as an internal event
 * through EventTracker.
 */
package com.dataeye.sdk.service;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.dataeye.sdk.core.util.FileUtils;

public class DebugLog {

    public static boolean verbose = false;
    private static boolean fileLogEnabled = false;
    public static boolean eventDebugEnabled = true;

    public static void logWarning(String tag, String warning, Throwable t) {
        // Unlike logError, this goes to logcat whatever verbose is; the tag argument is used only
        // for the file line.
        Log.w("DCLOG", warning, t);

        if (fileLogEnabled)
            writeToFile(tag, warning, t);
    }

    /**
     * 告警日志输出
     *
     * @param warning 告警日志内容
     */
    public static void warn(String warning) {
        logWarning("DCLOG", warning, null);
    }

    /**
     * 告警日志输出
     *
     * @param warning 告警日志内容
     */
    public static void warnWithError(String warning, Throwable t) {
        logWarning("DCLOG", warning, t);
    }

    public static void logError(String error, Throwable t) {
        // The thread name and id are attached to both the logcat line and the file entry.
        String threadInfo = currentThreadInfo();
        // 控制台输出
        if (verbose) {
            Log.e("DESELF", threadInfo + " : " + error, t);
        }
        if (fileLogEnabled) {
            // 文件输出
            writeToFile("DESELF", error + "\n" + threadInfo, t);
        }
    }

    /**
     * 错误日志输出
     *
     * @param error 错误描述信息
     */
    public static void error(String error) {
        logError(error, null);

    }

    public static void logDebugEvent(String clz, String method, String logName, Object... args) {
        // When eventDebugEnabled is false nothing is recorded; otherwise each key put below
        // becomes a parameter of the _DESelf_Debug event.
        if (!eventDebugEnabled)
            return;
        Map params = new HashMap();
        params.put("clz", clz);
        params.put("method", method);
        params.put("logName", logName);
        params.put("args", joinArgs(",", args));
        EventTracker.onEventWithParams("_DESelf_Debug", params);
    }

    /**
     * The first argument is always appended, even when null (as "null"); later nulls are dropped
     * along with their separator, e.g. ("a", null, 3) gives "a,3".
     */
    private static String joinArgs(String seperator, Object... args) {
        if (args == null) {
            return "";
        }
        if (args.length == 0)
            return "";

        StringBuilder builder = new StringBuilder();

        builder.append(args[0]);
        for (int i = 1; i < args.length; i++) {
            if (args[i] != null) {
                builder.append(seperator);
                builder.append(args[i].toString());
            }
        }
        return builder.toString();
    }


    public static void initFileLogFlag() {
        String logDir = FileUtils.getLogDir();
        if (TextUtils.isEmpty(logDir)) {
            fileLogEnabled = false;
            return;
        }

        String tagFilePath = logDir + File.separator + "AbcDEfghijklmnopqrsTuvwxYz.tag";
        File tagFile = new File(tagFilePath);
        // File logging also forces verbose on, so errors reach logcat too; nothing here switches
        // verbose back off.
        if (tagFile.exists() == true) {
            fileLogEnabled = true;
            verbose = verbose || fileLogEnabled;
        } else {
            fileLogEnabled = false;
        }

    }

    private static void writeToFile(String clazz, String message, Throwable t) {
        String logDir = FileUtils.getLogDir();
        if (TextUtils.isEmpty(logDir))
            return;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm:ss:SSS", Locale.CHINA);
        String datetimeStr = format.format(new Date());

        FileWriter w = null;

        // 记录消息和异常
        StringBuffer content = new StringBuffer();
        // Each entry is one line of timestamp, tag and message separated by four spaces, followed
        // by the stack trace when one is given.
        content.append(datetimeStr).append("    ").append(clazz).append("    ").append(message).append("\n");
        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            content.append("StackTrace:").append(sw.getBuffer()).append("\n");
        }

        try {
            // Appends to the same path whose existence turns file logging on; failures to open or
            // write are ignored.
            String logFile = logDir + File.separator + "AbcDEfghijklmnopqrsTuvwxYz.tag";
            w = new FileWriter(logFile, true);
            w.write(content.toString());

            w.close();
        } catch (Exception e) {

        } finally {
            try {
                w.close();
            } catch (Exception e) {

            }
        }

    }

    public static String currentThreadInfo() {
        Thread thread = Thread.currentThread();
        // The value labelled pid holds the thread id, not a process id.
        long tid = thread.getId();
        String pname = thread.getName();
        return "pname:" + pname + " ; pid:" + tid;
    }
}
