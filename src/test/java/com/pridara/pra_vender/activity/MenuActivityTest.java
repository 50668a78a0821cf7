/*
 * Exercises the signed-in menu screen under Robolectric: what each button and option starts, the
 * payments badge, the store prompt on dimmed buttons, the tutorial and profile prompts, and the
 * exit dialog. Each test begins with Backend.signInAndSynchronise, and most then call drain so
 * that the queue of started activities holds only what the test triggers. The click helper
 * performs the click, runs the main looper, then pops the next started intent. That intent is null
 * when the click only opened a dialog. Values stored through DAL, such as the payments counter and
 * the profile check's last run time, carry state between separate MenuActivity instances built
 * within one test.
 */
package com.pridara.pra_vender.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Backend;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.database.dal.DAL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu screen (MenuActivity + MenuFragment) and what it opens, on a signed-in, synchronised app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class MenuActivityTest {

    /**
     * Dialog buttons and screen changes post their work, so tests call this after a click and
     * before reading the outcome.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the menu and returns the screen it started. */
    static Intent click(MenuActivity menu, int id) {
        menu.findViewById(id).performClick();
        idle();
        return shadowOf(menu).getNextStartedActivity();
    }

    static String target(Intent intent) {
        // Throws NullPointerException for a null intent or one without an explicit component, so
        // pass it only intents that target an activity class.
        return intent.getComponent().getClassName();
    }

    /**
     * Pops started intents until none remain; otherwise starts left over from sign-in would be
     * read by the next getNextStartedActivity.
     */
    static void drain(MenuActivity menu) {
        while (shadowOf(menu).getNextStartedActivity() != null) ;
    }

    @Test
    public void buttonsOpenCatalogProfileAndAboutWithNameAndVersion() throws Exception {
        MenuActivity menu = Backend.signInAndSynchronise();
        drain(menu);
        assertEquals(ProductListActivity.class.getName(), target(click(menu, R.id.catalogoMenuButton)));
        assertEquals(PerfilActivity.class.getName(), target(click(menu, R.id.perfilButton)));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, click(menu, R.id.aboutButton)).setup().get();
        // The about screen puts a TextView first in frame_layout, and its text is the app name and
        // the version on two lines.
        TextView text = (TextView) ((android.view.ViewGroup) about.findViewById(R.id.frame_layout)).getChildAt(0);
        assertEquals("Pra Vender\nVersão 3.7.5", text.getText().toString());
        assertEquals("Sobre", about.getSupportActionBar().getTitle());
    }

    @Test
    public void paymentsBadgeCountsVisitsAndThePageHidesItsSpinnerWhenLoaded() throws Exception {
        MenuActivity menu = Backend.signInAndSynchronise();
        drain(menu);
        // The new-charge marker is visible after a fresh synchronise.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.marcadorNovoCobranca).getVisibility());

        Intent payments = click(menu, R.id.pagamentosMenuButton);
        // Each click on the payments button raises the TagNovoPagamento counter stored through
        // DAL, so one click gives 1.
        assertEquals("1", DAL.GetDBInfo("TagNovoPagamento"));
        PagamentoActivity page = Robolectric.buildActivity(PagamentoActivity.class, payments).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        View spinner = page.findViewById(R.id.levy_loading_spinner);
        // The spinner stays visible until the WebView client's onPageFinished runs; it is called
        // by hand here because the test WebView never finishes a load on its own.
        assertEquals("https://www.asaas.com/parceiros/pravender", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, spinner.getVisibility());

        click(menu, R.id.pagamentosMenuButton);
        click(menu, R.id.pagamentosMenuButton);
        // After two more clicks the counter is 2, and at that count a newly built menu hides the
        // marker.
        assertEquals("2", DAL.GetDBInfo("TagNovoPagamento"));
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.marcadorNovoCobranca).getVisibility());
    }

    @Test
    public void theSixDimmedButtonsOfferTheMultiBrandAppInTheStore() throws Exception {
        MenuActivity menu = Backend.signInAndSynchronise();
        drain(menu);
        int[] dimmed = {R.id.vendasMenuButton, R.id.clientesMenuButton, R.id.entregaMenuButton,
                R.id.pedidosMenuButton, R.id.estoqueMenuButton, R.id.caixaMenuButton};
        for (int id : dimmed) {
            // Each of the six buttons is drawn at alpha 0.25 and starts nothing when clicked; it
            // opens a non-cancelable dialog instead.
            assertEquals(0.25f, menu.findViewById(id).getAlpha(), 0.001f);
            assertNull(click(menu, id));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Versão multimarcas", shadowOf(dialog).getTitle());
            assertFalse(shadowOf(dialog).isCancelable());
            // The positive button opens a VIEW intent for the store page of this app's package.
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent market = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=com.pridara.pra_vender", market.getDataString());
        }
    }

    @Test
    public void theStorePromptWithoutAStoreAppLeavesTheMenuOpen() throws Exception {
        MenuActivity menu = Backend.signInAndSynchronise();
        drain(menu);
        shadowOf(menu.getApplication()).checkActivities(true);   // no app handles market: links
        // With activity checking on, the store intent cannot resolve, yet the test expects nothing
        // started and the menu still open.
        assertNull(click(menu, R.id.vendasMenuButton));
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void optionsMenuHelpTutorialAndSynchronise() throws Exception {
        MenuActivity menu = Backend.signInAndSynchronise();
        drain(menu);
        // Options are fired by id through the toolbar's menu rather than by clicking views.
        Menu options = menu.getToolbar().getMenu();

        options.performIdentifierAction(R.id.ajuda, 0);
        idle();
        // The help dialog's message names the screen fragment currently shown.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Tela: MenuFragment"));

        options.performIdentifierAction(R.id.assistir_video_tutorial, 0);
        idle();
        Intent video = shadowOf(menu).getNextStartedActivity();
        // The tutorial option asks for immediate playback through the VIDEO_INSTANT_PLAY extra.
        assertTrue(video.getBooleanExtra(YoutubeVideoActivity.VIDEO_INSTANT_PLAY, false));
        YoutubeVideoActivity player = Robolectric.buildActivity(YoutubeVideoActivity.class, video).setup().get();
        idle();
        // The player's view shows the id of the video it was asked to play.
        assertEquals("YouTube: jGCLXyTmc1o", ((TextView) player.findViewById(R.id.youtube_view)).getText().toString());
        assertTrue(player.isFinishing());   // the stand-in plays the video to its end

        options.performIdentifierAction(R.id.synchro, 0);
        idle();
        Dialog question = ShadowDialog.getLatestDialog();
        // While a network is active, synchronise shows a confirmation question first instead of
        // starting at once.
        assertTrue(question.isShowing());
        assertEquals(menu.getString(R.string.question_synchro_message2), shadowOf((AlertDialog) question).getMessage().toString());
        question.dismiss();

        // With no active network, the same option stops at a toast asking the user to check the
        // connection.
        ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        options.performIdentifierAction(R.id.synchro, 0);
        idle();
        assertEquals("Verifique sua internet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void automaticTutorialOnceThenLaterShowsTheToastBackOnTheMenu() throws Exception {
        MenuActivity first = Backend.signInAndSynchronise();
        // Backend.tutorial is expected to hold the intent that the automatic tutorial started
        // during sign-in; it is read before drain empties the queue.
        Intent video = Backend.tutorial;
        assertEquals(YoutubeVideoActivity.class.getName(), target(video));
        drain(first);

        // A second menu must start no tutorial, because the first one already did.
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        assertNull(shadowOf(menu.get()).getNextStartedActivity());   // once per key

        // Same order as when one activity covers another: the menu pauses, the player comes up,
        // then the menu stops.
        ActivityController<YoutubeVideoActivity> player = Robolectric.buildActivity(YoutubeVideoActivity.class, video);
        menu.pause();
        player.setup();
        menu.stop();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, choice.getButton(Dialog.BUTTON_NEGATIVE).getVisibility());   // no "never" here
        // The neutral button means later: the player finishes and the menu shows the custom toast
        // when it resumes.
        choice.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(player.get().isFinishing());

        menu.restart().start().resume();
        idle();
        assertEquals(R.id.toast_layout_root, ShadowToast.getLatestToast().getView().getId());

        // Cleared so that the toast checked after the second round can only come from that round.
        ShadowToast.reset();
        player = Robolectric.buildActivity(YoutubeVideoActivity.class, video);
        menu.pause();
        player.setup();
        menu.stop();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();   // watch
        idle();
        assertTrue(player.get().isFinishing());   // the stand-in plays the video to its end
        // Watching to the end also ends with the custom toast when the menu resumes.
        menu.restart().start().resume();
        idle();
        assertEquals(R.id.toast_layout_root, ShadowToast.getLatestToast().getView().getId());
    }

    @Test
    public void mandatoryProfilePromptAsksTwiceWithLaterThenOnlyOkWhichOpensTheProfile() throws Exception {
        Backend.signInAndSynchronise();
        MenuActivity menu = null;
        android.support.v7.app.AlertDialog prompt = null;
        // Three visits, each after moving the last run a day back; visits 1 and 2 offer the
        // negative (later) button and take it, and visit 3 hides it so only OK remains.
        for (int visit = 1; visit <= 3; visit++) {
            aDayLater();
            menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
            idle();
            prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            assertEquals(visit < 3 ? View.VISIBLE : View.GONE, prompt.getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
            if (visit < 3)
                prompt.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        }
        // Clears the starts made by the three menus, so the profile screen is the next intent
        // after OK.
        drain(menu);
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PerfilActivity.class.getName(), target(shadowOf(menu).getNextStartedActivity()));
    }

    /** The profile check runs at most once per tbl_link QtVezExecutaMs_New (a day in the catalog). */
    static void aDayLater() {
        // Stores now minus 86,400,000 ms (24 hours) as the last run time, so the next check sees
        // that a full day has passed.
        DAL.SetDBInfo("UmaVezPorParametro", "" + (new Date().getTime() - 86400000L));
    }

    @Test
    public void profilePromptWaitsADayBetweenAsks() throws Exception {
        Backend.signInAndSynchronise();
        aDayLater();
        Robolectric.buildActivity(MenuActivity.class).setup();
        idle();
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Later dismisses the prompt without opening the profile.
        prompt.getButton(Dialog.BUTTON_NEGATIVE).performClick();

        Robolectric.buildActivity(MenuActivity.class).setup();   // the same day: no prompt
        idle();
        // The latest dialog is still the dismissed one, so the second menu built the same day made
        // no new prompt.
        assertTrue(prompt == ShadowDialog.getLatestDialog() && !prompt.isShowing());

        aDayLater();
        Robolectric.buildActivity(MenuActivity.class).setup();
        idle();
        // After another day, a new prompt is made and shown.
        assertTrue(ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MenuActivity menu = Backend.signInAndSynchronise();
        // Back opens an exit dialog; negative keeps the menu open, and positive finishes it.
        menu.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sair", shadowOf(exit).getTitle());
        exit.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(menu.isFinishing());
    }
}
