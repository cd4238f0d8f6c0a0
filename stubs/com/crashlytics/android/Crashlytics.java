/*
 * Stand-in for the crash reporter (com.crashlytics.android.Crashlytics), which no registry here
 * serves. Written from this project's callers: a kit that Fabric.with accepts; it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
