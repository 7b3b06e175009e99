/*
 * Posts serialized bytes to the collector over HTTP: data batches and history go to the sync path,
 * heartbeats to the status path. Both go through send, which builds the URL from the host property
 * on every call, so a change to the property takes effect on the next post.
 */
package com.dataeye.sdk.client.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 向数据收集服务器发送数据. The collector's host[:port] is the system property dataeye.collector.
 */
public class DCHttpClient {

    public static final String COLLECTOR_PROPERTY = "dataeye.collector";
    public static final String DEFAULT_COLLECTOR = "stats.example";
    public static final String SYNC_PATH = "/server/sync";
    public static final String HEARTBEAT_PATH = "/server/status";

    /**
     * Applies both to connecting and to reading the response.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * 发送DCSyncList数据或补发的历史文件
     */
    public static void post(byte[] data) throws UploadException {
        send(SYNC_PATH, data);
    }

    /**
     * 发送DCStatus心跳
     */
    public static void postHeartBeat(byte[] data) throws UploadException {
        send(HEARTBEAT_PATH, data);
    }

    /**
     * Any status other than 200 and any I/O failure become an UploadException whose message names
     * the path, and the connection is released in finally on every outcome.
     */
    private static void send(String path, byte[] data) throws UploadException {
        String host = System.getProperty(COLLECTOR_PROPERTY, DEFAULT_COLLECTOR);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://" + host + path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-protobuf");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            // Reading the response code completes the request; the response body is never read.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UploadException("collector answered HTTP " + code);
            }
        } catch (IOException e) {
            throw new UploadException("post to " + host + path + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
