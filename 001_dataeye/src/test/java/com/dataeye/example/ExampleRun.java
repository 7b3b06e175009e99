package com.dataeye.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dataeye.sdk.SdkBootstrap;
import com.dataeye.sdk.service.DbWriteQueue;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs ExampleActivity on Robolectric's device: the permissions granted, a connected network, and
 * the collector at the setting dataeye.collector. Not one of the tests: the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Keeps the built-in host when the property is unset.
        SdkBootstrap.serverHost = System.getProperty("dataeye.collector", SdkBootstrap.serverHost);
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions the SDK's collectors check, so phone, Wi-Fi and network details
        // are read.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE);
        // A connected Wi-Fi network, so getNetworkType gives "WIFI".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A version name, so AppVersion.getVersionName does not give "".
        info.versionName = "1.0";

        org.robolectric.android.controller.ActivityController<ExampleActivity> activity =
                Robolectric.buildActivity(ExampleActivity.class).setup();
        // the app stays in front for a while, so pausing it uploads the session
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        activity.pause();
        // the background upload starts a second after the pause, on the SDK's database queue
        Thread.sleep(2000);
        CountDownLatch uploaded = new CountDownLatch(1);
        // The callback is queued behind the upload's work, so its run shows that work is done.
        DbWriteQueue.postCallback((result, db) -> uploaded.countDown());
        // The await's result is not checked, so the run ends after 30 seconds even if nothing is
        // uploaded.
        uploaded.await(30, TimeUnit.SECONDS);
    }
}
