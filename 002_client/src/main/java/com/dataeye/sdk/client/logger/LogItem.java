/*
 * Captures one log entry, holding its time, level, message and optional throwable details, and
 * renders it as a tab-separated line of formatted time, level name and message. The two render
 * methods differ only in whether a newline follows the message before any throwable text.
 */
package com.dataeye.sdk.client.logger;

/**
 * 日志项
 */
final class LogItem {
    private long time;
    private Logger.Level level;
    private String str;
    private ThrowableInfo throwInfo = null;

    public LogItem(Logger.Level level, String str, Throwable throwable) {
        // The time is read here, so it marks when the entry was created, not when it is written
        // out.
        time = System.currentTimeMillis();
        this.level = level;
        this.str = str;
        // A null throwable leaves throwInfo null, and both render methods then skip the throwable
        // text.
        if (throwable != null) {
            throwInfo = new ThrowableInfo(throwable);
        }
    }

    public long getTime() {
        return this.time;
    }

    public String getStr() {
        return this.str;
    }

    public ThrowableInfo getThrowInfo() {
        return throwInfo;
    }

    String toStringNoEndReturn() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(Util.getDateAllInfo(this.time)).append("\t");
        strBuf.append(level.name()).append("\t");
        strBuf.append(str);
        if (throwInfo != null) {
            strBuf.append(throwInfo.getThrowableStr());
        }
        return strBuf.toString();
    }

    @Override
    public String toString() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(Util.getDateAllInfo(this.time)).append("\t");
        strBuf.append(level.name()).append("\t");
        strBuf.append(str).append("\n");
        if (throwInfo != null) {
            strBuf.append(throwInfo.getThrowableStr());
        }
        return strBuf.toString();
    }
}
