/*
 * Stand-in for the crash-reporting service's kit type (io.fabric.sdk.android.Kit), which no
 * registry here serves. Written from this project's callers; it does nothing.
 */
package io.fabric.sdk.android;

/**
 * Declares no abstract methods, unlike Fabric's Kit, which requires getIdentifier, getVersion and
 * doInBackground.
 */
public abstract class Kit {
}
