// Stand-in for Fabric: the Fabric/Crashlytics service can't be reached here. No-op except that a
// Crashlytics kit given to with() becomes Crashlytics.getInstance().
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            if (kit instanceof Crashlytics) {
                Crashlytics.setInstance((Crashlytics) kit);
            }
        }
    }
}
