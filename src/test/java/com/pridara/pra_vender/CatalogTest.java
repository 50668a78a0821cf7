/*
 * Robolectric tests of the product list and product screens: each signs in and synchronises
 * through Backend, opens the list from the menu's catalog button and follows started intents by
 * hand with next(). Most tests use the JVM-wide seeded server; signInWithCatalog instead starts a
 * second ApiStandIn on an edited copy of the seed JSON and records it in server so stopServer can
 * stop it and point the app back. Views are laid out at a fixed 480x800 and the main looper is
 * idled after each action, because rows, paging and menu results only appear after posted work
 * runs.
 */
package com.pridara.pra_vender;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Utils.Inventory;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.activity.DefaultActivity;
import com.pridara.pra_vender.activity.MenuActivity;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.activity.ProductListActivity;
import com.rey.material.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Consumer;

import standin.api.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalog (scope 2D), from the menu's Catalog button, on the stand-in's synchronised catalog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogTest {

    /**
     * Set only by signInWithCatalog; stopServer stops it and then calls Backend.start(), which,
     * with the seed URL restored in standin.api.started, points pravender.api.url back at the
     * shared server for the next test.
     */
    private ApiStandIn server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
            Backend.start();
        }
    }

    @Test
    public void listShowsTheSelectedBrandWithStockAndTutorialTipsResetTheirFlags() throws Exception {
        MenuActivity menu = Backend.signInAndSynchronise();
        // Stock for product 501 is saved before the list opens so its first row can show "estoque
        // 3".
        Inventory stock = new Inventory(501);
        stock.addAmount(3);
        stock.save();
        ProductListActivity list = openCatalog(menu);

        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recycler_view);
        assertEquals(3, rv.getAdapter().getItemCount());   // Jequiti's 3 products, not Avon's
        View row = rv.getChildAt(0);
        assertEquals("Colônia Flor de Laranjeira", text(row, R.id.name));
        assertEquals("12345", text(row, R.id.code));
        assertEquals("pág.4", text(row, R.id.page));
        assertEquals("R$49.90", text(row, R.id.price));
        assertEquals("25 ml", text(row, R.id.volume));
        assertEquals("Jequiti", text(row, R.id.brandTextView));
        assertEquals("estoque 3", text(row, R.id.estoque));
        waitForStandInImage((ImageView) row.findViewById(R.id.image));

        String search = list.getString(R.string.preferences_tutorial_product_list_fragment_search);
        String filter = list.getString(R.string.preferences_tutorial_product_list_fragment_filter);
        // Both tutorial flags are set true first so that the step-by-step menu item, which turns
        // them false, has an effect to check.
        UtilCore.saveEditPreferences(list, search, true);
        UtilCore.saveEditPreferences(list, filter, true);
        menu(list, R.id.passo_a_passo);
        assertFalse(UtilCore.readPreferences(list, search));
        assertFalse(UtilCore.readPreferences(list, filter));
    }

    @Test
    public void aRowReusedForAProductInStockShowsItsStock() throws Exception {
        MenuActivity menu = Backend.signInAndSynchronise();
        Inventory stock = new Inventory(501);
        stock.addAmount(3);
        stock.save();
        RecyclerView rv = (RecyclerView) openCatalog(menu).findViewById(R.id.recycler_view);
        // Row 1 has no stock, so its stock label starts hidden; rebinding it to position 0 checks
        // that binding sets the visibility both ways rather than only hiding it.
        RecyclerView.ViewHolder row = rv.getChildViewHolder(rv.getChildAt(1));   // a product with no stock
        assertEquals(View.GONE, row.itemView.findViewById(R.id.estoque).getVisibility());

        rv.getAdapter().bindViewHolder(row, 0);   // scrolling reuses it for product 501
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.estoque).getVisibility());
        assertEquals("estoque 3", text(row.itemView, R.id.estoque));
    }

    @Test
    public void listRecreatedFromSavedStateShowsTheProductsAndSearches() throws Exception {
        Backend.signInAndSynchronise().findViewById(R.id.catalogoMenuButton).performClick();
        // recreate destroys and rebuilds the activity through its saved instance state, the path
        // that the product count and the search must survive.
        ActivityController<ProductListActivity> screen = Robolectric.buildActivity(ProductListActivity.class, next(ProductListActivity.class)).setup();
        screen.recreate();
        RecyclerView rv = (RecyclerView) screen.get().findViewById(R.id.recycler_view);
        layout(rv);
        assertEquals(3, rv.getAdapter().getItemCount());
        SearchView search = (SearchView) ((DefaultActivity) screen.get()).getToolbar().getMenu().findItem(R.id.search).getActionView();
        search.setQuery("Colônia", false);
        layout(rv);
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void listPagesOnScrollAndSearchFindsAllRowsWithAccentsFolded() throws Exception {
        // With the edited catalog supplier 11 has 63 products, the 3 seeded ones plus 2001 to
        // 2060, and the list first shows a page of 50.
        ProductListActivity list = openCatalog(signInWithCatalog(CatalogTest::morePerfumesAndACycle));
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recycler_view);
        assertEquals(50, rv.getAdapter().getItemCount());
        SearchView search = (SearchView) ((DefaultActivity) list).getToolbar().getMenu().findItem(R.id.search).getActionView();
        search.setQuery("perfume", false);
        layout(rv);
        // All 60 "Perfume Extra" rows come back at once, more than the 50-row page.
        assertEquals(60, rv.getAdapter().getItemCount());
        scrollToEnd(rv);
        assertEquals(60, rv.getAdapter().getItemCount());   // a search has no next page
        rv.scrollToPosition(0);
        // This two-letter query comes back as a 50-row page, and scrolling brings in the other 13
        // to reach all 63.
        search.setQuery("pe", false);
        layout(rv);
        assertEquals(50, rv.getAdapter().getItemCount());
        scrollToEnd(rv);
        assertEquals(63, rv.getAdapter().getItemCount());

        search.setQuery("Amêndoa", false);
        layout(rv);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Hidratante Corporal Amêndoas", text(rv.getChildAt(0), R.id.name));
        search.setQuery("xyz", false);
        layout(rv);
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void emptyCatalogRefreshForcesASyncAndCloses() throws Exception {
        // Drops every product of supplier 11 so the list opens empty and shows its no-results
        // view.
        ProductListActivity list = openCatalog(signInWithCatalog(c -> {
            JsonArray others = new JsonArray();
            for (JsonElement p : c.getAsJsonArray("tbl_product"))
                if (p.getAsJsonObject().get("id_supplier").getAsInt() != 11)
                    others.add(p);
            c.add("tbl_product", others);
        }));
        assertEquals(View.VISIBLE, list.findViewById(R.id.noResults).getVisibility());
        // Refresh on an empty list does not reload it; the asserts below expect the screen to
        // finish and a mandatory sync to be flagged instead.
        list.findViewById(R.id.refreshButton).performClick();
        assertEquals("Verifique sua internet e aguarde...", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
        assertTrue(AppData.getForceSynchro());
        assertEquals(AppData.UPDT.obrigatorio, AppData.getHasUpdateOnServer());
    }

    @Test
    public void rowOpensTheProductWithInformationPhotoCyclesAndStock() throws Exception {
        MenuActivity menu = signInWithCatalog(CatalogTest::morePerfumesAndACycle);
        Inventory stock = new Inventory(501);
        stock.addAmount(3);
        stock.save();
        ProductActivity product = openProduct(menu);

        assertEquals(View.VISIBLE, product.findViewById(R.id.layout_produto_expanded).getVisibility());
        assertEquals(View.GONE, product.findViewById(R.id.layout_produto_collapsed).getVisibility());
        assertEquals(View.GONE, product.findViewById(R.id.layout_opcoes__para_venda).getVisibility());
        assertEquals("Colônia Flor de Laranjeira", text(product, R.id.nameTextView));
        assertEquals("cód. 12345", text(product, R.id.codeTextView));
        // The cycle 6 data added by morePerfumesAndACycle shows first: selling_price 899.9 becomes
        // "R$899.90", and purchase_price 1099.9 is the old price, written with a thousands
        // separator as "R$1,099.90".
        assertEquals("R$899.90", text(product, R.id.priceTextView));
        assertEquals("R$1,099.90", text(product, R.id.oldPriceTextView));   // a grouped old price
        assertEquals("Pág. 2 - Revista Jequiti Ciclo 6", text(product, R.id.pageTextView));
        assertEquals("3", text(product, R.id.text_view_estoque_disponivel_valor));
        assertEquals("0", text(product, R.id.text_view_estoque_reservado_valor));
        waitForStandInImage((ImageView) product.findViewById(R.id.image));
        waitForStandInImage((ImageView) product.findViewById(R.id.photoImageView));

        // Two entries, the seed cycle 5 and the added cycle 6; position 1 switches the price, old
        // price and page to cycle 5's values.
        Spinner cycles = (Spinner) product.findViewById(R.id.cycleSpinner);
        assertEquals(2, cycles.getAdapter().getCount());
        cycles.setSelection(1);
        assertEquals("R$49.90", text(product, R.id.priceTextView));
        assertEquals("R$34.90", text(product, R.id.oldPriceTextView));
        assertEquals("Pág. 4 - Revista Jequiti Ciclo 5", text(product, R.id.pageTextView));
    }

    @Test
    public void productOptionsShareFacebookWhatsAppHelpAndBackToMenu() throws Exception {
        ProductActivity product = openProduct(signInWithCatalog(CatalogTest::morePerfumesAndACycle));
        Application app = RuntimeEnvironment.getApplication();

        menu(product, R.id.menu_item_share);
        Intent share = shareIntent(product);
        assertEquals("Perfumaria Colonias - compartilhado via Loja Exemplo -", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // This item starts a chooser whose wrapped intent carries the product name and text and
        // ends with the product image URL.
        menu(product, R.id.menu_item_share_facebook);
        Intent facebook = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).startsWith("Colônia Flor de Laranjeira\nPerfumaria Colonias"));
        assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).endsWith("/img/11/501.png"));

        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so the
        // first tap finds no messaging app and only shows a toast.
        shadowOf(app).checkActivities(true);
        menu(product, R.id.menu_item_share_whatsapp);
        assertEquals("WhatsApp não está instalado", ShadowToast.getTextOfLatestToast());
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsApp, send);
        menu(product, R.id.menu_item_share_whatsapp);
        Intent whatsAppIntent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsAppIntent.getPackage());
        assertTrue(whatsAppIntent.getStringExtra(Intent.EXTRA_TEXT).contains("DE: R$1,099.90 | POR: R$899.90"));

        menu(product, R.id.ajuda);
        // The help item shows an alert naming the current screen.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Tela: ProductFragment"));

        menu(product, R.id.voltar_menu);
        assertEquals(MenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(product.isFinishing());
    }

    /**
     * Opens the list, taps its first row (product 501) and builds the ProductActivity the tap
     * started; the idle runs the work that the new activity posted to the main looper before any
     * views are read.
     */
    private ProductActivity openProduct(MenuActivity menu) {
        RecyclerView rv = (RecyclerView) openCatalog(menu).findViewById(R.id.recycler_view);
        rv.getChildAt(0).performClick();
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, next(ProductActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return product;
    }

    /** The intent the fragment gave the Share item's ShareActionProvider (kept by its chooser model). */
    private static Intent shareIntent(Activity activity) throws Exception {
        // ActivityChooserModel is not public API, so its static get and getIntent are reached by
        // reflection; get with the default history file name returns the model the provider uses,
        // so getIntent yields the intent last set on it.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        Method getIntent = model.getMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        return (Intent) getIntent.invoke(get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
    }

    /** Signs in against a second stand-in serving the seed catalog changed by edit (fetched by the app's sync). */
    private MenuActivity signInWithCatalog(Consumer<JsonObject> edit) throws Exception {
        // Reads the seed catalog, lets edit change it in memory and writes it to a temporary file,
        // leaving the seed file untouched.
        File file = new File("stubs/standin/api/catalog.json");
        JsonObject catalog = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(catalog);
        file = File.createTempFile("catalog", ".json");
        Files.write(file.toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port; its URL is read back from server.url().
        server = ApiStandIn.start(0, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.jDAL), file);
        String seed = System.getProperty("standin.api.started");
        System.setProperty("standin.api.started", server.url());   // Backend.start() takes the running stand-in
        try {
            return Backend.signInAndSynchronise();
        } finally {
            // Restores the previous value, or clears it when there was none, so later
            // Backend.start() calls, including stopServer's, return to the seed server or start
            // one.
            if (seed == null)
                System.clearProperty("standin.api.started");
            else
                System.setProperty("standin.api.started", seed);
        }
    }

    /** 60 more Jequiti products, and product 501 also in a newer cycle 6 with a grouped old price. */
    private static void morePerfumesAndACycle(JsonObject c) {
        // Example: p = 2001 adds product 2001 with code "2001" on page 31 (2001 - 1970) at 9.9 in
        // campaign state 201; p = 2060 lands on page 90.
        for (int p = 2001; p <= 2060; p++) {
            row(c, "tbl_product", "id_product", p, "id_supplier", 11, "id_pdtLine", 401, "name", "Perfume Extra " + p, "amount", 100, "unit", "ml", "activity_flag", "True");
            row(c, "tbl_productCode", "id_productCode", p, "id_product", p, "code", "" + p);
            row(c, "tbl_magazinePage", "id_magazinePage", p, "id_magazine", 301, "id_product", p, "page_number", p - 1970);
            row(c, "tbl_productPrice", "id_productPrice", p, "id_productCode", p, "id_campaign_state", 201, "purchase_price", 0, "selling_price", 9.9);
        }
        // Campaign 103, state 203 and magazine 303 form the extra cycle; product 501 gets page 2
        // in it, and productCode 601 gets the 1099.9/899.9 price there.
        row(c, "tbl_campaign", "id_campaign", 103, "id_supplier", 11, "cycle", 6, "year", 2025, "status", "True");
        row(c, "tbl_campaign_state", "id_campaign_state", 203, "id_campaign", 103, "id_state", 35);
        row(c, "tbl_magazine", "id_magazine", 303, "id_campaign_state", 203, "name", "Revista Jequiti Ciclo 6");
        row(c, "tbl_magazinePage", "id_magazinePage", 806, "id_magazine", 303, "id_product", 501, "page_number", 2);
        row(c, "tbl_productPrice", "id_productPrice", 906, "id_productCode", 601, "id_campaign_state", 203, "purchase_price", 1099.9, "selling_price", 899.9);
    }

    private static void row(JsonObject catalog, String table, Object... columnsAndValues) {
        JsonObject row = new JsonObject();
        // Arguments alternate column name and value: ("id", 5, "name", "x") gives
        // {"id":5,"name":"x"}. Numbers stay numeric and any other value must be a String; an odd
        // count runs past the end of the array.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object v = columnsAndValues[i + 1];
            row.add((String) columnsAndValues[i], v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive((String) v));
        }
        // The table must already be an array in the catalog JSON; new rows are appended after the
        // seed rows.
        catalog.getAsJsonArray(table).add(row);
    }

    /** Picasso shows the stand-in's grey picture (the brand logo until it arrives; its batch waits 200 ms). */
    private static void waitForStandInImage(ImageView image) throws Exception {
        // Polls up to 100 times, each time a 50 ms real sleep plus 250 ms of looper time for
        // Picasso's batched delivery, until the top-left pixel is the grey 0xFFDDDDDD; the brand
        // logo shown in the meantime does not pass that check.
        for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == 0xFFDDDDDD); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // Checked again after the loop so running out of rounds fails the test.
        assertEquals(0xFFDDDDDD, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
    }

    private static void scrollToEnd(RecyclerView rv) {
        // Three passes because each scroll to the last row can load another page and grow the
        // count; with 63 products the first pass takes 50 to 63 and the rest add nothing.
        for (int i = 0; i < 3; i++) {
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            layout(rv);
        }
    }

    private ProductListActivity openCatalog(MenuActivity menu) {
        menu.findViewById(R.id.catalogoMenuButton).performClick();
        ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, next(ProductListActivity.class)).setup().get();
        layout(list.findViewById(R.id.recycler_view));
        return list;
    }

    /** The next started intent for the class (the catalog's first visit also starts its tutorial video). */
    private static Intent next(Class<?> target) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Discards non-matching intents, such as the tutorial video, as it goes; returns null when
        // the queue runs out without a match.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !target.getName().equals(intent.getComponent() == null ? "" : intent.getComponent().getClassName()));
        return intent;
    }

    private static void layout(View view) {
        // Idles before, so pending adapter changes apply, and after, so work posted by layout
        // runs; the fixed, exactly measured 480x800 size gives RecyclerView room to create the
        // rows that getChildAt reads.
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires a toolbar item as a tap would, through performIdentifierAction, then idles so the
     * dialogs, toasts and started activities it posts are in place.
     */
    private static void menu(Activity activity, int id) {
        ((DefaultActivity) activity).getToolbar().getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both overloads assume the view is a TextView; another type fails with ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
