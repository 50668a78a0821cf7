/*
 * Wraps a ProgressDialog for one activity. The dialog is created when the wrapper is built, and
 * showing, relabelling and dismissing are posted to the activity's UI thread, so callers on other
 * threads can use them. Exceptions inside the posted work are logged, not thrown.
 */
package com.pridara.pra_vender.Utils;

import android.app.Activity;
import android.app.ProgressDialog;

public class UIProgressDialog {
    private String message;
    private Activity mActivity;
    private ProgressDialog progress;

    public UIProgressDialog(Activity activity, String msg) {
        this.mActivity = activity;
        this.message = msg;
        this.init();
    }

    public UIProgressDialog(Activity activity) {
        this.mActivity = activity;
        this.init();
    }

    /**
     * Runs on the constructing thread. The dialog can be cancelled by the user, and a null message
     * leaves it without text.
     */
    private void init() {
        this.progress = new ProgressDialog(mActivity);
        if(this.message!=null){
            this.progress.setMessage(this.message);
        }
        this.progress.setCancelable(true);
    }

    public void setMessage(String msg) {
        this.message = msg;
        this.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    progress.setMessage(message);
                } catch (Exception e) {
                    UtilCore.crashlyticsLogException(e);
                }
            }
        });
    }

    public void showProgress() {
        // isShowing is read when this is called, before the posted show runs.
        if (!this.progress.isShowing()) {
            this.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progress.show();
                    } catch (Exception e) {
                        UtilCore.crashlyticsLogException(e);
                    }
                }
            });
        }
    }

    public void dismissProgress() {
        if (this.progress != null) {
            this.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                        UtilCore.crashlyticsLogException(e);
                    }
                }
            });
        }
    }

    /**
     * Dismisses a dialog that is still showing when the wrapper is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if ((this.progress != null) && (this.progress.isShowing())) {
            this.dismissProgress();
        }
    }

}
