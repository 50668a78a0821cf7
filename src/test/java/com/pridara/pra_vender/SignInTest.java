/*
 * Runs MainActivity's sign-in paths under Robolectric against the local API that Backend starts.
 * The paths covered are Google and Facebook accounts added to the shadow AccountManager, a stored
 * email and token that skip sign-in, an app update first offered and then required, and the
 * network dropping before or during sign-in. Backend.reset and Backend.start give the hand-driven
 * tests an empty app and a running server, while signInAndSynchronise performs the whole sign-in
 * and first sync. The retry test points the pravender.api.url property at a closed port and then
 * back.
 */
package com.pridara.pra_vender;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.karumi.dexter.DexterActivity;
import com.pridara.pra_vender.API.Login.LoginProccess;
import com.pridara.pra_vender.API.Login.ServerDateTime;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.activity.MainActivity;
import com.pridara.pra_vender.activity.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in from MainActivity against the API stand-in: Google, Facebook, resume, update prompt, no network. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class SignInTest {

    @Test
    public void googleSignInLogsInLoadsTheBrandsAndOpensTheMenu() throws Exception {
        // signInAndSynchronise returns the menu it opened, so a non-null result means sign-in
        // ended on the menu.
        assertNotNull(Backend.signInAndSynchronise("ana@example.com"));

        assertEquals("token-ana@example.com", AppData.getAccessToken());
        assertEquals(LoginProccess.Status.sucesso.ordinal(), AppCore.getLoginProgress());
        // The device key must lie between 1 and 2^30 - 1, since 1 << 30 is 1073741824.
        assertTrue(AppData.getIdDevice() > 0 && AppData.getDeviceKey() > 0 && AppData.getDeviceKey() < (1 << 30));
        // The user row must be linked to the store held in AppData.
        assertEquals("" + AppData.getIdUser(), Backend.query("select id_user from tbl_user where id_store = ?", "" + AppData.getIdStore()));
        // getBrands' dd/MM/yyyy dates are stored as yyyy-MM-dd
        assertEquals("2024-01-10 09:00:00", Backend.query("select created_at from tbl_supplier where id_supplier = 11"));
        // The first sync loads four brands, of which only Jequiti is selected.
        assertEquals("4", Backend.query("select count(*) from tbl_brands"));
        assertEquals("Jequiti", Backend.query("select fantasy_name from tbl_supplier s join tbl_brands b on b.id_supplier = s.id_supplier where b.selected = 'True'"));
    }

    @Test
    public void facebookSignInGetsTheEmailAndOpensTheMenu() throws Exception {
        Backend.reset();
        Backend.start();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("bia@example.com", "com.facebook.auth.login"));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.facebookLoginButton).performClick();
        // MainActivity finishes when it hands over to the menu, so finishing marks the end of the
        // asynchronous sign-in.
        Backend.waitFor(() -> main.isFinishing());

        assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("bia@example.com", AppData.getUserEmail());
        assertEquals(LoginProccess.Status.sucesso.ordinal(), AppCore.getLoginProgress());
        assertEquals("4", Backend.query("select count(*) from tbl_brands"));
    }

    @Test
    public void resumeWithStoredEmailAndTokenGoesStraightToTheMenu() throws Exception {
        Backend.signInAndSynchronise();

        // setup runs onCreate through onResume; with email and token stored, the activity must
        // start the menu and finish at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerAppVersionIsOfferedThenRequired() throws Exception {
        Backend.signInAndSynchronise();
        // A tbl_appMessage row for a version one above the installed one, with a message and a
        // market link, makes MainActivity offer an update.
        AppCore.database().execSQL("insert into tbl_appMessage values (?, ?, ?, ?, ?)",
                new Object[]{999, AppData.getAppVersion() + 1, 1, "Nova versão", "market://details?id=x"});

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nova versão", shadowOf(optional).getMessage());
        // Declining the first offer still lets the app go on to the menu.
        Backend.click(optional, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        // The second launch shows a new dialog whose negative button is hidden, so the update can
        // no longer be declined.
        assertTrue(required != optional && required.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        Backend.click(required, AlertDialog.BUTTON_POSITIVE);
        Intent update = shadowOf(main).getNextStartedActivity();
        // Accepting opens the market link; no menu follows and MainActivity stays open.
        assertEquals("market://details?id=x", update.getDataString());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void withoutNetworkTheSignInWarns() throws Exception {
        Backend.reset();
        Backend.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sign_in_button).performClick();
        // A Google sign-in click without a network shows the no-connection dialog instead of
        // signing in.
        assertEquals(main.getString(R.string.network_title_no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        AppData.setUserEmail("carla@example.com");
        AppData.setAccessToken("token-carla@example.com");
        // With email and token saved, a new MainActivity tries to resume the session, and offline
        // it warns with a toast.
        AppCore.SavePreferences();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Verifique sua internet antes de continuar.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the progress dialog is gone
    }

    @Test
    public void googleTokenArrivingOfflineWarns() throws Exception {
        Backend.reset();
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granting GET_ACCOUNTS and adding one Google account lets the sign-in click start the
        // permission flow.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("dora@example.com", "com.google"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sign_in_button).performClick();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);   // the network drops before the token arrives
        // Running the DexterActivity the click started lets the permission result come back after
        // the network is gone.
        Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Backend.waitFor(() -> "Verifique sua internet antes de continuar.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serverTimeRetriesTwoSecondsAfterANetworkFailureWithoutHoldingTheMainThread() throws Exception {
        Backend.reset();
        String url = Backend.start();
        AppCore.startUp(RuntimeEnvironment.getApplication());
        // An offset of an hour must be replaced by the measured one, within a minute, once the
        // server answers.
        AppData.setOffsetServer(3600);
        System.setProperty("pravender.api.url", "http://127.0.0.1:1");   // nothing listens there
        ServerDateTime time = new ServerDateTime();
        Field tries = ServerDateTime.class.getDeclaredField("tries");
        tries.setAccessible(true);
        long start = SystemClock.uptimeMillis();
        time.execute();
        // The first attempt fails on the closed port and counts one try.
        Backend.waitFor(() -> tries.getInt(time) > 0);
        assertEquals(start, SystemClock.uptimeMillis());   // the main thread did not sleep

        System.setProperty("pravender.api.url", url);
        // Restoring the URL and advancing the main looper two seconds releases the single retry.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Backend.waitFor(() -> Math.abs(AppData.getOffsetServer()) < 60);
        // tries stays at 1, so the successful retry did not add to the counter.
        assertEquals(1, tries.getInt(time));
    }

    @Test
    public void clearParamsForgetsTheStoredSignIn() throws Exception {
        Backend.reset();
        AppCore.startUp(RuntimeEnvironment.getApplication());
        AppData.setUserEmail("eva@example.com");
        AppData.setAccessToken("token-eva@example.com");
        AppCore.SavePreferences();

        // clearParams removes the stored sign-in, so reloading the preferences gives an empty
        // email and token.
        AppCore.clearParams();
        AppCore.loadParams();
        assertEquals("", AppData.getUserEmail());
        assertEquals("", AppData.getAccessToken());
    }
}
