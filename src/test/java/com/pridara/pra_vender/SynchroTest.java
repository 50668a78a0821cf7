/*
 * Drives the synchronisation question on MenuActivity and the tasks behind it, AskServerUpdate and
 * DBSynchro, with a signed-in app and the local API from Backend. The tests steer state in
 * AppData, such as the pending flag, next ask time, last sync date and device id, and database
 * flags such as BloqueiaDBSyncro. They then open a menu, answer its dialogs with Backend.click and
 * wait on Backend until the sync is idle. nextAskInMinutes turns the stored next-ask time into
 * minutes from the server's now, so postpone delays compare as whole numbers.
 */
package com.pridara.pra_vender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.SystemClock;

import com.pridara.pra_vender.API.DatabaseSynchro.AskServerUpdate;
import com.pridara.pra_vender.API.DatabaseSynchro.DBSynchro;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.activity.MenuActivity;
import com.pridara.pra_vender.database.dal.DAL;
import com.pridara.pra_vender.database.dal.updateDatabaseVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MenuActivity's synchronisation state machine, AskServerUpdate and DBSynchro against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class SynchroTest {

    /** Minutes from the server's now to the next sync question. */
    static long nextAskInMinutes() {
        // Rounding absorbs the seconds the test itself takes: 14,400,000 ms ahead gives 240.
        return Math.round((AppData.getNextUpdateAsk() - UtilsDates.serverDateToDate().getTime()) / 60000.0);
    }

    static void pendingAndDue() {
        AppData.setHasUpdateOnServer(AppData.UPDT.pendente);
        // A next-ask time of 0 is already past, so the menu asks at once.
        AppData.setNextUpdateAsk(0);
    }

    @Test
    public void pendingUpdateAsksNoPostponesYesSynchronises() throws Exception {
        Backend.signInAndSynchronise();
        Date before = AppData.getDateSynchro();
        // The dropped table must come back through the sync, with five rows.
        AppCore.database().execSQL("DROP TABLE tbl_productsearch");
        pendingAndDue();

        MenuActivity menu = Backend.menu();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.question_synchro_message), shadowOf(ask).getMessage());
        Backend.click(ask, AlertDialog.BUTTON_NEGATIVE);
        // No postpones the question by 240 minutes and keeps the update pending.
        assertEquals(240, nextAskInMinutes());
        assertEquals(AppData.UPDT.pendente, AppData.getHasUpdateOnServer());

        AppData.setNextUpdateAsk(0);
        Backend.menu();
        Thread.sleep(1000);   // a new lastSynchro second
        Backend.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Backend.waitFor(Backend::synchronised);

        assertTrue(AppData.getDateSynchro().after(before));
        // After a finished sync the next question is 120 minutes away, and the brands get a real
        // synchro_at.
        assertEquals(120, nextAskInMinutes());
        assertEquals("5", Backend.query("select count(*) from tbl_productsearch"));
        assertNotEquals("1900-01-01 00:00:00", Backend.query("select synchro_at from tbl_brands where id_supplier = 11"));
    }

    @Test
    public void missingStoreForcesAMandatorySyncWithoutAsking() throws Exception {
        Backend.signInAndSynchronise();
        AppCore.database().execSQL("delete from tbl_store");
        // With the store deleted and the VerificaIDSTORE2 flag reset, verificaIdStore demands a
        // mandatory, forced sync.
        DAL.SetDBInfo("VerificaIDSTORE2", "false");
        updateDatabaseVersion.verificaIdStore();
        assertEquals(AppData.UPDT.obrigatorio, AppData.getHasUpdateOnServer());
        assertTrue(AppData.getForceSynchro());

        MenuActivity menu = Backend.menu();
        // A mandatory sync starts without showing the question dialog.
        assertNotEquals(menu.getString(R.string.question_synchro_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Backend.waitFor(Backend::synchronised);

        assertEquals("" + AppData.getIdStore(), Backend.query("select id_store from tbl_store"));
        // The store check is marked done once the store is back.
        assertEquals("true", DAL.GetDBInfo("VerificaIDSTORE2"));
        assertFalse(AppData.getForceSynchro());   // done: not forced again
    }

    @Test
    public void sairDropsTheAnswerOfTheRunningSync() throws Exception {
        Backend.signInAndSynchronise();
        Date before = AppData.getDateSynchro();
        pendingAndDue();
        Backend.menu();

        Backend.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The progress dialog of the running sync is open, and its negative button blocks that
        // sync's answer and moves the next question 120 minutes out.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ((AlertDialog) progress).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("true", DAL.GetDBInfo("BloqueiaDBSyncro"));
        assertEquals(120, nextAskInMinutes());

        // Once the block is lifted and the sync is idle, the dropped answer has left the sync date
        // and the pending state untouched.
        Backend.waitFor(() -> "false".equals(DAL.GetDBInfo("BloqueiaDBSyncro")) && Backend.syncIdle());
        assertEquals(before, AppData.getDateSynchro());
        assertEquals(AppData.UPDT.pendente, AppData.getHasUpdateOnServer());
    }

    @Test
    public void askServerUpdateSetsTheState() throws Exception {
        Backend.signInAndSynchronise();
        AppCore.database().execSQL("update tbl_user set updated_at = '2000-01-01 00:00:00'");   // no local change
        AppData.setNextUpdateAsk(0);
        Backend.menu();
        // With no local change, the background check sets the state to atualizado and the next ask
        // 180 minutes away.
        Backend.waitFor(() -> nextAskInMinutes() == 180);
        assertEquals(AppData.UPDT.atualizado, AppData.getHasUpdateOnServer());

        AppData.setDateSynchro("2001-01-01 00:00:00");   // the catalog changed since
        AppData.setNextUpdateAsk(0);
        Backend.menu();
        Backend.waitFor(() -> AppData.getHasUpdateOnServer() == AppData.UPDT.pendente);
        // A changed catalog also gives 180 minutes; only the state differs.
        assertEquals(180, nextAskInMinutes());
    }

    @Test
    public void answerForAnotherDeviceIsRolledBack() throws Exception {
        Backend.signInAndSynchronise();
        AppData.setDateSynchro("1900-01-01 00:00:00");   // the stand-in answers the whole catalog
        AppCore.database().execSQL("delete from tbl_product where id_product = 501");
        pendingAndDue();
        // The main looper is idled first, so nothing from sign-in is left queued.
        shadowOf(Looper.getMainLooper()).idle();

        new DBSynchro().execute();
        // The wait below lasts at most 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
            Thread.sleep(10);   // the answer is queued for the main thread
        long device = AppData.getIdDevice();
        AppData.setIdDevice(device + 1);   // the device signed in as another one meanwhile
        Backend.waitFor(Backend::syncIdle);
        // The device id is restored only after the answer has run, so its rows were checked
        // against the changed id.
        AppData.setIdDevice(device);

        // Product 501 stays deleted, the update stays pending, the question returns in 10 minutes
        // and the sync date does not advance.
        assertEquals("0", Backend.query("select count(*) from tbl_product where id_product = 501"));
        assertEquals(AppData.UPDT.pendente, AppData.getHasUpdateOnServer());
        assertEquals(10, nextAskInMinutes());
        assertEquals("1900-01-01 00:00:00", UtilsDates.convertDateToStringDefault(AppData.getDateSynchro()));
    }

    @Test
    public void theQuestionShowsOnTheMenuThatAsksAfterTheFirstIsGone() throws Exception {
        Backend.signInAndSynchronise();
        pendingAndDue();
        ActivityController<MenuActivity> first = Robolectric.buildActivity(MenuActivity.class).setup();
        Backend.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The first menu is answered No and destroyed before the second one asks.
        first.pause().stop().destroy();

        AppData.setNextUpdateAsk(0);
        MenuActivity menu = Backend.menu();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The dialog's base context is the second menu, so the question is not attached to the
        // destroyed one.
        assertSame(menu, ((ContextWrapper) ask.getContext()).getBaseContext());
    }

    @Test
    public void progressOnlyShowsOnTheActivityThatAsksAfterTheFirstIsGone() throws Exception {
        Backend.reset();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // progressOnly is a static dialog on the application; it is shown and dismissed on the
        // first activity before that activity is destroyed.
        ApplicationPraVender.showProgressOnly(first.get());
        ApplicationPraVender.dismissProgressOnly();
        first.pause().stop().destroy();

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationPraVender.showProgressOnly(second);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ApplicationPraVender.progressOnly.isShowing());
        // The reused dialog must now belong to the second activity.
        assertSame(second, ((ContextWrapper) ApplicationPraVender.progressOnly.getContext()).getBaseContext());
    }

    @Test
    public void aFailedAskRetriesTwoSecondsLaterWithoutHoldingTheMainThread() throws Exception {
        Backend.signInAndSynchronise();
        AppCore.database().execSQL("update tbl_user set updated_at = '2000-01-01 00:00:00'");   // no local change
        System.setProperty("pravender.api.url", "http://127.0.0.1:1");   // nothing listens there
        AskServerUpdate ask = new AskServerUpdate();
        Field tries = AskServerUpdate.class.getDeclaredField("tries");
        tries.setAccessible(true);
        long start = SystemClock.uptimeMillis();
        ask.execute(false);
        // The first attempt against the closed port counts one try.
        Backend.waitFor(() -> tries.getInt(ask) > 0);
        assertEquals(start, SystemClock.uptimeMillis());   // the main thread did not sleep

        Backend.start();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // With the server started and two seconds of looper time, the retry succeeds and sets the
        // next ask 180 minutes out without counting another try.
        Backend.waitFor(() -> nextAskInMinutes() == 180);
        assertEquals(1, tries.getInt(ask));
    }
}
