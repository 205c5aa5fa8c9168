/*
 * The context and kits are ignored, unlike Fabric, which initializes each kit passed.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash reporting service's entry point, which no package registry
 * serves. Starting kits does nothing here: no reports are sent.
 */
public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
