// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the YouTube player
// service can't be reached here; the player stand-in always initializes, so this is only the type
// of the failure report.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("YouTube: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
