/*
 * Sets up each Robolectric test as a fresh start of the same app on a ready device. newProcess
 * runs before every test. It fetches the shared Collector and resets its answer to success, then
 * takes the test method's name as the app id and clears the SDK's statics. Last, it grants
 * permissions, connects a network and sets version 1.0, code 1. Subclasses call initApp to start
 * the SDK, restartProcess to simulate a relaunch that keeps stored data, and drainQueue to wait
 * for queued database work.
 */
package com.dataeye.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dataeye.sdk.api.app.DCAgent;
import com.dataeye.sdk.core.SdkConfig;
import com.dataeye.sdk.service.DbWriteQueue;
import com.dataeye.sdk.service.EventStorage;
import com.dataeye.sdk.service.LoopUploader;
import com.dataeye.sdk.service.PrefsStore;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's part: permissions granted, a connected network, an app version; and a new app
 * process for each test, since Robolectric keeps the SDK's static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Granted before every test; a test that then denies one of them, such as READ_PHONE_STATE,
     * sees init refused.
     */
    static final String[] PERMISSIONS = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE };

    /**
     * Supplies the running test's method name, which becomes the app id.
     */
    @Rule
    public TestName name = new TestName();

    protected Collector collector;
    protected Application app;
    /**
     * Distinct per test, so assertions on the shared collector match only this test's uploads and
     * echoes.
     */
    protected String appId;

    @Before
    public void newProcess() throws Exception {
        collector = Collector.get();
        // A previous test may have left a refusal answer set; resetting it means this test's
        // uploads are accepted and recorded.
        collector.answer = "{\"code\":0}";
        app = RuntimeEnvironment.getApplication();
        appId = name.getMethodName();
        // Clears the statics left by the previous test; stored data is not touched here.
        restartProcess();
        shadowOf(app).grantPermissions(PERMISSIONS);
        setNetwork(true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0";
        info.versionCode = 1;
    }

    /**
     * What a new process of the same app starts with: the SDK's statics cleared, the storage kept.
     */
    protected void restartProcess() throws Exception {
        // Stops the upload loop a previous init started, as the end of a process would.
        LoopUploader.stop();
        SdkConfig.initialized = false;
        SdkConfig.pageTrackEnabled = false;
        SdkConfig.adMode = false;
        SdkConfig.privacyMode = false;
        // 60000 ms is the interval a fresh process starts with; settingsReachThePayload relies on
        // it when rejected intervals leave the value unchanged.
        SdkConfig.uploadIntervalMs = 60000L;
        clear(SdkConfig.class, "appContext");
        clear(PrefsStore.class, "prefs");
        clear(EventStorage.class, "instance");
    }

    /**
     * Sets a private static field to null by reflection; a wrong field name throws
     * NoSuchFieldException and fails the test.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected void setNetwork(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network reads as offline; connected means a Wi-Fi network in the CONNECTED
        // state.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Waits until the SDK's database queue has run everything posted before.
     */
    protected static void drainQueue() {
        // Idling the shadow looper runs every message already queued on that thread, so a test can
        // assert after a write or a failed upload has been stored.
        shadowOf(DbWriteQueue.getHandlerThread().getLooper()).idle();
    }

    protected Activity initApp() {
        // setup() drives the activity through create, start and resume before the SDK sees it;
        // channel store-1 is what the tests expect in the payload.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DCAgent.initWithAppIdAndChannelId(activity, appId, "store-1");
        return activity;
    }
}
