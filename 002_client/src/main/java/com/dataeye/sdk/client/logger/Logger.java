/*
 * Named loggers that wrap each message, with its level and an optional throwable, in a LogItem and
 * hand it to LoggerFactory.write; getLogger keeps one instance per name in a concurrent map.
 */
package com.dataeye.sdk.client.logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 日志记录器, 由LoggerFactory写入日志文件
 */
public class Logger {

    public enum Level {
        INFO, ERROR
    }

    private static final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<>();

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        // computeIfAbsent makes concurrent first calls for one name share a single instance.
        return loggers.computeIfAbsent(name, Logger::new);
    }

    public void info(String str) {
        LoggerFactory.write(name, new LogItem(Level.INFO, str, null));
    }

    public void error(String str) {
        LoggerFactory.write(name, new LogItem(Level.ERROR, str, null));
    }

    public void error(String str, Throwable throwable) {
        LoggerFactory.write(name, new LogItem(Level.ERROR, str, throwable));
    }
}
