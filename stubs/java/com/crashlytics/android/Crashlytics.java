package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report service, which is not served and reports to a server
 * that can't be had here. logException writes the throwable to the Android log instead.
 */
public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", String.valueOf(throwable.getMessage()), throwable);
    }
}
