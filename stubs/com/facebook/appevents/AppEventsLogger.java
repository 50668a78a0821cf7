// Stand-in for the Facebook SDK's AppEventsLogger: the Facebook service can't be reached here;
// app activation events are not sent anywhere.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
