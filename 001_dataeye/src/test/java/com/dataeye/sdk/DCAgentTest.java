/*
 * Drives the public DCAgent and DCEvent API end to end against the Collector and checks what the
 * SDK sends. Each test starts from AppTestBase's fresh process and initializes through initApp. It
 * then triggers uploads with uploadNow or the simulated clock and waits on the collector for the
 * upload containing a given event id. The tests cover init reports, privacy mode, relaunch with a
 * new version, rejected init arguments, sessions and page tracking, settings, one-time delivery
 * and retry of failed uploads.
 */
package com.dataeye.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.dataeye.message.EventMessage;
import com.dataeye.sdk.api.app.DCAgent;
import com.dataeye.sdk.api.app.DCEvent;
import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.service.SessionManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowSystemClock;

public class DCAgentTest extends AppTestBase {

    @Test
    public void initReportsTheSdkTheDeviceAndTheInstall() throws Exception {
        // Fine location plus a registered LTE cell feed the cell info event; mcc 460 and ci 1234
        // come back as its mcc and cid params.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        CellInfoLte cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01").setTac(7).setCi(1234).build())
                .build();
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(cell));
        initApp();
        assertTrue(SdkConfig.initialized);
        String uid = DCAgent.getUID();
        assertEquals(32, uid.length());
        // The install echo arrives as a query string carrying the app id and uid; wait for the one
        // from this test.
        Map<String, String> echo = Collector.await(collector.echoes, e -> appId.equals(e.get("appId")));
        assertEquals(uid, echo.get("uid"));

        DCAgent.uploadNow();
        Collector.Upload upload = collector.awaitEvent(appId, "_DESelf_Device_Active");
        assertNotNull(upload.event("_DESelf_Sdk_Init"));
        assertEquals(uid, upload.event("_DESelf_Device_Active").params.get("uid"));
        assertNotNull(upload.event("_DESelf_Debug"));
        // The cell info event is awaited in any upload from here on, not only in the first batch.
        DCAgent.uploadNow();
        Map<String, String> cellInfo = collector.awaitEvent(appId, "_DESelf_Cell_Info").event("_DESelf_Cell_Info").params;
        assertEquals("460", cellInfo.get("mcc"));
        assertEquals("1234", cellInfo.get("cid"));
        assertEquals("store-1", upload.payload.channel);
        assertEquals(uid, upload.payload.uid);
    }

    @Test
    public void privacyModeKeepsTheMacAndImeiOutOfTheInstallEchoAndTheActivation() throws Exception {
        // Set before init so it governs both the echo and the activation; an IMEI is supplied so
        // its absence below comes from privacy mode, not from a missing value.
        SdkConfig.privacyMode = true;
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("355000000000001");
        initApp();
        Map<String, String> echo = Collector.await(collector.echoes, e -> appId.equals(e.get("appId")));
        assertEquals("", echo.get("mac"));
        assertEquals("", echo.get("imei"));
        DCAgent.uploadNow();
        Map<String, String> active = collector.awaitEvent(appId, "_DESelf_Device_Active").event("_DESelf_Device_Active").params;
        assertEquals("", active.get("mac"));
        // Under privacy mode the mac is sent empty, while the imei1 key is left out entirely.
        assertNull(active.get("imei1"));
    }

    @Test
    public void aLaterRunKeepsTheUidAndReportsANewVersionCodeOnce() throws Exception {
        initApp();
        String uid = DCAgent.getUID();
        // restartProcess keeps stored data, so the second init finds the uid and the version code
        // 1 saved by the first run.
        restartProcess();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        initApp();
        assertEquals(uid, DCAgent.getUID());
        DCAgent.uploadNow();
        Collector.Upload upload = collector.awaitEvent(appId, "_DESelf_App_Update");
        Map<String, String> update = upload.event("_DESelf_App_Update").params;
        assertEquals("1", update.get("oldVersionCode"));
        assertEquals("2", update.get("newVersionCode"));
        assertEquals(uid, update.get("uid"));
        // the first run's events ride along, with its one activation
        assertEquals(1, upload.payload.events.stream().filter(e -> e.eventId.equals("_DESelf_Device_Active")).count());
    }

    @Test
    public void harmlessMistakesLeaveTheSdkUninitialized() throws Exception {
        // Before init getUID returns an empty string, and uploadNow completes without failing the
        // test.
        assertEquals("", DCAgent.getUID());
        DCAgent.uploadNow();
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        // These three calls each carry one bad input: an empty app id, a null channel, then
        // READ_PHONE_STATE denied; each leaves the SDK uninitialized.
        DCAgent.initWithAppIdAndChannelId(activity, "", "store-1");
        assertFalse(SdkConfig.initialized);
        DCAgent.initWithAppIdAndChannelId(activity, appId, null);
        assertFalse(SdkConfig.initialized);
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        DCAgent.initWithAppIdAndChannelId(activity, appId, "store-1");
        assertFalse(SdkConfig.initialized);
        assertEquals("", DCAgent.getUID());
    }

    @Test
    public void resumeAndPauseKeepTheSessionUploadAndTrackThePage() throws Exception {
        // Switched on before init, so pause reports a page navigation event.
        DCAgent.openPageTrack(true);
        Activity activity = initApp();
        DCAgent.resume(activity);
        long session = SdkConfig.sessionStartTime;
        // the loop uploader's first upload comes once the SDK has run 10 s
        ShadowSystemClock.advanceBy(Duration.ofSeconds(12));
        Collector.Upload looped = collector.awaitEvent(appId, "_DESelf_Sdk_Init");
        EventMessage online = looped.event("_DESelf_Online");
        // trackTime is resumeTime in whole seconds, e.g. 1700000012345 ms gives 1700000012.
        assertEquals(SdkConfig.resumeTime / 1000 + "", online.params.get("trackTime"));
        assertNotNull(online.params.get("onlineTime"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        DCAgent.pause(activity);
        Collector.Upload paused = collector.awaitEvent(appId, "_DESelf_Channel_PageNavigation");
        Map<String, String> page = paused.event("_DESelf_Channel_PageNavigation").params;
        assertEquals("Activity", page.get("pageName"));
        // loginTime must equal the session length in seconds as the SDK computes it at pause.
        assertEquals(SdkConfig.getSessionSeconds() + "", page.get("loginTime"));
        assertNotNull(page.get("resumeTime"));
        assertNotNull(paused.event("_DESelf_Online"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        DCAgent.resume(activity);
        // Resumed 5 s after the pause, the session continues with the same start time.
        assertEquals(session, SdkConfig.sessionStartTime);
        DCAgent.pause(activity);
        Thread.sleep(5);
        // A 31 s gap after the pause ends the session, so the next resume starts a new one with a
        // different start time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        DCAgent.resume(activity);
        assertNotEquals(session, SdkConfig.sessionStartTime);
        DCAgent.pause(activity);
    }

    @Test
    public void settingsReachThePayload() throws Exception {
        DCAgent.openAdTracking();
        // 29 and 43201 fall outside the accepted range and are ignored, leaving 60000 ms; 120 is
        // taken as seconds, giving 120000 ms.
        DCAgent.setUploadInterval(29);
        DCAgent.setUploadInterval(43201);
        assertEquals(60000L, SdkConfig.uploadIntervalMs);
        DCAgent.setUploadInterval(120);
        initApp();
        DCAgent.setVersion(app, "2.5");
        // After init the interval no longer changes: 300 is ignored and 120000 stays.
        DCAgent.setUploadInterval(300);
        assertEquals(120000L, SdkConfig.uploadIntervalMs);
        DCAgent.uploadNow();
        Collector.Upload upload = collector.awaitEvent(appId, "_DESelf_Sdk_Init");
        // openAdTracking shows up as the X-Tracking header value "on".
        assertEquals("on", upload.tracking);
        assertEquals("2.5", upload.payload.appVersion);
        assertEquals("120000", upload.payload.extras.get("uploadInterval"));
    }

    @Test
    public void uploadNowPostsEverythingStoredOnceWithTheDeviceAndTheInvokeLog() throws Exception {
        initApp();
        DCEvent.onEvent("level_start");
        DCAgent.uploadNow();
        Collector.Upload upload = collector.awaitEvent(appId, "level_start");
        assertEquals("APP100270", upload.payload.sdkVersion);
        assertEquals("1.0", upload.payload.appVersion);
        assertEquals(app.getPackageName(), upload.payload.extras.get("pkg"));
        assertEquals(appId, upload.payload.extras.get("appId"));
        JSONObject invokeLog = new JSONObject(upload.payload.extras.get("invokelog"));
        // invokelog is a JSON object counting API calls by name; init must appear at least once.
        assertTrue(invokeLog.getInt("DCAgent_initWithAppIdAndChannelId") >= 1);

        DCEvent.onEvent("level_end");
        DCAgent.uploadNow();
        Collector.Upload next = collector.awaitEvent(appId, "level_end");
        // The second upload must not resend level_start, so each stored event goes out once.
        assertNull(next.event("level_start"));
    }

    @Test
    public void aFailedUploadIsKeptAsHistoryAndSentLater() throws Exception {
        initApp();
        // With code 1 the SDK sees a refusal, and the collector does not record the batch.
        collector.answer = "{\"code\":1}";
        DCEvent.onEvent("refused");
        DCAgent.uploadNow();
        // Waits until the refused batch has been written back as history before the answer
        // switches to success.
        drainQueue();
        collector.answer = "{\"code\":0}";
        DCEvent.onEvent("accepted");
        DCAgent.uploadNow();
        collector.awaitEvent(appId, "accepted");
        // The refused batch arrives later as its own upload, not merged with the accepted one.
        assertNull(collector.awaitEvent(appId, "refused").event("accepted"));

        // While offline, uploadNow cannot post, so the event is kept for later.
        setNetwork(false);
        DCEvent.onEvent("offline");
        DCAgent.uploadNow();
        drainQueue();
        setNetwork(true);
        int before = collector.uploads.size();
        // The reconnection hook sends the kept history; exactly one new upload must arrive, and it
        // carries the offline event.
        SessionManager.uploadOnNetworkChange(app);
        Collector.Upload history = collector.awaitEvent(appId, "offline");
        assertTrue(collector.uploads.indexOf(history) >= before);
        assertEquals(before + 1, collector.uploads.size());
    }
}
