/*
 * Captures a throwable's printStackTrace output as text once, when constructed, and hands back
 * that stored string.
 */
package com.dataeye.sdk.client.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息: 异常的堆栈文本
 */
final class ThrowableInfo {
    private final String throwableStr;

    ThrowableInfo(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        throwableStr = writer.toString();
    }

    public String getThrowableStr() {
        return throwableStr;
    }
}
