/*
 * Stand-in for the Crashlytics crash reporting service, which no registry here serves. Crash
 * reporting is an outside service and is not rebuilt: starting it does nothing, so the app starts.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    /** Starts crash reporting for the app; the stand-in reports nothing. */
    public static void a(Context context) {
    }
}
