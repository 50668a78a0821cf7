/*
 * Manages the app's process-wide startup and a set of static, shared dialogs used from any screen.
 * onCreate installs multidex and then starts crash handling, crash reporting, Helpshift, Dexter,
 * Calligraphy and LeakCanary in a fixed order. The progress-bar methods share one ProgressDialog
 * bound to the Activity last given to createProgressBar, and they do nothing until unLocked()
 * clears the locked flag. A "fake" progress ticker advances that dialog on its own and reveals a
 * "Sair" button near the end. Separate helpers show a plain spinner and a dialog asking whether to
 * synchronise.
 */
package com.pridara.pra_vender;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.pridara.pra_vender.API.DatabaseSynchro.DBSynchro;
import com.pridara.pra_vender.API.Login.ServerDateTime;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Common.CommCtrl;
import com.pridara.pra_vender.Utils.UIUpdater;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.activity.MenuActivity;
import com.pridara.pra_vender.database.dal.DAL;
import com.helpshift.Helpshift;
import com.karumi.dexter.Dexter;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ApplicationPraVender extends MultiDexApplication {
    /**
     * The single progress dialog shared by every progress method; it is rebuilt only by
     * createProgressBar when the Activity changes or it is still null.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * The Activity the progress dialog belongs to; its UI thread runs every dialog update posted
     * from here.
     */
    private static Activity mContext;
    private static Activity mActivityProgressOnly;
    private static AlertDialog mSynchroDialog;
    private static HashMap config;
    /**
     * Starts true, so every gated progress method is a no-op until unLocked() is called; locked()
     * restores the gate.
     */
    private static boolean locked = true;
    public static ProgressDialog progressOnly;
    /**
     * Set true by showProgressBar and false by dismissProgressBar, even when no dialog exists; it
     * is public so other code can read it.
     */
    public static boolean update = false;
    static UIUpdater mUIUpdater;
    static AsyncTask taskFakeProgress;
    /**
     * Current fake progress value, advanced by fakeInterval on each tick until it reaches fakeEnd.
     */
    static int fakeInit = 0;
    static int fakeEnd = 0;
    static int fakeInterval = 0;
    /**
     * When true the ticker keeps running but skips every step; fakeProgressPlay and
     * fakeProgressEnd clear it.
     */
    static boolean fakePause = false;

    private Thread.UncaughtExceptionHandler defaultUEH;
    // handler listener
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    // The PendingIntent reopens MenuActivity; FLAG_ONE_SHOT lets it fire only
                    // once.
                    PendingIntent myActivity = PendingIntent.getActivity(getContext(),
                            192837, new Intent(getContext(), MenuActivity.class),
                            PendingIntent.FLAG_ONE_SHOT);

                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 15000, myActivity);
                    System.exit(2);

                    // re-throw critical exception further to the os
                    // (important)
                    defaultUEH.uncaughtException(thread, ex);
                }
            };
    private RefWatcher refWatcher;
    private static boolean helpShiftLogin = false;

    @Override
    public void onCreate() {
        // MultiDex.install runs before any init step so classes in secondary dex files can be
        // loaded; the four public init steps each catch and print their own exceptions, so one
        // failing does not stop the rest.
        super.onCreate();

        MultiDex.install(this);

        initOverloadException();

        initCrashlytics();

        initHelpShift();

        initPermissions();

        initCalligraphy();

        initLeakCanary();

    }

    public static RefWatcher getRefWatcher(Context context) {
        // The cast throws ClassCastException if the application object is not this class.
        ApplicationPraVender application = (ApplicationPraVender) context.getApplicationContext();
        return application.refWatcher;
    }

    private void initOverloadException() {
        // The flavor is compared with "Prod", so this branch runs only for a flavor of that name;
        // for this build's flavor the handler is not installed.
        if (BuildConfig.FLAVOR.equals("Prod")) {
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

            // setup handler for uncaught exception
            Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
        }

    }

    private void initLeakCanary() {
        // The flavor is compared with "Develop_min_21_with_flavor"; for any other flavor
        // refWatcher stays null and getRefWatcher returns null.
        if (BuildConfig.FLAVOR.equals("Develop_min_21_with_flavor")) {
            refWatcher = LeakCanary.install(this);
        }
    }

    public void initCalligraphy() {
        try {
            // The default font is read from the app's assets, and R.attr.fontPath lets a layout
            // give a single view its own font.
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/AVENIRLTSTD-MEDIUM.OTF")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void initPermissions() {
        try {
            Dexter.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void initCrashlytics() {
        try {
            // disabled(false) keeps crash reporting active in every build type and flavor.
            CrashlyticsCore core = new CrashlyticsCore.Builder()
                    .disabled(false)
                    .build();

            Fabric.with(this, new Crashlytics.Builder().core(core).build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void initHelpShift() {
        try {
            // config is static and set only here, so Helpshift is installed at most once per
            // process; later calls do nothing.
            if (config == null) {
                Log.d(AppData.TAG_APP_NAME, "initHelpShift");

                config = new HashMap<>();

                config.put("notificationIcon", R.mipmap.ic_launcher);
                config.put("enableInAppNotification", true);

                Helpshift.install(this, "YOUR_HELPSHIFT_API_KEY",
                        "YOUR_HELPSHIFT_DOMAIN",
                        "YOUR_HELPSHIFT_APP_ID",
                        config);
                // A fresh install clears the login flag so the next loginHelpShift call logs in
                // again.
                helpShiftLogin = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loginHelpShift() {
        try {
            // The flag makes the login run once; it stays false when the call throws, so a later
            // call retries.
            if (!helpShiftLogin) {
                Log.d(AppData.TAG_APP_NAME, "loginHelpShift: Vai executar.");

                Helpshift.login(AppData.getIdUser() + "",
                        AppData.getUserEmail().substring(0, AppData.getUserEmail().indexOf("@")),
                        AppData.getUserEmail());

                helpShiftLogin = true;
            }
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }

    }

    /**
     * Returns the Activity last passed to createProgressBar, or null before the first call; the
     * crash handler uses it to build its restart intent.
     */
    public static Activity getContext() {
        return mContext;
    }

    /**
     * update is cleared even when no dialog exists, and the ticker is stopped before dismiss so it
     * posts no more setProgress calls.
     */
    public static void dismissProgressBar() {
        if (!locked) {
            update = false;

            if (mProgressDialog != null) {
                // Dialog calls are posted to the Activity's UI thread because callers may run on
                // background threads.
                mContext.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               try {
                                                   fakeProgressEnd();
                                                   mProgressDialog.dismiss();
                                               } catch (Exception e) {
                                                   UtilCore.crashlyticsLogException(e);
                                               }
                                           }
                                       }
                );
            }
        }
    }

    /**
     * level is on a 0 to 100 scale, because createProgressBar sets the dialog's maximum to 100.
     */
    public static void setProgressBarLevel(final int level) {
        if (!locked) {
            if (mProgressDialog != null) {
                mContext.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               try {
                                                   mProgressDialog.setProgress(level);
                                               } catch (Exception e) {
                                                   UtilCore.crashlyticsLogException(e);
                                               }
                                           }
                                       }
                );
            }
        }
    }

    public static void setProgressBarMessage(final String title, final String subLine) {
        if (!locked) {
            if (mProgressDialog != null) {
                mContext.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               try {
                                                   mProgressDialog.setTitle(title);
                                                   mProgressDialog.setMessage(subLine);
                                               } catch (Exception e) {
                                                   UtilCore.crashlyticsLogException(e);
                                               }
                                           }
                                       }
                );
            }
        }
    }

    public static void showProgressBar(final String title, final String subLine) {
        if (!locked) {
            // When either text is null the dialog keeps its current title and message and is still
            // shown.
            if (title != null && subLine != null) {
                setProgressBarMessage(title, subLine);
            }

            showProgressBar();
        }
    }

    public static void showProgressBar() {
        // Besides this class's own gate, CommCtrl's lock must also be off.
        if (!locked && !CommCtrl.IsLocked()) {
            update = true;

            // An already visible dialog is left as is, so a second call does not reset its
            // progress to 0.
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mContext.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               try {
                                                   mProgressDialog.setProgress(0);
                                                   mProgressDialog.show();
                                                   // The "Sair" button starts hidden; the fake ticker
                                                   // or showProgressButton reveals it later.
                                                   dismissProgressButton();
                                                   // getButton is called after show() because the
                                                   // dialog creates its buttons on show; replacing the
                                                   // button's click listener also replaces the dialog's
                                                   // default dismiss, so the handler dismisses
                                                   // explicitly.
                                                   mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                                           .setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // Pressing "Sair" passes 120 to setNextUpdateAskMin,
                                                                    // saves preferences, then writes "BloqueiaDBSyncro"
                                                                    // = "true" through DAL before closing the dialog.
                                                                    AppData.setNextUpdateAskMin(120);
                                                                    AppCore.SavePreferences();

                                                                    AppCore.dal();
                                                                    DAL.SetDBInfo("BloqueiaDBSyncro", "true");

                                                                    dismissProgressButton();
                                                                    dismissProgressBar();
                                                                }
                                                            }
                                                   );
                                               } catch (Exception e) {
                                                   UtilCore.crashlyticsLogException(e);
                                               }
                                           }
                                       }
                );
            }
        }
    }

    /**
     * Example: fakeProgressInit(10, 90, 5) moves the bar 15, 20, … 90; at 85 (90 − 5) the button
     * appears, and once fakeInit reaches 90 later ticks do nothing.
     */
    public static void fakeProgressInit(int init, int end, int interval) {
        fakeInit = init;
        fakeEnd = end;
        fakeInterval = interval;

        fakePause = false;

        // The ticker is built once and reused; later calls only reset the shared values and
        // restart it, and because it reads the static fields on each tick, later changes from
        // fakeProgressPlay apply at the next tick.
        if (mUIUpdater == null) {
            mUIUpdater = new UIUpdater(
                    new Runnable() {
                        @Override
                        public void run() {
                            // advance the progress on each tick until the end is reached or paused
                            if (fakeInit < fakeEnd && !fakePause) {
                                mContext.runOnUiThread(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               try {
                                                                   // The step is applied on the UI thread, while the
                                                                   // guard above is checked on the ticker's thread.
                                                                   fakeInit += fakeInterval;
                                                                   if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                                       mProgressDialog.setProgress(fakeInit);
                                                                   }

                                                                   // The button shows one step before the end, e.g. end
                                                                   // 100 and interval 10 reveal it at 90.
                                                                   if (fakeInit >= (fakeEnd - fakeInterval)) {
                                                                       showProgressButton();
                                                                   }
                                                               } catch (Exception e) {
                                                                   UtilCore.crashlyticsLogException(e);
                                                               }
                                                           }
                                                       }
                                );
                            }
                        }
                    }
            );
        }
        mUIUpdater.startUpdates();
    }

    public static void fakeProgressInit_Old(int init, int end, int interval) {
        fakeInit = init;
        fakeEnd = end;
        fakeInterval = interval;

        fakePause = false;

        // Each step sleeps 2000 ms in the background and publishes the new value; onProgressUpdate
        // applies it on the UI thread. The loop ends on pause, so fakeProgressPlay does not resume
        // this task.
        taskFakeProgress = new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                while (fakeInit < fakeEnd && !fakePause) {
                    SystemClock.sleep(2000);
                    fakeInit += fakeInterval;

                    publishProgress(fakeInit);
                    if (fakeInit >= (fakeEnd - fakeInterval)) {
                        // Called from the background thread, which works because
                        // showProgressButton posts its changes with runOnUiThread.
                        showProgressButton();
                    }
                }
                return true;
            }
            @Override
            protected void onProgressUpdate(final Integer... values) {
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.setProgress(values[0]);
                    }
                } catch (Exception e) {
                    UtilCore.crashlyticsLogException(e);
                }
            }
        }.execute();
    }

    /**
     * Stops the ticker but keeps the instance for the next fakeProgressInit; the returned fakeEnd
     * lets a caller set the bar to its final level.
     */
    public static int fakeProgressEnd() {
        try {
            if (mUIUpdater != null) {
                mUIUpdater.stopUpdates();
            }
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }

        fakePause = false;
        return fakeEnd;
    }

    public static void fakeProgressPause() {
        // Only the flag changes; the ticker keeps running and skips steps until fakeProgressPlay
        // clears it.
        fakePause = true;
    }

    /**
     * Negative valueEnd or interval keep the current values, e.g. fakeProgressPlay(50, -1, -1)
     * jumps to 50 with the same end and step; it does not restart a ticker stopped by
     * fakeProgressEnd.
     */
    public static void fakeProgressPlay(int valueInit, int valueEnd, int interval) {
        fakePause = false;
        fakeInit = valueInit;

        if (valueEnd >= 0) {
            fakeEnd = valueEnd;
        }

        if (interval >= 0) {
            fakeInterval = interval;
        }
    }

    /**
     * Returns fakeEnd and clears the pause flag, like fakeProgressEnd, but cancels the AsyncTask
     * started by fakeProgressInit_Old.
     */
    public static int fakeProgressEnd_Old() {
        try {
            if (taskFakeProgress != null && !taskFakeProgress.isCancelled()) {
                taskFakeProgress.cancel(true);
            }
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }

        fakePause = false;
        return fakeEnd;
    }

    /**
     * Reveals "Sair" and lets the back key or a touch outside close the dialog; does nothing when
     * the dialog is not showing.
     */
    public static void showProgressButton() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                            mProgressDialog.setCancelable(true);
                            mProgressDialog.setCanceledOnTouchOutside(true);
                        } catch (Exception e) {
                            UtilCore.crashlyticsLogException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }
    }

    /**
     * Inverse of showProgressButton: hides "Sair" and makes the dialog non-cancelable again.
     */
    public static void dismissProgressButton() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.setCanceledOnTouchOutside(false);
                        } catch (Exception e) {
                            UtilCore.crashlyticsLogException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }
    }

    /**
     * Returns null while locked; otherwise it reuses the dialog for the same Activity and
     * refreshes its title and message from CommCtrl on every call.
     */
    public static ProgressDialog createProgressBar(Activity context) {
        if (!locked) {
            try {
                // A different Activity makes the old dialog get dismissed and a new one built on
                // the new Activity's window.
                if ((mContext != context) || (mProgressDialog == null)) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // context é Activity
                    mContext = context;
                    mProgressDialog = new ProgressDialog(context);
                }

                mProgressDialog.setTitle(CommCtrl.GetTitle());
                mProgressDialog.setMessage(CommCtrl.GetSubline());

                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);

                mProgressDialog.setMax(100);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                // cria o botão aparecendo somente em ações demoradas
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Sair", (DialogInterface.OnClickListener) null);
            } catch (Exception e) {
                UtilCore.crashlyticsLogException(e);
            }

            return mProgressDialog;
        }

        return null;
    }

    public static void showQuestionSynchronise(String textQuestionSynchronise) {
        // ServerDateTime runs on every call, whether or not the question ends up shown.
        new ServerDateTime().execute();

        // The question appears only when no progress or synchro dialog is visible and an Activity
        // is known.
        if ((mProgressDialog == null || !mProgressDialog.isShowing()) && (mSynchroDialog == null || !mSynchroDialog.isShowing()) && mContext != null) {
            if (mSynchroDialog == null || mSynchroDialog.getOwnerActivity() != mContext) {
                // The dialog is built again when mContext changes, so it never shows on the
                // window of an Activity that is gone.
                mSynchroDialog = new AlertDialog.Builder(mContext).create();
                mSynchroDialog.setOwnerActivity(mContext);
            }

            // With no network nothing is shown.
            if (UtilCore.isNetworkAvailable(mContext)) {
                mSynchroDialog.setTitle(R.string.question_synchro_title);
                mSynchroDialog.setCancelable(false);
                mSynchroDialog.setMessage(textQuestionSynchronise);
                mSynchroDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.synchro_negative_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining passes 240 to setNextUpdateAskMin and closes the
                                // dialog.
                                AppData.setNextUpdateAskMin(240);
                                dialog.dismiss();
                            }
                        });
                mSynchroDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.synchro_positive_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Accepting starts DBSynchro with executeControl(true) before the
                                // dialog closes.
                                new DBSynchro().executeControl(true);
                                dialog.dismiss();
                            }
                        });

                // show() is posted to the UI thread because this method may be called from a
                // background thread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mSynchroDialog.show();
                        } catch (Exception e) {
                            UtilCore.crashlyticsLogException(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the gate used by createProgressBar and the show, set and dismiss progress methods.
     */
    public static void unLocked() {
        locked = false;
    }

    public static void locked() {
        locked = true;
    }

    /**
     * This spinner is separate from mProgressDialog and ignores the locked flag.
     */
    public static void showProgressOnly(Activity mAct) {
        // A new dialog is built when the Activity changes; the old one is dismissed first so it
        // does not stay attached to the previous Activity.
        if (progressOnly != null && mActivityProgressOnly != mAct) {
            try {
                progressOnly.dismiss();
            } catch (Exception e) {
                UtilCore.crashlyticsLogException(e);
            }
            progressOnly = null;
        }
        // The Activity is recorded before building the dialog, so a new dialog always uses the
        // Activity passed in.
        mActivityProgressOnly = mAct;

        if (progressOnly == null) {
            progressOnly = new ProgressDialog(mActivityProgressOnly);
            progressOnly.setMessage("Só um pouquinho...");
        }

        // A dialog that is already visible is not shown again.
        if (!progressOnly.isShowing()) {
            mActivityProgressOnly.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressOnly.show();
                    } catch (Exception e) {
                        UtilCore.crashlyticsLogException(e);
                    }
                }
            });
        }
    }

    /**
     * References are kept after dismiss, so the next showProgressOnly on the same Activity reuses
     * the same dialog.
     */
    public static void dismissProgressOnly() {
        if (mActivityProgressOnly != null && progressOnly != null) {
            mActivityProgressOnly.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressOnly.dismiss();
                    } catch (Exception e) {
                        UtilCore.crashlyticsLogException(e);
                    }
                }
            });
        }
    }
}
