package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash reporting kit, which no package registry serves.
 */
public class Crashlytics extends Kit {
}
