package com.dataeye.sdk.client.logger;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * 时间工具: 时间与可作文件名的时间文本互转
 */
public class Util {

    /**
     * No colons or spaces, so the text is a valid file name on Linux and Windows.
     */
    private static final DateTimeFormatter DATE_ALL_INFO = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");

    /**
     * The time is formatted in the system default zone. For example, 2020-01-10 08:05:03.007 gives
     * "2020-01-10_08-05-03-007".
     */
    public static String getDateAllInfo(long millis) {
        return DATE_ALL_INFO.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    /**
     * @return the millis that a getDateAllInfo text stands for, or 0 for any other name
     */
    public static long getFullDateInteval(String name) {
        try {
            // Parsing uses the same default zone, so a name maps back to its millis only while the
            // zone is unchanged.
            return LocalDateTime.parse(name, DATE_ALL_INFO).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return 0L;
        }
    }
}
