package com.pridara.pra_vender;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.andexert.library.RippleView;
import com.facebook.AccessToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.pridara.pra_vender.API.BrandsSynchro.BrandsDataSynchro;
import com.pridara.pra_vender.API.DatabaseSynchro.DBSynchro;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Common.CommCtrl;
import com.pridara.pra_vender.activity.MainActivity;
import com.pridara.pra_vender.activity.MenuActivity;
import com.pridara.pra_vender.database.dal.DAL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.api.ApiStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the API stand-in (stubs/standin/api) and a signed-in, synchronised app: start,
 * reset, signInAndSynchronise, synchronised, waitFor, menu, click and query.
 */
public final class Backend {

    private Backend() {
    }

    /**
     * Starts the stand-in once per JVM on a free port and points the app at it (pravender.api.url).
     * Also makes Retrofit answer on the main looper as on a device: it does so only when it finds
     * the "Dalvik" VM, else it answers on OkHttp's threads (OkHttp is set up first, with the JVM).
     */
    public static String start() throws Exception {
        new okhttp3.OkHttpClient();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new retrofit2.Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        String url = System.getProperty("standin.api.started");
        if (url == null) {
            url = ApiStandIn.start(0, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.jDAL),
                    new File("stubs/standin/api/catalog.json")).url();
            System.setProperty("standin.api.started", url);
        }
        System.setProperty("pravender.api.url", url);
        return url;
    }

    /**
     * Clears the static state the app keeps between Robolectric tests (one class loader for all):
     * contexts, the shared database connection, GUID generator, progress and sync dialogs, retry
     * counters, the Facebook token and Dexter (bound to the first test's application).
     */
    public static void reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (DAL.dbConn != null && DAL.dbConn.isOpen())
            DAL.dbConn.close();
        DAL.dbConn = null;
        DAL.mContext = null;
        set(DAL.class, "guid", null);
        set(AppCore.class, "db", null);
        AppData.setContext(null);
        AppData.setNewContext(null);
        AppData.setSynchroRunning(false);
        CommCtrl.Locked();
        for (String f : new String[]{"mProgressDialog", "mContext", "mActivityProgressOnly", "mSynchroDialog", "progressOnly"})
            set(ApplicationPraVender.class, f, null);
        ApplicationPraVender.fakeProgressEnd();
        set(ApplicationPraVender.class, "mUIUpdater", null);
        ApplicationPraVender.locked();
        ApplicationPraVender.update = false;
        set(ApplicationPraVender.class, "helpShiftLogin", false);
        set(DBSynchro.class, "tries", 0);
        new BrandsDataSynchro().init();
        AccessToken.setCurrentAccessToken(null);
        set(Dexter.class, "instance", null);
        Dexter.initialize(app);
    }

    /**
     * Signs in with a new Google account through the app's own path (MainActivity's Google button,
     * Dexter, the stand-in account and token, login, brands) and lets MenuActivity synchronise with
     * the stand-in (asked or mandatory; a question is answered Yes). Returns the resumed MenuActivity.
     */
    public static MenuActivity signInAndSynchronise() throws Exception {
        return signInAndSynchronise("revendedora." + System.nanoTime() + "@example.com");
    }

    /** The automatic tutorial video the menu started during signInAndSynchronise, if any. */
    public static Intent tutorial;

    public static MenuActivity signInAndSynchronise(String email) throws Exception {
        reset();
        start();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sign_in_button).performClick();

        final Intent[] menuIntent = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    String target = next.getComponent() == null ? "" : next.getComponent().getClassName();
                    if (target.equals(DexterActivity.class.getName()))
                        Robolectric.buildActivity(DexterActivity.class, next).setup();
                    else if (target.equals(MenuActivity.class.getName()))
                        menuIntent[0] = next;
                }
                return menuIntent[0] != null;
            }
        });

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent[0]).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog question = ShadowAlertDialog.getLatestDialog();
                if (question instanceof android.app.AlertDialog && question.isShowing()
                        && ((android.app.AlertDialog) question).getButton(android.app.AlertDialog.BUTTON_POSITIVE) != null
                        && !AppData.getIsSynchroRunning()
                        && AppData.getHasUpdateOnServer() != AppData.UPDT.atualizado)
                    click((android.app.AlertDialog) question, android.app.AlertDialog.BUTTON_POSITIVE);
                return synchronised();
            }
        });
        tutorial = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            tutorial = next;   // the menu's automatic tutorial video (shown once)
        return menu;
    }

    /** True once a synchronisation finished: state atualizado, nothing running, a real lastSynchro. */
    public static boolean synchronised() {
        return syncIdle() && AppData.getHasUpdateOnServer() == AppData.UPDT.atualizado
                && AppData.getDateSynchro() != null && AppData.getDateSynchro().getTime() > 946684800000L;
    }

    /** No synchronisation running and DBSynchro's writer thread (which ends after the flag) gone. */
    public static boolean syncIdle() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(DBSynchro.class.getName() + "$") && t.isAlive())
                return false;
        return !AppData.getIsSynchroRunning();
    }

    /**
     * Runs the main looper (where Retrofit answers arrive) until the condition holds; the app's
     * network calls and sync thread run for real, so this waits in real time (at most 30 s).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                break;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Backend.waitFor: timed out");
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu as the app returns to it (created, started, resumed: its sync state machine runs). */
    public static MenuActivity menu() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /** Clicks an AlertDialog button and runs its listener (AlertDialog posts it to the main looper). */
    public static void click(android.app.AlertDialog dialog, int which) {
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** The first column of the first row of a query on the app's database, as text (null when none). */
    public static String query(String sql, String... args) {
        android.database.Cursor c = AppCore.database().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** A touch on a RippleView reports its click once the ripple animation has been drawn to its end. */
    public static void tap(View view) {
        RippleView ripple = (RippleView) view;
        ripple.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        ripple.layout(0, 0, 200, 100);
        long t = SystemClock.uptimeMillis();
        ripple.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ripple.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200; i++)
            ripple.draw(canvas);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
