// Stand-in for Google Play services' ConnectionResult: the Google sign-in service can't be reached
// here; GoogleApiClient reports this when the device holds no Google account. It offers no
// resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final String message;

    public ConnectionResult(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution for: " + message);
    }

    @Override
    public String toString() {
        return message;
    }
}
