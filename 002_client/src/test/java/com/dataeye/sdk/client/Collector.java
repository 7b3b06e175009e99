/*
 * Test HTTP collector on a free local port. Its constructor registers the sync and heartbeat
 * handlers, starts the server and points DCHttpClient's collector system property at it. The
 * handlers decode posted protobuf bodies into thread-safe lists that the test thread polls with
 * await. Setting status makes sync posts fail.
 */
package com.dataeye.sdk.client;

import com.dataeye.sdk.client.http.DCHttpClient;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCStatus;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCSyncList;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * In-test collector on 127.0.0.1: decodes what DCHttpClient posts and answers with {@link #status}.
 */
class Collector {
    final List<DCSyncList> batches = new CopyOnWriteArrayList<>();
    final List<DCStatus> heartbeats = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    private final HttpServer server;

    Collector() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(DCHttpClient.SYNC_PATH, exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // A sync body is recorded only while answering 200, so batches holds just the posts
            // the client was told succeeded.
            if (status == 200) {
                batches.add(DCSyncList.parseFrom(body));
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.createContext(DCHttpClient.HEARTBEAT_PATH, exchange -> {
            heartbeats.add(DCStatus.parseFrom(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(DCHttpClient.COLLECTOR_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
    }

    void stop() {
        server.stop(0);
    }

    /**
     * Rescans the whole list every 100 ms and returns the first match; throws AssertionError once
     * timeoutMs has passed.
     */
    static <T> T await(List<T> received, Predicate<T> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (T item : received) {
                if (match.test(item)) {
                    return item;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing arrived within " + timeoutMs + " ms");
    }
}
