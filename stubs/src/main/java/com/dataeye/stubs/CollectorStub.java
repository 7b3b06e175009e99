/*
 * Stand-in for the DataEye collection server, which cannot be had here. A small HTTP server on
 * 127.0.0.1 (port: system property stub.port, 8080 by default) that decodes what the two SDKs
 * post with the project's own classes, prints one line a record, and answers as the SDKs expect.
 */
package com.dataeye.stubs;

import com.dataeye.message.EventMessage;
import com.dataeye.message.HistoryMessage;
import com.dataeye.sdk.client.http.DCHttpClient;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCEvent;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCOSS;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCOnline;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCPair;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCPay;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCStatus;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCSync;
import com.dataeye.sdk.proto.DCServerSync.DCMessage.DCSyncList;
import com.dataeye.serial.ProtoReader;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

public class CollectorStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("stub.port", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/async/dc/app20", CollectorStub::app20);
        server.createContext("/echo", CollectorStub::echo);
        server.createContext(DCHttpClient.SYNC_PATH, CollectorStub::serverSync);
        server.createContext(DCHttpClient.HEARTBEAT_PATH, CollectorStub::serverStatus);
        server.start();
        System.out.println("collector stand-in listening on 127.0.0.1:" + port);
    }

    /** 001's SessionManager: one HistoryMessage of events. */
    private static void app20(HttpExchange exchange) throws IOException {
        HistoryMessage payload = new HistoryMessage();
        try {
            payload.readFrom(new ProtoReader(exchange.getRequestBody().readAllBytes()));
        } catch (RuntimeException e) {
            System.out.println("app20 undecodable body: " + e);
            reply(exchange, 200, "{\"code\":1}");
            return;
        }
        System.out.println("app20 appId=" + payload.appId + " channel=" + payload.channel + " appVersion="
                + payload.appVersion + " uid=" + payload.uid);
        if (payload.events != null) {
            for (EventMessage event : payload.events) {
                System.out.println("  event " + event.eventId + " " + event.params);
            }
        }
        reply(exchange, 200, "{\"code\":0}");
    }

    /** 001's AppInfo.reportInstall: the install's fields in the query. */
    private static void echo(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("echo " + URLDecoder.decode(query == null ? "" : query, "UTF-8").replace('&', ' '));
        reply(exchange, 200, "{\"statusCode\":200}");
    }

    /** 002's CachePool: a DCSyncList, or a saved history file. */
    private static void serverSync(HttpExchange exchange) throws IOException {
        DCSyncList list;
        try {
            list = DCSyncList.parseFrom(exchange.getRequestBody().readAllBytes());
        } catch (InvalidProtocolBufferException e) {
            System.out.println("sync undecodable body: " + e.getMessage());
            reply(exchange, 400, "");
            return;
        }
        System.out.println("sync appid=" + list.getAppid() + " serverName=" + list.getServerName() + " serverIp="
                + list.getServerIp() + " sdkVersion=" + list.getSdkVersion());
        for (DCSync sync : list.getDCSyncListList()) {
            String who = "  user=" + sync.getUserInfo().getAccountId() + "|" + sync.getUserInfo().getPlatform()
                    + (sync.hasDCRoleInfo() ? " role=" + sync.getDCRoleInfo().getRoleId() + "/"
                            + sync.getDCRoleInfo().getRoleName() + "/" + sync.getDCRoleInfo().getRoleLevel() : "");
            if (sync.hasDCReg()) {
                System.out.println(who + " reg actTime=" + sync.getDCReg().getActTime() + " regTime="
                        + sync.getDCReg().getRegTime());
            }
            for (DCOnline online : sync.getDCOnlineList()) {
                System.out.println(who + " online loginTime=" + online.getLoginTime() + " onlineTime="
                        + online.getOnlineTime());
            }
            for (DCPay pay : sync.getDCPayList()) {
                System.out.println(who + " pay " + pay.getCurrencyAmount() + " " + pay.getCurrencyType() + " payType="
                        + pay.getPayType() + " orderId=" + pay.getOrderId());
            }
            for (DCEvent event : sync.getDCEventList()) {
                System.out.println(who + " event " + event.getEventId() + " duration=" + event.getDuration() + " "
                        + pairs(event.getDcPairListList()));
            }
        }
        for (DCOSS oss : list.getDCOSSList()) {
            System.out.println("  oss succ=" + oss.getSucc() + " fail=" + oss.getFail() + " itemCnt=" + oss.getItemCnt()
                    + " totalBytes=" + oss.getTotalBytes() + " cost=" + oss.getCost() + " exception=" + oss.getException());
        }
        reply(exchange, 200, "");
    }

    /** 002's heartbeat thread: a DCStatus. */
    private static void serverStatus(HttpExchange exchange) throws IOException {
        DCStatus status;
        try {
            status = DCStatus.parseFrom(exchange.getRequestBody().readAllBytes());
        } catch (InvalidProtocolBufferException e) {
            System.out.println("status undecodable body: " + e.getMessage());
            reply(exchange, 400, "");
            return;
        }
        System.out.println("status appid=" + status.getAppid() + " serverName=" + status.getServerName() + " serverIp="
                + status.getServerIp() + " os=" + status.getOsVersion() + " sdkVersion=" + status.getSdkVersion());
        reply(exchange, 200, "");
    }

    private static String pairs(List<DCPair> pairs) {
        return pairs.stream().map(p -> p.getKey() + "=" + p.getValue()).collect(Collectors.joining(", ", "{", "}"));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
