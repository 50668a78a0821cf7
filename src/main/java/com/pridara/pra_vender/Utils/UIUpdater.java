package com.pridara.pra_vender.Utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread again and again at a fixed interval until stopped.
 */
public class UIUpdater {

    // Two seconds per tick, as the progress steps of the synchronisation were paced before.
    private static final long UPDATE_INTERVAL = 2000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStatusChecker;

    public UIUpdater(final Runnable uiUpdater) {
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                try {
                    uiUpdater.run();
                } finally {
                    mHandler.postDelayed(this, UPDATE_INTERVAL);
                }
            }
        };
    }

    /**
     * Starts the ticks; calling it again while running restarts them instead of doubling them.
     */
    public synchronized void startUpdates() {
        mHandler.removeCallbacks(mStatusChecker);
        mHandler.postDelayed(mStatusChecker, UPDATE_INTERVAL);
    }

    /**
     * Stops the ticks; does nothing when they are not running.
     */
    public synchronized void stopUpdates() {
        mHandler.removeCallbacks(mStatusChecker);
    }
}
