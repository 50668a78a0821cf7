// Stand-in for the Facebook SDK's ShareDialog: the Facebook share service can't be reached here.
// show() hands the link content to Android's own share chooser (ACTION_SEND, plain text).
package com.facebook.share.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public void show(ShareLinkContent content) {
        StringBuilder text = new StringBuilder();
        if (content.getContentTitle() != null) {
            text.append(content.getContentTitle()).append('\n');
        }
        if (content.getContentDescription() != null) {
            text.append(content.getContentDescription()).append('\n');
        }
        if (content.getContentUrl() != null) {
            text.append(content.getContentUrl());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        send.putExtra(Intent.EXTRA_TEXT, text.toString().trim());
        try {
            fragment.startActivity(Intent.createChooser(send, "Facebook"));
        } catch (ActivityNotFoundException e) {
            Log.w("ShareDialog", "No share target", e);
        }
    }
}
