package com.pridara.pra_vender.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Backend;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.Venda;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.activity.ProductListActivity;
import com.pridara.pra_vender.activity.VendasActivity;
import com.pridara.pra_vender.activity.VendasCatalogoActivity;
import com.pridara.pra_vender.database.models.Contacts;
import com.rey.material.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static com.pridara.pra_vender.Backend.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sale screens (not on this build's menu), started the way the app's code starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class SalesScreensTest {

    static final String ID_VENDA = "retorno_adicionar_id_venda";

    Application app;

    @Before
    public void signIn() throws Exception {
        Backend.signInAndSynchronise();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void saleListShowsOpenSalesByDateSearchesDropsEmptyOnesAndOpensOne() {
        Venda ana = sale("Ana Souza", 2);
        Venda bruno = sale("Bruno Lima", 1);
        Venda vazia = sale("Caio Reis", 0);

        Activity list = open(VendasActivity.class, new Intent(app, VendasActivity.class)).get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        assertEquals(3, rows.getAdapter().getItemCount());   // today's header and two sales
        assertEquals("Hoje", text(rows.getChildAt(0), R.id.text_header_left_title));
        assertNull(query("select id_sell from tbl_sell where id_sell = ?", "" + vazia.summary().id_sell));

        ((SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("bru", false);
        idle();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Bruno Lima", text(rows.getChildAt(1), R.id.text_view_contact_name));
        assertEquals("R$ 49.90", text(rows.getChildAt(1), R.id.total_valor_list_vendas));

        ripple(rows.getChildAt(1));
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(VendasCatalogoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(bruno.summary().id_sell, edit.getLongExtra(ID_VENDA, 0));
        assertTrue(ana.summary().id_sell != bruno.summary().id_sell);
    }

    @Test
    public void saleScreenAddsUpdatesAndRemovesAnItemInProductSaleMode() {
        Venda venda = sale("Ana Souza", 0);
        long id = venda.summary().id_sell;
        ActivityController<VendasCatalogoActivity> sale = open(VendasCatalogoActivity.class,
                new Intent(app, VendasCatalogoActivity.class).putExtra(ID_VENDA, id));

        ripple(sale.get().findViewById(R.id.button_adicionar_itens));
        Intent catalog = shadowOf(sale.get()).getNextStartedActivityForResult().intent;
        sale.pause();
        Activity products = open(ProductListActivity.class, catalog).get();
        ((RecyclerView) products.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        ActivityController<ProductActivity> product = open(ProductActivity.class,
                shadowOf(products).getNextStartedActivityForResult().intent);
        Activity p = product.get();
        assertEquals("49.90", text(p, R.id.edit_text_preco_produto_unitario));

        ((Spinner) p.findViewById(R.id.spinner_quantidade)).setSelection(3);   // 3 units: the line is added
        idle();
        ((TextView) p.findViewById(R.id.edit_text_desconto_em_reais)).setText("1000");
        idle();
        assertEquals("6.7", text(p, R.id.edit_text_desconto_em_porcentagem));
        assertEquals("R$ 139.70", text(p, R.id.text_view_total_com_desconto_valor));
        p.findViewById(R.id.button_atualizar).performClick();
        idle();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("3|49.9|10.0", query("select amount || '|' || sell_price || '|' || discount from tbl_sell_productPrice where id_sell = ?", "" + id));
        assertEquals("3", query("select sum(amount) from tbl_delivery"));
        product.pause().stop().destroy();

        sale.resume();
        idle();
        ViewGroup items = (ViewGroup) sale.get().findViewById(R.id.layout_adicionar_itens);
        assertEquals("3", text(items.getChildAt(0), R.id.text_view_quantidade));
        ripple(items.getChildAt(0));
        p = open(ProductActivity.class, shadowOf(app).getNextStartedActivity()).get();
        assertEquals("3", ((TextView) ((Spinner) p.findViewById(R.id.spinner_quantidade)).getSelectedView()).getText().toString());
        p.findViewById(R.id.button_excluir).performClick();
        Backend.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
        assertNull(query("select id_sell_productPrice from tbl_sell_productPrice"));
        assertNull(query("select id_delivery from tbl_delivery"));
    }

    // ---- helpers ----

    /** A sale of amount units of product price 901 at 49.90, made with the classes ProductFragment uses. */
    static Venda sale(String customer, int amount) {
        Contacts contact = new Contacts();
        contact.setName(customer);
        contact.setLookupKey("");
        contact.setPhone("");
        contact.setEmail("");
        contact.setAddress("");
        Contacts.insertContact(contact);
        Venda venda = new Venda();
        venda.efetuar(contact.Record.id, null, "");
        if (amount > 0) {
            long line = venda.addProduct(901, 4990, 0, amount);
            venda.changeSellAmout(venda.getSellProduct(line), amount);
        }
        venda.save();
        return venda;
    }

    static <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    /** A RippleView's tap: its listener runs when the ripple animation ends. */
    static void ripple(View view) {
        try {
            Field listener = RippleView.class.getDeclaredField("onCompletionListener");
            listener.setAccessible(true);
            ((RippleView.OnRippleCompleteListener) listener.get(view)).onComplete((RippleView) view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
