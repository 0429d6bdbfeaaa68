/*
 * Unlike the real SDK, which reports sessions and events to Flurry's servers, this only writes
 * each call to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK: nothing is sent anywhere. Each session start and end,
 * and each event with its parameters, is written to android.util.Log under the tag FlurryAgent.
 */
public class FlurryAgent {
    static private final String TAG = "FlurryAgent";
    static private boolean logEvents = true;

    static public void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + context.getClass().getSimpleName() + " " + apiKey);
    }

    static public void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    static public void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    static public void logEvent(String eventId, Map<String, String> parameters) {
        if (logEvents)
            Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }
}
