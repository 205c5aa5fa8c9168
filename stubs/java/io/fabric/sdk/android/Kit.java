package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit (crash reporting service), which no package registry serves.
 */
public abstract class Kit {
}
