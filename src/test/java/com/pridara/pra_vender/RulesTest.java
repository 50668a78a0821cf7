/*
 * Checks the rules that sync and sign-in depend on, with most tests starting from
 * Backend.signInAndSynchronise. synchronise raises the pending flag, runs DBSynchro and waits
 * until Backend reports it finished, then returns the task so uploaded can read the table names it
 * packed. Some tests reach private state: tries reads LoginProccess's attempt counter by
 * reflection. The deletes test builds a synchronisation package by hand and posts it as a second
 * device through the app's own Retrofit interfaces.
 */
package com.pridara.pra_vender;

import android.os.Looper;
import android.os.SystemClock;

import com.pridara.pra_vender.API.DatabaseSynchro.DBSynchro;
import com.pridara.pra_vender.API.Login.LoginProccess;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.activity.MainActivity;
import com.pridara.pra_vender.database.guid.PVGuid;
import com.pridara.pra_vender.database.models.UserControl;
import com.pridara.pra_vender.procedures.Brands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules sign-in and synchronisation rest on: key session, GUIDs, upload window, deletes, login states. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class RulesTest {

    /**
     * Lists the table names in the order DBSynchro placed them in its outgoing package, so tests
     * can check which tables went up and which went last.
     */
    static List<String> uploaded(DBSynchro sync) {
        List<String> names = new ArrayList<>();
        for (DBSynchro.SynchroTable t : sync.synchroPkg.tables)
            names.add(t.name);
        return names;
    }

    static DBSynchro synchronise() throws Exception {
        // The pending flag is raised before every run, as each test here expects an upload to
        // happen.
        AppData.setHasUpdateOnServer(AppData.UPDT.pendente);
        DBSynchro sync = new DBSynchro();
        sync.execute();
        Backend.waitFor(Backend::synchronised);
        return sync;
    }

    @Test
    public void keySessionCarriesItsOwnCheckDigits() {
        String ks = AppCore.makeKeySession();
        assertTrue(AppCore.validatedKeySession(ks));
        char last = ks.charAt(ks.length() - 1);
        // The last character is replaced by a different one ('9' wraps to '0'), so a single wrong
        // check character must fail validation; a lone blank also fails.
        assertFalse(AppCore.validatedKeySession(ks.substring(0, ks.length() - 1) + (last == '9' ? '0' : (char) (last + 1))));
        assertFalse(AppCore.validatedKeySession(" "));
    }

    @Test
    public void nextGuidCarriesTheTableAndDeviceKeyAndSkipsUsedKeys() throws Exception {
        Backend.signInAndSynchronise();
        PVGuid next = new PVGuid(AppCore.dal().getNextGUID("tbl_brands"));
        // The next GUID for tbl_brands decodes to table number 42 and this device's key.
        assertEquals(42, next.getTabela());
        assertEquals(AppData.getDeviceKey(), next.getChave());
        // A GUID one sequence step ahead is built with the same table and device key and inserted,
        // so getNextGUID must skip it: if next was sequence n, the insert takes n+1 and the answer
        // is n+2.
        long used = new PVGuid((short) 3, (int) AppData.getDeviceKey()).getGuid((short) 42, next.getSequencia() + 1);
        AppCore.database().execSQL("insert into tbl_brands (id_brands) values (?)", new Object[]{used});
        assertEquals(next.getSequencia() + 2, new PVGuid(AppCore.dal().getNextGUID("tbl_brands")).getSequencia());
    }

    @Test
    public void uploadTakesRowsChangedSinceTenSecondsBeforeTheLastSync() throws Exception {
        Backend.signInAndSynchronise();
        // The last sync is set an hour after the server's current time, so rows saved now are an
        // hour older than it.
        Date last = new Date(UtilsDates.serverDateToDate().getTime() + 3600000);
        AppData.setDateSynchro(UtilsDates.convertDateToStringDefault(last));
        Brands brands = new Brands();
        brands.Get();
        brands.Save();   // saved now: an hour before the last sync
        // tbl_user is stamped 5 s before the last sync, inside the 10-second margin, while the
        // brands saved above fall outside it, so only tbl_user goes up.
        AppCore.dal().setPathUpdated("tbl_user", AppData.getIdUser(), UtilsDates.convertDateToStringDefault(new Date(last.getTime() - 5000)));

        assertEquals(Arrays.asList("tbl_user"), uploaded(synchronise()));
        // The local brand selection is still in place after the sync.
        assertEquals("True", Backend.query("select selected from tbl_brands b join tbl_supplier s on s.id_supplier = b.id_supplier where fantasy_name = 'Jequiti'"));
    }

    @Test
    public void deletesGoUpAndComeDownFromOtherDevices() throws Exception {
        Backend.signInAndSynchronise("dora@example.com");
        new UserControl().setValue("videoVisto", "sim");
        new UserControl().setValue("avisoVisto", "sim");
        synchronise();
        String gone = Backend.query("select id_userControl from tbl_userControl where functionName = 'videoVisto'");
        String kept = Backend.query("select id_userControl from tbl_userControl where functionName = 'avisoVisto'");

        // simpleDelete records the deleted id in tbl_delete together with its table number, 68 for
        // tbl_userControl.
        AppCore.dal().simpleDelete("tbl_userControl", "id_userControl = ?", new String[]{gone});
        assertEquals("68", Backend.query("select table_number from tbl_delete where id_deleted = ?", gone));
        DBSynchro sync = synchronise();
        List<String> tables = uploaded(sync);
        // tbl_delete must be the last table uploaded, and the successful sync leaves it empty.
        assertEquals("tbl_delete", tables.get(tables.size() - 1));
        assertEquals("0", Backend.query("select count(*) from tbl_delete"));

        // another device of the same user deletes the other row, through the app's own API classes
        Retrofit api = new Retrofit.Builder().baseUrl(AppData.getURL("")).addConverterFactory(GsonConverterFactory.create()).build();
        // Logging in again with the same email through the login API gives a second id_device and
        // deviceKey for the same user.
        LoginProccess.LoginSend login = new LoginProccess().new LoginSend();
        login.email = "dora@example.com";
        login.keySession = AppCore.makeKeySession();
        LoginProccess.LoginReceiver other = api.create(LoginProccess.LoginInterface.class).getService(login).execute().body();
        DBSynchro.SynchroModel up = sync.new SynchroModel();
        up.id_device = other.idDevice;
        up.deviceKey = other.deviceKey;
        // Each request carries a fresh key session and the server's current time as lastSynchro.
        up.keySession = AppCore.makeKeySession();
        up.lastSynchro = UtilsDates.serverDateToString();
        DBSynchro.SynchroTable delete = sync.new SynchroTable();
        delete.name = "tbl_delete";
        DBSynchro.SynchroRow row = sync.new SynchroRow();
        row.key = "1";
        // The tbl_delete row's columns are the table number, the deleted id and a time, the same
        // shape simpleDelete stored locally.
        row.columns = Arrays.asList("68", kept, up.lastSynchro);
        delete.rows.add(row);
        up.tables.add(delete);
        assertEquals(0, api.create(DBSynchro.SynchroInterface.class).getService(up).execute().body().messageCode);

        // This device's next sync must bring the other device's delete down and remove the kept
        // row.
        synchronise();
        assertNull(Backend.query("select id_userControl from tbl_userControl where id_userControl = ?", kept));
    }

    @Test
    public void loginStates() throws Exception {
        Backend.signInAndSynchronise();
        AppCore.setLoginProgress(LoginProccess.Status.parado);
        synchronise();   // a sync with no login signs in first, then synchronises
        assertEquals(LoginProccess.Status.sucesso.ordinal(), AppCore.getLoginProgress());
        // After that combined run, the login no longer counts as running a sync.
        assertFalse(AppCore.isLoginExecSynchro());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        AppCore.setLoginProgress(LoginProccess.Status.ativo);
        LoginProccess login = new LoginProccess();
        login.execute(main);   // one at a time
        // With a login already ativo, execute returns before any attempt, so tries stays 0.
        assertEquals(0, tries(login));

        AppCore.setLoginProgress(LoginProccess.Status.parado);
        AppData.setUserEmail("");   // the stand-in refuses a login without email
        login.execute(main);
        // each refusal retries (2 s apart) until the retries are used up, then it stays on falha3
        Backend.waitFor(() -> {
            // Each poll advances the main looper 2 s to release the next delayed retry; the wait
            // ends once more than three attempts have run and the status is falha3.
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            return tries(login) > 3 && AppCore.getLoginProgress() == LoginProccess.Status.falha3.ordinal();
        });
    }

    @Test
    public void aRefusalRetriesOnceTwoSecondsLaterWithoutHoldingTheMainThread() throws Exception {
        Backend.signInAndSynchronise();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        AppCore.setLoginProgress(LoginProccess.Status.parado);
        AppData.setUserEmail("");   // refused with an error body
        LoginProccess login = new LoginProccess();
        // Robolectric's paused main looper moves uptime only when told to, so an unchanged uptime
        // after the first attempt shows the retry was scheduled, not slept.
        long start = SystemClock.uptimeMillis();
        login.execute(main);
        Backend.waitFor(() -> tries(login) > 0);
        assertEquals(1, tries(login));
        assertEquals(start, SystemClock.uptimeMillis());   // the main thread did not sleep

        // Two seconds of looper time release exactly one retry.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Backend.waitFor(() -> tries(login) > 1);
        assertEquals(2, tries(login));
    }

    static int tries(LoginProccess login) throws Exception {
        // tries is private, so reflection reads the number of attempts made so far.
        Field f = LoginProccess.class.getDeclaredField("tries");
        f.setAccessible(true);
        return f.getInt(login);
    }
}
