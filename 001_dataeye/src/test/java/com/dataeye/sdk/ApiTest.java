/*
 * Drives the public SDK calls against the collector from AppTestBase and checks what arrives. Each
 * test starts the app with initApp and makes its calls. It then forces an upload and waits until
 * the collector holds an upload for this app that contains a given event id. The last test swaps
 * the default uncaught-exception handler to check that the crash report reaches the collector
 * before the earlier handler runs.
 */
package com.dataeye.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dataeye.codec.Base64Codec;
import com.dataeye.message.EventMessage;
import com.dataeye.message.MessageBase;
import com.dataeye.sdk.api.app.DCAgent;
import com.dataeye.sdk.api.app.DCError;
import com.dataeye.sdk.api.app.DCEvent;
import com.dataeye.sdk.api.app.DCEventJsInterface;
import com.dataeye.sdk.api.app.channel.DCPage;
import com.dataeye.sdk.api.app.channel.DCResource;
import com.dataeye.sdk.api.app.channel.DCResourceJsInterface;
import com.dataeye.sdk.api.app.channel.DCResourceLocation;
import com.dataeye.sdk.api.app.channel.DCResourceLocationJsInterface;
import com.dataeye.sdk.api.app.channel.DCResourcePair;
import com.dataeye.serial.ProtoReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;

public class ApiTest extends AppTestBase {

    /**
     * Forces an upload and waits for the one that contains eventId. The filter keeps only channel,
     * user-defined and test-named events, so counts cover just what the test sent; each test waits
     * on its last call's id and counts the events before it.
     */
    private List<EventMessage> uploaded(String eventId) throws Exception {
        DCAgent.uploadNow();
        return collector.awaitEvent(appId, eventId).payload.events.stream()
                .filter(e -> e.eventId.startsWith("_DESelf_Channel") || e.eventId.startsWith("_DESelf_UserDefined")
                        || e.eventId.startsWith("js") || e.eventId.startsWith("tap"))
                .collect(Collectors.toList());
    }

    @Test
    public void reportErrorSendsTitleAndContent() throws Exception {
        initApp();
        // The report with an empty title is not sent, which is why two reports are expected.
        DCError.reportError("", "dropped");
        DCError.reportError("Save failed", "disk full");
        DCError.reportError("Load failed", new IllegalStateException("bad file"));
        List<EventMessage> errors = uploaded("_DESelf_UserDefined_ErrorReport");
        assertEquals(2, errors.size());
        // The content arrives URL-encoded, so the lookup matches "disk+full".
        Map<String, String> first = errors.stream().filter(e -> e.params.get("content").equals("disk+full")).findFirst().get().params;
        assertEquals("Save+failed", first.get("title"));
        // errorTime is in seconds, so a current value is a ten-digit number above 1700000000.
        assertTrue(Integer.parseInt(first.get("errorTime")) > 1700000000);
        // For the exception overload the title is matched as given, and the content only needs to
        // contain the encoded message.
        Map<String, String> second = errors.stream().filter(e -> "Load failed".equals(e.params.get("title"))).findFirst().get().params;
        assertTrue(second.get("content").contains("bad+file"));
    }

    @Test
    public void onEventSendsParamsCountAndDurationAndDropsAnEmptyId() throws Exception {
        initApp();
        // The empty id is dropped, which leaves four events.
        DCEvent.onEvent("");
        DCEvent.onEvent("tap");
        DCEvent.onEvent("tap_map", new HashMap<>(Collections.singletonMap("button", "ok")));
        DCEvent.onEventCount("tap_count", 3);
        DCEvent.onEventDuration("tap_duration", 1500L);
        List<EventMessage> events = uploaded("tap_duration");
        assertEquals(4, events.size());
        Map<String, EventMessage> byId = events.stream().collect(Collectors.toMap(e -> e.eventId, e -> e));
        assertTrue(byId.get("tap").params.isEmpty());
        assertEquals("ok", byId.get("tap_map").params.get("button"));
        // Counts and durations travel as text params under _DES_Count and _DES_Duration.
        assertEquals("3", byId.get("tap_count").params.get("_DES_Count"));
        assertEquals("1500", byId.get("tap_duration").params.get("_DES_Duration"));
    }

    @Test
    public void aPageIsSentAtExitWithItsEntry() throws Exception {
        initApp();
        DCPage.onEntry("Shop");
        // Exiting a page that was never entered sends nothing.
        DCPage.onExit("Home");
        DCAgent.uploadNow();
        drainQueue();
        // Sleeping over a second puts the exit in a later whole second than the entry, which the
        // sendTime check below needs.
        Thread.sleep(1100);
        DCPage.onExit("Shop");
        List<EventMessage> pages = uploaded("_DESelf_Channel_PageNavigation");
        assertEquals(1, pages.size());
        EventMessage page = pages.get(0);
        assertEquals("Shop", page.params.get("pageName"));
        // The page event's startTime equals its resumeTime param; both are in seconds.
        assertEquals(page.params.get("resumeTime"), page.startTime + "");
        assertTrue(page.sendTime > page.startTime);
    }

    @Test
    public void resourceEventsCarryTheirIdsAndCheckThem() throws Exception {
        initApp();
        // Calls with an empty resource id, location or keyword are dropped. That leaves four
        // events: two downloads, one search and the success.
        DCResource.onDownloadFromResourceLocation("", "rl-0");
        DCResource.onDownloadFromResourceLocation("res-1", "rl-1");
        DCResource.onSearch("");
        DCResource.onSearch("swords");
        DCResource.onDownloadFromSearch("res-2", "");
        DCResource.onDownloadFromSearch("res-2", "swords");
        DCResource.onDownloadSuccess("res-2");
        List<EventMessage> events = uploaded("_DESelf_Channel_Download_Result");
        assertEquals(4, events.size());
        // TreeMap sorts each event's params, so their text form is stable for the comparison.
        assertEquals("[{keyword=swords, resId=res-2}, {resId=res-1, rlId=rl-1}]", events.stream()
                .filter(e -> e.eventId.equals("_DESelf_Channel_Res_Download"))
                .map(e -> new java.util.TreeMap<>(e.params).toString()).sorted().collect(Collectors.toList()).toString());
        assertEquals("swords", events.stream().filter(e -> e.eventId.equals("_DESelf_Channel_Res_Search"))
                .findFirst().get().params.get("keyword"));
    }

    @Test
    public void resourceLocationsSendTheirPairs() throws Exception {
        initApp();
        // A pair without a location id is not built, and build gives null.
        assertNull(DCResourcePair.newBuilder().setResourceId("res-0").build());
        DCResourcePair banner = DCResourcePair.newBuilder().setResourceLocationId("banner").setResourceId("res-1").build();
        DCResourcePair shelf = DCResourcePair.newBuilder().setResourceLocationId("shelf").setResourceId("res-2").build();
        DCResourceLocation.onShow(banner);
        // onBatchShow sends one RL_Show event whose resPairs holds both pairs, while onShow sends
        // one event with a single pair.
        DCResourceLocation.onBatchShow(new ArrayList<>(Arrays.asList(banner, shelf)));
        DCResourceLocation.onClick(shelf);
        List<EventMessage> events = uploaded("_DESelf_Channel_RL_Click");
        Map<String, String> click = events.stream().filter(e -> e.eventId.equals("_DESelf_Channel_RL_Click")).findFirst().get().params;
        assertEquals("shelf", click.get("rlId"));
        assertEquals("res-2", click.get("resId"));
        List<String> shown = events.stream().filter(e -> e.eventId.equals("_DESelf_Channel_RL_Show"))
                .map(e -> e.params.get("resPairs")).sorted(java.util.Comparator.comparing(String::length)).collect(Collectors.toList());
        assertEquals(2, shown.size());
        JSONArray batch = new JSONArray(shown.get(1));
        MessageBase pair = new MessageBase();
        // Each resPairs entry is the Base64 text of a MessageBase, so decoding entry 1 gives back
        // the shelf pair.
        pair.readFrom(new ProtoReader(Base64Codec.decode(batch.getString(1))));
        assertEquals("shelf", pair.rlId);
        assertEquals("res-2", pair.resId);
        assertEquals(1, new JSONArray(shown.get(0)).length());
    }

    @Test
    public void pageScriptsReachTheSameEvents() throws Exception {
        initApp();
        DCEventJsInterface events = new DCEventJsInterface(app);
        events.onEvent("js_open");
        events.onEventWithMap("js_map", "{\"level\":3}");
        // Malformed JSON drops the event, so js_bad never arrives.
        events.onEventWithMap("js_bad", "{not json");
        events.onEventCount("js_count", 2L);
        new DCResourceJsInterface(app).onSearch("shields");
        DCResourceLocationJsInterface locations = new DCResourceLocationJsInterface(app);
        // The JSON object maps each location id to a resource id, so one entry gives one pair.
        locations.onBatchShow("{\"top\":\"res-7\"}");
        locations.onClick("top", "res-7");
        List<EventMessage> sent = uploaded("_DESelf_Channel_RL_Click");
        // The merge function keeps the first event when an id repeats.
        Map<String, EventMessage> byId = sent.stream().collect(Collectors.toMap(e -> e.eventId, e -> e, (a, b) -> a));
        assertNotNull(byId.get("js_open"));
        assertEquals("3", byId.get("js_map").params.get("level"));
        assertNull(byId.get("js_bad"));
        assertEquals("2", byId.get("js_count").params.get("_DES_Count"));
        assertEquals("shields", byId.get("_DESelf_Channel_Res_Search").params.get("keyword"));
        assertEquals(1, new JSONArray(byId.get("_DESelf_Channel_RL_Show").params.get("resPairs")).length());
        assertEquals("res-7", byId.get("_DESelf_Channel_RL_Click").params.get("resId"));
    }

    @Test
    public void anUncaughtExceptionIsPostedBeforeThePreviousHandlerRuns() throws Exception {
        // Clears the reporter's singleton through reflection, so the next init builds a new one
        // after the handler below is installed.
        Field reporter = Class.forName("com.dataeye.sdk.service.UncaughtExceptionReporter").getDeclaredField("instance");
        reporter.setAccessible(true);
        reporter.set(null, null);
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        CountDownLatch previousRan = new CountDownLatch(1);
        boolean[] postedBefore = new boolean[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Runs as the previous handler and records whether the collector already holds the
            // crash report at that moment.
            postedBefore[0] = collector.uploads.stream().anyMatch(u -> u.payload.appId.equals(appId)
                    && u.event("_DESelf_ErrorReport") != null);
            previousRan.countDown();
        });
        try {
            initApp();
            // This thread has no handler of its own, so its exception goes to the default handler.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash in the app");
            });
            crashing.start();
            assertTrue(previousRan.await(15, TimeUnit.SECONDS));
            assertTrue(postedBefore[0]);
            Map<String, String> crash = collector.awaitEvent(appId, "_DESelf_ErrorReport").event("_DESelf_ErrorReport").params;
            assertTrue(crash.get("title").contains("crash+in+the+app"));
        } finally {
            // Restores the default handler so that later tests do not run with this one.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
