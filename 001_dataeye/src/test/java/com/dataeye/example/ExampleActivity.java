package com.dataeye.example;

import android.app.Activity;
import android.os.Bundle;

import com.dataeye.sdk.api.app.DCAgent;
import com.dataeye.sdk.api.app.DCEvent;

/**
 * The app's part: init and one event at creation, the session with resume and pause.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init comes before the first event is logged.
        DCAgent.initWithAppIdAndChannelId(this, "YOUR_APP_ID", "example-channel");
        DCEvent.onEvent("example_opened");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resume here and pause below bracket the time the activity is in front.
        DCAgent.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DCAgent.pause(this);
    }
}
