/*
 * Every body here is empty, unlike Flurry, which starts and ends analytics sessions.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics service: the served versions lack
 * onStartSession(Context, String). Sessions are not recorded or sent anywhere.
 */
public final class FlurryAgent {
    public static void setCaptureUncaughtExceptions(boolean captureExceptions) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
