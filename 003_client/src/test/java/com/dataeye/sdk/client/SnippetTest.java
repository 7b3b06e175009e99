/*
 * Runs Snippet.main against a local HTTP server that answers only heartbeats, after pointing
 * DCHttpClient's collector property at its port. It checks that a heartbeat arrives within 10
 * seconds carrying the appid YOUR_APP_ID and a non-empty server name. The finally block stops all
 * agents and the server even when an assertion fails.
 */
package com.dataeye.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dataeye.sdk.client.http.DCHttpClient;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCStatus;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SnippetTest {

    @Test
    public void snippetStartsAnAgentThatReportsToTheCollectorSetting() throws Exception {
        BlockingQueue<DCStatus> heartbeats = new ArrayBlockingQueue<>(10);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(DCHttpClient.HEARTBEAT_PATH, exchange -> {
            // offer drops a heartbeat instead of blocking the handler once 10 are waiting.
            heartbeats.offer(DCStatus.parseFrom(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(DCHttpClient.COLLECTOR_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
        try {
            Snippet.main(new String[0]);
            // poll gives null if nothing arrives within 10 s, and the next line then throws.
            DCStatus status = heartbeats.poll(10, TimeUnit.SECONDS);
            assertEquals("YOUR_APP_ID", status.getAppid());
            assertTrue(status.getServerName().length() > 0);
        } finally {
            DCAgent.stopAll();
            server.stop(0);
        }
    }
}
