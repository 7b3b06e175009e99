/*
 * Writes log items to one file per logger name and day under the directory given to init, or to
 * standard output before init, and caps how many .log files that directory keeps across all names.
 * write appends each item in UTF-8 and trims the directory whenever it has just created a file;
 * init also trims at once with the new limit. Both entry points are synchronized on the class,
 * which also guards the shared SimpleDateFormat and the static settings.
 */
package com.dataeye.sdk.client.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * 日志文件管理: 每个logger每天一个日志文件, 最多保留maxLogFiles个, 超出时删除最旧的
 */
public class LoggerFactory {

    private static final String LOG_SUFFIX = ".log";
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    private static String logDir = null;
    private static int maxLogFiles = 15;

    public static synchronized void init(String baseDir, int maxFiles) {
        logDir = baseDir;
        maxLogFiles = maxFiles;
        trim();
    }

    static synchronized void write(String name, LogItem item) {
        // Before init there is no directory, so the line goes to the console.
        if (logDir == null) {
            System.out.print(item);
            return;
        }
        // The day comes from the item's own time, e.g. logger dataeyelog on 2020-01-10 writes
        // dataeyelog.2020-01-10.log.
        File file = new File(logDir, name + "." + DAY.format(new Date(item.getTime())) + LOG_SUFFIX);
        boolean isNew = !file.exists();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(item.toString());
        } catch (IOException e) {
            // A failed write prints the item to standard error instead and is not retried.
            System.err.print(item);
        }
        if (isNew) {
            trim();
        }
    }

    /**
     * 删除最旧的日志文件, 只保留最新的maxLogFiles个
     */
    private static void trim() {
        File[] files = new File(logDir).listFiles((dir, fileName) -> fileName.endsWith(LOG_SUFFIX));
        if (files == null || files.length <= maxLogFiles) {
            return;
        }
        // Oldest modification time first, name breaking ties; the loop deletes the first length
        // minus maxLogFiles, e.g. 20 files with a limit of 15 lose the 5 oldest.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (int i = 0; i < files.length - maxLogFiles; i++) {
            files[i].delete();
        }
    }
}
