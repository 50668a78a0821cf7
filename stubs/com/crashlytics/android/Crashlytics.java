// Stand-in for Crashlytics: the crash-report service can't be reached here. No-op apart from
// writing to the Android log; getInstance() is null until Fabric.with is given a Crashlytics kit.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static Crashlytics instance;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static synchronized Crashlytics getInstance() {
        return instance;
    }

    /** Called by the Fabric stand-in. */
    public static synchronized void setInstance(Crashlytics crashlytics) {
        instance = crashlytics;
    }

    public static void logException(Throwable throwable) {
        Log.d(TAG, "logException", throwable);
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
