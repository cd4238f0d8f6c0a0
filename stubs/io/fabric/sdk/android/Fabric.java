/*
 * Stand-in for the crash-reporting service's entry point (io.fabric.sdk.android.Fabric), which no
 * registry here serves. Written from this project's callers (Fabric.with(this, new Crashlytics())
 * in PDApplication and InitialSplashActivity): it accepts the call and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Each call builds a new instance and starts no kit, unlike Fabric, which initializes the
        // kits once and returns one shared instance.
        return new Fabric();
    }
}
