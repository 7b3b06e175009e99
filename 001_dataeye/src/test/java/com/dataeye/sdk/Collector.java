/*
 * Runs a local HTTP server that plays the SDK's collector and records what arrives so tests can
 * wait for it. Uploads on one path are decoded into HistoryMessage and kept only when the
 * configured answer is the success body. Requests on the echo path have their query string split
 * into a map. Server threads append to the uploads and echoes lists while tests read them from
 * their own thread, and await polls those lists until a match or ten seconds pass.
 */
package com.dataeye.sdk;

import com.dataeye.message.EventMessage;
import com.dataeye.message.HistoryMessage;
import com.dataeye.serial.ProtoReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * In-test collector on 127.0.0.1, one for the whole run, since HostManager copies
 * SdkBootstrap.serverHost once. It decodes each payload with the SDK's own ProtoReader.
 */
public class Collector {
    /**
     * One decoded upload plus the X-Tracking header it carried, null when the header is absent.
     */
    public static class Upload {
        public final HistoryMessage payload = new HistoryMessage();
        public String tracking;

        /**
         * Returns the first event with that id, or null when none matches.
         */
        public EventMessage event(String eventId) {
            for (EventMessage event : payload.events) {
                if (event.eventId.equals(eventId)) {
                    return event;
                }
            }
            return null;
        }
    }

    private static Collector instance;

    /**
     * Copy-on-write lists let server threads append while a test thread iterates without locking.
     */
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> echoes = new CopyOnWriteArrayList<>();
    /**
     * The body every upload receives; volatile so a change made by the test thread is seen by the
     * server thread handling the next request.
     */
    public volatile String answer = "{\"code\":0}";

    public static synchronized Collector get() throws IOException {
        if (instance == null) {
            instance = new Collector();
        }
        return instance;
    }

    private Collector() throws IOException {
        // Port 0 lets the system pick a free port; the chosen one is written to serverHost below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/async/dc/app20", exchange -> {
            Upload upload = new Upload();
            upload.payload.readFrom(new ProtoReader(exchange.getRequestBody().readAllBytes()));
            upload.tracking = exchange.getRequestHeaders().getFirst("X-Tracking");
            String body = answer;
            // Any other answer is still sent to the SDK but the upload is not recorded, so a
            // refused batch shows up only when it is sent again.
            if (body.equals("{\"code\":0}")) {
                uploads.add(upload);
            }
            reply(exchange, body);
        });
        server.createContext("/echo", exchange -> {
            Map<String, String> query = new HashMap<>();
            // Each pair is split on its first '=' only, so values may contain '='; a key without
            // '=' maps to the empty string. Example: a=1&b becomes {a: 1, b: ""}.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            echoes.add(query);
            reply(exchange, "{\"statusCode\":200}");
        });
        server.start();
        // Set before the SDK reads the host, which is why AppTestBase fetches the collector before
        // anything else.
        SdkBootstrap.serverHost = "127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Polls every 50 ms for up to 10 s and returns the first match in list order, so awaitEvent
     * yields the oldest matching upload.
     */
    public static <T> T await(List<T> received, Predicate<T> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (T item : received) {
                if (match.test(item)) {
                    return item;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing arrived within 10 s");
    }

    public Upload awaitEvent(String appId, String eventId) throws InterruptedException {
        // Matches only uploads for this app that contain the event, so tests sharing the collector
        // do not see each other's data.
        return await(uploads, u -> u.payload.appId.equals(appId) && u.event(eventId) != null);
    }
}
