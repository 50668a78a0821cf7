/*
 * Drives MarcasActivity under Robolectric in its leads, order-brand and product-filter modes, and
 * checks the brand fix-up that starting MenuActivity applies. Each test signs in and synchronises
 * through Backend, then builds MarcasActivity from an intent. That intent is either the one the
 * menu button started or one that carries a mode string under the R.string.marcas extra key. The
 * test lays out the screen's RecyclerView so that rows exist, then checks titles, started intents
 * or the activity result. The title helper only works after list has laid the RecyclerView out,
 * because no row views exist before layout.
 */
package com.pridara.pra_vender.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Backend;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.database.dal.DAL;
import com.pridara.pra_vender.database.models.Brand;
import com.pridara.pra_vender.procedures.Brands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MarcasActivity's leads and order-brand modes, and the menu's single-brand fix-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class MarcasActivityTest {

    /**
     * Runs the tasks posted to the main looper, so dialog clicks and resumed screens have taken
     * effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // RecyclerView creates row views only during layout; measuring and laying out on a 480x800
        // box lets getChildAt return the rows that fit.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String title(RecyclerView list, int position) {
        // position is a child index among laid-out rows, which equals the adapter position only
        // while the list is unscrolled.
        return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void leadsListTheBrandLinksOpenTheirAddressAndNeverStopsAllTutorials() throws Exception {
        // The returned server string is the prefix expected in the lead address opened at the end.
        String server = Backend.start();
        MenuActivity menu = Backend.signInAndSynchronise();
        while (shadowOf(menu).getNextStartedActivity() != null) ;
        // The loop above empties the menu's queue of started intents, so the next one read after
        // this click is the leads screen and not a start left over from sign-in.
        menu.findViewById(R.id.desejaSerRevendedorButton).performClick();
        ActivityController<MarcasActivity> leads = Robolectric.buildActivity(MarcasActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        assertEquals("Quero ser revendedor(a)", leads.get().getSupportActionBar().getTitle());
        RecyclerView rows = list(leads.get());
        // Three rows are expected; row 1 is the brand whose link is tapped at the end.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Natura", title(rows, 1));

        // Opening the leads screen queues a tutorial video activity, which is read here before
        // anything else is started.
        Intent video = shadowOf(leads.get()).getNextStartedActivity();
        assertEquals(YoutubeVideoActivity.class.getName(), video.getComponent().getClassName());
        ActivityController<YoutubeVideoActivity> player = Robolectric.buildActivity(YoutubeVideoActivity.class, video);
        // Pause, player setup, then stop follows Android's order when one activity covers another.
        leads.pause();
        player.setup();
        leads.stop();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(Dialog.BUTTON_NEGATIVE).performClick();   // "never"
        // After the negative choice, the player is expected to finish itself.
        idle();
        assertTrue(player.get().isFinishing());
        // Bringing the leads screen back to the front shows the custom toast, which is identified
        // by its root layout id.
        leads.restart().start().resume();
        idle();
        assertEquals(R.id.toast_layout_root, ShadowToast.getLatestToast().getView().getId());
        // Choosing never must set every tutorial flag listed below, not only the one for this
        // screen.
        SharedPreferences prefs = menu.getSharedPreferences(menu.getString(R.string.pravender_shared_preferences), 0);
        for (int key : new int[]{R.string.preferences_video_tutorial_geral, R.string.preferences_video_tutorial_catalogo,
                R.string.preferences_video_tutorial_vendas, R.string.preferences_video_tutorial_revendedora,
                R.string.preferences_video_tutorial_entrega, R.string.preferences_video_tutorial_pedidos,
                R.string.preferences_video_tutorial_estoque, R.string.preferences_video_tutorial_caixa})
            assertTrue(prefs.getBoolean(menu.getString(key), false));

        // Tapping the row's ripple view opens a VIEW intent whose data is the server prefix plus a
        // path for that brand.
        Backend.tap(rows.getChildAt(1).findViewById(R.id.ripple));
        Intent open = shadowOf(leads.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server + "/leads/natura", open.getDataString());
    }

    @Test
    public void orderBrandSelectionListsTheSelectedBrandAndReturnsIt() throws Exception {
        MenuActivity menu = Backend.signInAndSynchronise();
        // This mode string selects order-brand mode, which has its own title and lists only one
        // brand with this data.
        Intent ask = new Intent(menu, MarcasActivity.class).putExtra(menu.getString(R.string.marcas), "PedidoParaMarcaFragment");
        MarcasActivity brands = Robolectric.buildActivity(MarcasActivity.class, ask).setup().get();
        assertEquals("Selecione a marca do pedido", brands.getSupportActionBar().getTitle());
        RecyclerView rows = list(brands);
        assertEquals(1, rows.getAdapter().getItemCount());

        // A tap sets RESULT_OK, puts the chosen Brand serialised under SelectedBrand, and finishes
        // the screen.
        Backend.tap(rows.getChildAt(0).findViewById(R.id.ripple));
        assertEquals(Activity.RESULT_OK, shadowOf(brands).getResultCode());
        Brand selected = (Brand) shadowOf(brands).getResultIntent().getSerializableExtra("SelectedBrand");
        assertEquals("11", selected.getCode());
        assertEquals("Jequiti", selected.getName());
        assertTrue(brands.isFinishing());
    }

    @Test
    public void productListFilterOpensWithTheSelectedBrandsOnly() throws Exception {
        MenuActivity menu = Backend.signInAndSynchronise();
        // In product-list filter mode only the selected brands are listed, which is one row here.
        Intent ask = new Intent(menu, MarcasActivity.class).putExtra(menu.getString(R.string.marcas), "ProductListFragment");
        MarcasActivity brands = Robolectric.buildActivity(MarcasActivity.class, ask).setup().get();
        RecyclerView rows = list(brands);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Jequiti", title(rows, 0));
    }

    @Test
    public void singleBrandFixUpSelectsOnlyTheAppsBrandAndOnlyOnce() throws Exception {
        Backend.signInAndSynchronise();
        Brands brands = new Brands();
        // Get fills list from the brand table; after synchronising, only the brand named in the
        // assertion is selected, and every brand is then marked selected.
        brands.Get();
        for (Brands.tbl_brands brand : brands.list) {
            assertEquals(brand.getFantasy_name(), brand.getFantasy_name().equals("Jequiti"), brand.getSelected());
            brand.setSelected(true);
        }
        // setMultimarca must already read sim before Save, so the fix-up does not run again.
        assertEquals("sim", DAL.GetDBInfo("setMultimarca"));
        brands.Save();

        // Starting the menu again is where a second fix-up would undo the selections; Get reloads
        // list so that the loop checks the stored values.
        Robolectric.buildActivity(MenuActivity.class).setup();
        brands.Get();
        for (Brands.tbl_brands brand : brands.list)
            assertTrue(brand.getFantasy_name(), brand.getSelected());
    }
}
