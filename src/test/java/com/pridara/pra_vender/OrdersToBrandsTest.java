/*
 * Robolectric tests that drive the screens for ordering from brands through real activities and
 * check the outcome with raw SQL on the app database. Each test signs in first, seeds orders
 * through the Orders model with the order() helper, and opens the order screen with open(). A
 * child screen is reached by taking the intent the parent just started and building that activity
 * from it. The static helpers then idle the main looper, answer alert dialogs, pick dates and lay
 * out lists, so the posted UI work runs before each assertion.
 */
package com.pridara.pra_vender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Utils.Inventory;
import com.pridara.pra_vender.Utils.Orders;
import com.pridara.pra_vender.Utils.Venda;
import com.pridara.pra_vender.sales.SalesScreensTest;
import com.pridara.pra_vender.activity.MarcasActivity;
import com.pridara.pra_vender.activity.PedidoParaMarcaActivity;
import com.pridara.pra_vender.activity.PedidoParaMarcaDetalheActivity;
import com.pridara.pra_vender.activity.PedidosActivity;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.activity.ProductListActivity;
import com.pridara.pra_vender.adapter.PedidosListAdapter;
import com.pridara.pra_vender.database.models.Contacts;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static com.pridara.pra_vender.Backend.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Orders to brands (issue 8): the orders list, one order, one payment, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class, qualifiers = "pt-rBR")
public class OrdersToBrandsTest {
    /**
     * Brand ids and the one product and product code the seeded orders use; order() adds PRODUCT
     * under CODE, and stock() and remAmountIntended work by CODE.
     */
    static final long JEQUITI = 11, NATURA = 13, PRODUCT = 501, CODE = 601;
    /**
     * DAY is the date text the screens show; DB is the leading part of a stored date, compared
     * only after day() trims the stored value to ten characters.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("dd/MM/yyyy"), DB = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Stages for order(): SENT runs the send steps, and RECEIVED runs both the send and the
     * receipt steps, so a received order is always also sent.
     */
    static final int NOT_SENT = 0, SENT = 1, RECEIVED = 2;

    /**
     * Runs before every test, so each test starts signed in and synchronised before it writes to
     * the database the helpers read.
     */
    @Before
    public void signIn() throws Exception {
        Backend.signInAndSynchronise();
    }

    /**
     * Three orders share one forecast date, one per tab, plus an empty order that the list must
     * drop; each tab should show a date header row followed by one brand row.
     */
    @Test
    public void ordersListShowsEachModeUnderItsForecastDateSearchesAndOpensAnOrder() throws Exception {
        Date forecast = DAY.parse("10/03/2025");
        // by mode: unsent, to receive, closed (the unsent one last: addNewOrder reuses a brand's unsent order)
        long[] ids = {0, order(forecast, 3, SENT, 0).id_order, order(forecast, 1, RECEIVED, 1).id_order};
        ids[0] = order(forecast, 2, NOT_SENT, 0).id_order;
        // This order has no lines; the assertion after the list opens shows the list screen
        // deletes such an order from tbl_order instead of listing it.
        Orders o = new Orders();
        long empty = o.addNewOrder(NATURA, true).id_order;
        o.save();

        PedidosActivity list = Robolectric.buildActivity(PedidosActivity.class).setup().get();
        assertNull(one("select id_order from tbl_order where id_order=?", empty));
        // Indexed by tab: the counts follow the amounts 2, 3 and 1 given to ids[0], ids[1] and
        // ids[2], and only the unsent tab uses the other label.
        String[] counts = {"2 itens", "3 itens", "1 itens"}, labels = {"A pedir: ", "Pedido: ", "Pedido: "};
        for (int mode = 0; mode < 3; mode++) {
            // Tab 0 is already selected when the screen opens, so only the later tabs are
            // selected, and idling lets the reload the selection posts run.
            if (mode > 0) {
                ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(mode).select();
                idle();
            }
            // laidOut is needed because the RecyclerView creates child views only after it is
            // measured and laid out; child 0 is the date header and child 1 the brand row.
            RecyclerView rows = laidOut(list.findViewById(R.id.recycler_view));
            assertEquals(2, rows.getChildCount());
            assertEquals("10/03/2025", text(rows.getChildAt(0), R.id.text_header_data_right_title));
            assertEquals("Jequiti", text(rows.getChildAt(1), R.id.text_view_marca));
            assertEquals(counts[mode], text(rows.getChildAt(1), R.id.text_view_entregar));
            assertEquals(labels[mode], text(rows.getChildAt(1), R.id.text_view_entregar_txt));
            // The edit button must start the order screen with the orderId extra set to this tab's
            // order; -1 as the default makes a missing extra fail the comparison.
            tap(rows.getChildAt(1).findViewById(R.id.button_editar_list_pedidos));
            Intent open = shadowOf(list).getNextStartedActivity();
            assertEquals(PedidoParaMarcaActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(ids[mode], open.getLongExtra("orderId", -1));
        }

        // A query that matches no brand hides the list (INVISIBLE), and a prefix of the brand name
        // brings back both rows; each state is awaited with Backend.waitFor instead of being
        // asserted at once.
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        SearchView search = (SearchView) list.getToolbar().getMenu().findItem(R.id.search).getActionView();
        search.setQuery("avon", false);
        Backend.waitFor(() -> rows.getVisibility() == View.INVISIBLE);
        search.setQuery("jeq", false);
        Backend.waitFor(() -> rows.getVisibility() == View.VISIBLE && rows.getAdapter().getItemCount() == 2);
    }

    /**
     * After the adapter's list is replaced with an empty one, a query that matched before must
     * filter the new list, so nothing is shown and the item count is 0.
     */
    @Test
    public void searchAfterTheListIsReplacedSearchesTheNewList() throws Exception {
        order(DAY.parse("10/03/2025"), 2, NOT_SENT, 0);
        PedidosActivity list = Robolectric.buildActivity(PedidosActivity.class).setup().get();
        final RecyclerView rows = laidOut(list.findViewById(R.id.recycler_view));
        SearchView search = (SearchView) list.getToolbar().getMenu().findItem(R.id.search).getActionView();
        search.setQuery("jeq", false);
        Backend.waitFor(() -> rows.getVisibility() == View.VISIBLE && rows.getAdapter().getItemCount() == 2);
        ((PedidosListAdapter) rows.getAdapter()).updateList(new ArrayList<Orders.order>());   // the order is gone
        search.setQuery("jequiti", false);
        Backend.waitFor(() -> rows.getVisibility() == View.INVISIBLE);
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /**
     * Sharing a new order before a brand is chosen must neither close the screen nor change the
     * brand placeholder text.
     */
    @Test
    public void shareBeforeTheBrandIsChosenLeavesTheNewOrderOpen() throws Exception {
        PedidosActivity list = Robolectric.buildActivity(PedidosActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        PedidoParaMarcaActivity a = Robolectric.buildActivity(PedidoParaMarcaActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(a).clickMenuItem(R.id.menu_item_share);
        assertFalse(a.isFinishing());
        assertEquals("Selecionar marca...", text(a.findViewById(R.id.selecionar_marca_text_view), 0));
    }

    /**
     * Walks the whole new-order path: the brand picker, the catalogue, the product screen, and
     * then the forecast and Save.
     */
    @Test
    public void newOrderTakesItsBrandAndAnItemFromTheCatalogAndSavesItsForecast() throws Exception {
        PedidosActivity list = Robolectric.buildActivity(PedidosActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        ActivityController<PedidoParaMarcaActivity> screen = Robolectric.buildActivity(PedidoParaMarcaActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        PedidoParaMarcaActivity a = screen.get();
        // The brand picker is started for a result; pause, receiveResult and resume deliver that
        // result the way the framework does, while the screen is paused.
        tap(a.findViewById(R.id.button_selecionar_marca));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        MarcasActivity brands = Robolectric.buildActivity(MarcasActivity.class, pick).setup().get();
        tap(ripple(laidOut(brands.findViewById(R.id.recycler_view)).getChildAt(0)));
        assertTrue(brands.isFinishing());
        screen.pause();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(brands).getResultIntent());
        screen.resume();
        idle();
        assertEquals("Jequiti", text(a.findViewById(R.id.selecionar_marca_text_view), 0));
        // Choosing the brand has already written the order row, so its id can be read back by
        // supplier before anything is saved.
        String id = one("select id_order from tbl_order where id_supplier=?", JEQUITI);

        tap(a.findViewById(R.id.button_adicionar_conferencia_itens));
        Intent catalog = shadowOf(a).getNextStartedActivityForResult().intent;
        ProductListActivity products = Robolectric.buildActivity(ProductListActivity.class, catalog).setup().get();
        // The catalogue row starts the product screen for a result; spinner position 3 is stored
        // as amount 3, as the query below shows.
        laidOut(products.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Intent item = shadowOf(products).getNextStartedActivityForResult().intent;
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, item).setup().get();
        ((Spinner) product.findViewById(R.id.spinner_pedido)).setSelection(3);
        product.findViewById(R.id.button_adicionar).performClick();
        assertTrue(product.isFinishing());
        assertEquals("3", one("select amount from tbl_order_productCode where id_order=?", id));

        // Pausing and resuming reloads the items card, which now holds the one new line.
        screen.pause().resume();
        idle();
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.layout_conferencia_de_itens)).getChildCount());
        // A forecast 20 days ahead is picked and Save is pressed; the stored forecast_date must
        // then start with that day in yyyy-MM-dd form.
        Date forecast = days(20);
        a.findViewById(R.id.edit_text_previsao_data).performClick();
        pickDate(a, forecast);
        a.findViewById(R.id.button_salvar_pedido).performClick();
        assertEquals("Salvo", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(DB.format(forecast), day(one("select forecast_date from tbl_order where id_order=?", id)));
    }

    /**
     * Each confirmed tick or untick of the sent or received box is written to tbl_order at once,
     * with no Save pressed.
     */
    @Test
    public void sentAndReceivedBoxesConfirmTheirDialogsKeepTheForecastAndAreSavedAtOnce() throws Exception {
        long id = order(DAY.parse("10/03/2025"), 2, NOT_SENT, 0).id_order;
        PedidoParaMarcaActivity a = open(id);
        a.findViewById(R.id.check_box_previsao).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", one("select sended from tbl_order where id_order=?", id));

        // The receipt date is picked 30 days ahead, yet after the confirmation the stored
        // receive_date is today's date, while the 10/03/2025 forecast is left as it was.
        a.findViewById(R.id.edit_text_recebimento_data).performClick();
        pickDate(a, days(30));
        a.findViewById(R.id.check_box_recebimento).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // a future receipt date becomes today; the forecast stays; stored with no Save pressed
        assertEquals("1", one("select received from tbl_order where id_order=?", id));
        assertEquals(DB.format(new Date()), day(one("select receive_date from tbl_order where id_order=?", id)));
        assertEquals("2025-03-10", day(one("select forecast_date from tbl_order where id_order=?", id)));
        assertEquals("10/03/2025", text(a.findViewById(R.id.edit_text_previsao_data), 0));

        // The boxes are unticked in the reverse order: received first, then sent.
        a.findViewById(R.id.check_box_recebimento).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", one("select received from tbl_order where id_order=?", id));
        a.findViewById(R.id.check_box_previsao).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", one("select sended from tbl_order where id_order=?", id));
    }

    /**
     * short_ has 3 ordered and 2 received into stock; id has no forecast and is not yet sent, so
     * both boxes start out refused.
     */
    @Test
    public void sentNeedsAForecastReceivedNeedsSentAndADateAndUndoingAReceiptNeedsTheStock() throws Exception {
        long short_ = order(DAY.parse("10/03/2025"), 3, RECEIVED, 2).id_order;
        long id = order(null, 2, NOT_SENT, 0).id_order;
        PedidoParaMarcaActivity a = open(id);
        CheckBox sent = (CheckBox) a.findViewById(R.id.check_box_previsao), received = (CheckBox) a.findViewById(R.id.check_box_recebimento);
        // Ticking received before sent is refused with a toast and leaves the box clear; ticking
        // sent without a forecast is refused in the same way.
        received.performClick();
        assertEquals("Pedido não enviado ainda.", ShadowToast.getTextOfLatestToast());
        assertFalse(received.isChecked());
        sent.performClick();
        assertEquals("Selecionar data da previsão do pedido.", ShadowToast.getTextOfLatestToast());
        assertFalse(sent.isChecked());

        // With a forecast 30 days ahead, answering No leaves sent clear, and answering Yes ticks
        // it and replaces the future forecast text with today's date.
        a.findViewById(R.id.edit_text_previsao_data).performClick();
        pickDate(a, days(30));
        sent.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(sent.isChecked());
        sent.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DAY.format(new Date()), text(a.findViewById(R.id.edit_text_previsao_data), 0));
        // Answering No to the untick dialog keeps sent ticked, and sended stays 1.
        sent.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sent.isChecked());
        assertEquals("1", one("select sended from tbl_order where id_order=?", id));
        // Received is still refused at this point because no receipt date has been picked.
        received.performClick();
        assertEquals("Selecionar data do recebimento.", ShadowToast.getTextOfLatestToast());
        assertFalse(received.isChecked());

        // 2 of 3 received and in stock: the receipt cannot be undone
        PedidoParaMarcaActivity b = open(short_);
        CheckBox receivedB = (CheckBox) b.findViewById(R.id.check_box_recebimento);
        receivedB.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(receivedB.isChecked());
        assertEquals("1", one("select received from tbl_order where id_order=?", short_));
    }

    @Test
    public void invoiceValueIsMaskedShowsTheRemainderAndGoesIntoTheSharedSummary() throws Exception {
        // Seeds a payment of 5000 at pay form 174 that is fully paid with 5000, so the order
        // already has R$ 50,00 paid.
        long id = order(DAY.parse("10/03/2025"), 2, NOT_SENT, 0).id_order;
        Orders o = new Orders();
        o.setPaid(o.addPayment(o.getOrder(id), 174, 1, null, 5000), new Date(), 5000);
        o.save();

        PedidoParaMarcaActivity a = open(id);
        EditText value = (EditText) a.findViewById(R.id.edit_text_valor_da_nota);
        // Digits are appended one at a time so the mask handles each keystroke; "15000" becomes
        // "150,00", and the remainder is 150,00 − 50,00 = 100,00.
        for (char digit : "15000".toCharArray())
            value.append(String.valueOf(digit));
        assertEquals("150,00", value.getText().toString());
        assertEquals("100,00", text(a.findViewById(R.id.text_view_valor_restante), 0));

        // Sharing starts an ACTION_SEND intent whose text holds the summary; each expected line is
        // checked with contains, so the order of the lines is not tested.
        shadowOf(a).clickMenuItem(R.id.menu_item_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String summary = share.getStringExtra(Intent.EXTRA_TEXT);
        for (String line : new String[]{"RESUMO DO PEDIDO Jequiti", "Data: 10/03/2025", "VALOR DA NOTA: R$ 150,00",
                "PAGO: R$ 50,00", "A PAGAR: R$ 100,00", "TOTAL DE PRODUTOS: 2un", "Cód: 12345", "2 unidades"})
            assertTrue(line, summary.contains(line));
        // The invoice value is stored as the digits without a separator: 150,00 is stored as
        // 15000.
        assertEquals("15000", one("select value from tbl_order where id_order=?", id));
    }

    @Test
    public void paymentsCardOpensOnePaymentThatIsCheckedAddedUpdatedAndRemoved() throws Exception {
        long id = order(DAY.parse("10/03/2025"), 2, NOT_SENT, 0).id_order;
        ActivityController<PedidoParaMarcaActivity> screen = Robolectric.buildActivity(PedidoParaMarcaActivity.class,
                new Intent().putExtra("orderId", id)).setup();
        PedidoParaMarcaActivity a = screen.get();
        tap(a.findViewById(R.id.button_adicionar_previsao_pagamento));
        PedidoParaMarcaDetalheActivity d = Robolectric.buildActivity(PedidoParaMarcaDetalheActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // A first Add with no pay form is refused; after the form, value and date are filled in,
        // the next Add is refused because the paid value is missing.
        d.findViewById(R.id.button_adicionar_pedido_marca).performClick();
        assertEquals("Selecione a forma de pagamento", ShadowToast.getTextOfLatestToast());
        ((Spinner) d.findViewById(R.id.spinner_forma_pagamento_cobranca)).setSelection(1);   // Boleto
        ((EditText) d.findViewById(R.id.edit_text_valor_cobranca)).setText("50,00");
        d.findViewById(R.id.edit_text_data_pagamento).performClick();
        pickDate(d, new Date());
        d.findViewById(R.id.button_adicionar_pedido_marca).performClick();
        assertEquals("Insira valor do pagamento", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.edit_text_valor_pagamento)).setText("20,00");
        d.findViewById(R.id.button_adicionar_pedido_marca).performClick();
        assertTrue(d.isFinishing());
        // Concatenates pay form id, value and paid value into one string; spinner position 1 with
        // 50,00 and 20,00 is stored as "174 5000 2000".
        String payment = "select id_payment_form||' '||value||' '||paid_value from tbl_orderPayment where id_order=?";
        assertEquals("174 5000 2000", one(payment, id));

        // Pausing and resuming reloads the payments card, so editPayment finds the row that was
        // just added.
        screen.pause().resume();
        d = editPayment(a);
        // The edit screen reopens with the saved form at position 1; moving to position 4 and a
        // value of 70,00 stores form 171 and value 7000 and keeps the paid 2000.
        assertEquals(1, ((Spinner) d.findViewById(R.id.spinner_forma_pagamento_cobranca)).getSelectedItemPosition());
        ((Spinner) d.findViewById(R.id.spinner_forma_pagamento_cobranca)).setSelection(4);   // Dinheiro
        ((EditText) d.findViewById(R.id.edit_text_valor_cobranca)).setText("70,00");
        d.findViewById(R.id.button_atualizar_pedido_marca).performClick();
        assertTrue(d.isFinishing());
        assertEquals("171 7000 2000", one(payment, id));

        screen.pause().resume();
        d = editPayment(a);
        // Deleting the payment finishes the screen and leaves no tbl_orderPayment row for the
        // order.
        d.findViewById(R.id.button_excluir_pedido_marca).performClick();
        assertTrue(d.isFinishing());
        assertNull(one(payment, id));
    }

    @Test
    public void updatingAPaidPaymentKeepsItsPaidDate() throws Exception {
        long id = order(DAY.parse("10/03/2025"), 2, NOT_SENT, 0).id_order;
        Orders o = new Orders();
        // A payment of 5000 due in 5 days, already paid with 2000 ten days ago.
        Orders.order_payment paid = o.addPayment(o.getOrder(id), o.pay_forms.get(0).id, 1, days(5), 5000);
        o.setPaid(paid, days(-10), 2000);
        assertTrue(o.save());
        String payment = "select paid_value||' '||paid_date from tbl_orderPayment where id_order=?";
        // substring(5) skips "2000 " (four digits and a space), which leaves only the stored
        // paid_date to compare after the update.
        String date = one(payment, id).substring(5);

        // Changing only the paid value to 30,00 must store 3000 and keep the earlier paid date.
        PedidoParaMarcaDetalheActivity d = editPayment(open(id));
        ((EditText) d.findViewById(R.id.edit_text_valor_pagamento)).setText("30,00");
        d.findViewById(R.id.button_atualizar_pedido_marca).performClick();
        assertTrue(d.isFinishing());
        assertEquals("3000 " + date, one(payment, id));
    }

    @Test
    public void itemCheckEditsTheOrderedThenTheReceivedQuantityAndTheReceiptGoesToStock() throws Exception {
        // got is a received order of 5 with nothing received into stock yet; id is unsent, so only
        // its ordered quantity can be edited.
        long got = order(DAY.parse("10/03/2025"), 5, RECEIVED, 0).id_order;
        long id = order(DAY.parse("10/03/2025"), 2, NOT_SENT, 0).id_order;
        ProductActivity p = editItem(open(id));
        Spinner ordered = (Spinner) p.findViewById(R.id.spinner_pedido);
        assertTrue(ordered.isEnabled());
        assertFalse(p.findViewById(R.id.spinner_recebido).isEnabled());
        // Spinner position 4 is stored as amount 4 once Update is pressed.
        ordered.setSelection(4);
        p.findViewById(R.id.button_atualizar).performClick();
        assertTrue(p.isFinishing());
        assertEquals("4", one("select amount from tbl_order_productCode where id_order=?", id));

        // On the received order the ordered spinner is locked; setting the receipt to 3 and then
        // to 5 leaves one receipt row and a stock of 5, not 3 + 5 = 8, so only the difference goes
        // to stock.
        PedidoParaMarcaActivity a = open(got);
        for (int amount : new int[]{3, 5}) {
            p = editItem(a);
            assertFalse(((Spinner) p.findViewById(R.id.spinner_pedido)).isEnabled());
            ((Spinner) p.findViewById(R.id.spinner_recebido)).setSelection(amount);
            p.findViewById(R.id.button_atualizar).performClick();
            // The unfiltered receipt query works here only because got is the one order with a
            // receipt row in this test.
            assertEquals("" + amount, one("select amount from tbl_receiveProduct"));
            assertEquals("" + amount, stock());
        }
        // A freshly opened screen shows the received quantity of 5 from the stored receipt.
        a = open(got);
        assertEquals("5", text(item(a), R.id.text_view_recebido_quantidade));
    }

    @Test
    public void aReceiptAfterTheOrdersReceiptIsUndoneGoesToStockOnce() throws Exception {
        // 3 ordered, 3 received into stock, before the receipt is changed twice.
        long id = order(DAY.parse("10/03/2025"), 3, RECEIVED, 3).id_order;
        Orders o = new Orders();
        Orders.order order = o.getOrder(id);
        // Zeroing the receipt, undoing the order's receipt and receiving 2 before one save must
        // end with a stock of 2 and one receipt of 2, not with 2 added on top of the earlier 3.
        o.receiveProduct(order.products.get(0), new Date(), 0);       // the receipt taken back, then undone
        assertTrue(o.unreceiveOrder(order));
        o.receiveProduct(order.products.get(0), new Date(), 2);       // and received again before saving
        assertTrue(o.save());
        assertEquals("2", stock());
        assertEquals("2", one("select amount from tbl_receiveProduct"));

        // The same sequence with a save between the undo and the new receipt of 1 must likewise
        // leave a stock of 1 and a single receipt row of 1.
        o.receiveProduct(order.products.get(0), new Date(), 0);
        assertTrue(o.unreceiveOrder(order));
        assertTrue(o.save());
        o.receiveProduct(order.products.get(0), new Date(), 1);       // received again after saving
        assertTrue(o.save());
        assertEquals("1", stock());
        assertEquals("1", one("select amount from tbl_receiveProduct"));
    }

    @Test
    public void aLineSetToZeroThenBackIsKeptAndAnEditedLineRemovedIsDeleted() throws Exception {
        long id = order(null, 2, NOT_SENT, 0).id_order;
        Orders o = new Orders();
        Orders.order order = o.getOrder(id);
        // A line set to 0 and back to 2 before saving is kept with amount 2; it is not deleted
        // when the save runs.
        assertTrue(o.setAmountIntended(order, PRODUCT, 0));
        assertTrue(o.setAmountIntended(order, PRODUCT, 2));
        assertTrue(o.save());
        assertEquals("2", one("select amount from tbl_order_productCode where id_order=?", id));

        // A line edited to 3 and then removed by its code before saving is deleted, leaving no
        // tbl_order_productCode row for the order.
        assertTrue(o.setAmountIntended(order, PRODUCT, 3));
        assertTrue(o.remAmountIntended(order, CODE));
        assertTrue(o.save());
        assertNull(one("select amount from tbl_order_productCode where id_order=?", id));
    }

    @Test
    public void anOrderTheLoadBuildsForASaleIsSavedAgainWithItsForecast() throws Exception {
        // After the sale, addNewOrder with false for this brand must give an order whose new
        // forecast is saved; the stored value carries a midnight time part.
        SalesScreensTest.sale("Eva Lopes", 2);                       // no stock: both ordered from the brand
        Orders o = new Orders();
        Orders.order order = o.addNewOrder(JEQUITI, false);
        o.setForecastDate(order, DAY.parse("10/03/2025"));
        assertTrue(o.save());
        assertEquals("2025-03-10 00:00:00", one("select forecast_date from tbl_order where id_order=?", order.id_order));
    }

    @Test
    public void removalIsRefusedWhileStockOrAPaidPaymentDependOnTheOrder() throws Exception {
        // Received 5 and then 4 taken out of inventory, leaving a stock of 1; the second order
        // gets a payment of 1000 that is paid in full.
        long got = order(DAY.parse("10/03/2025"), 5, RECEIVED, 5).id_order;
        Inventory inventory = new Inventory(PRODUCT);
        inventory.remAmount(4);
        inventory.save();
        long id = order(DAY.parse("10/03/2025"), 2, NOT_SENT, 0).id_order;
        Orders o = new Orders();
        Orders.order_payment paid = o.addPayment(o.getOrder(id), 171, 1, null, 1000);
        o.setPaid(paid, new Date(), 1000);
        o.save();

        // received 5, 4 of them sold since: lowering the receipt to 2 or deleting the line is refused
        PedidoParaMarcaActivity a = open(got);
        ProductActivity p = editItem(a);
        ((Spinner) p.findViewById(R.id.spinner_recebido)).setSelection(2);
        p.findViewById(R.id.button_atualizar).performClick();
        assertEquals("5", one("select amount from tbl_receiveProduct"));
        assertEquals("1", stock());
        editItem(a).findViewById(R.id.button_excluir).performClick();
        assertEquals("Não é possível exluir este produto.", ShadowToast.getTextOfLatestToast());
        // Removing the order is refused with a toast and the screen stays open, because stock
        // depends on it.
        removeOrder(a);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não é possivel excluir pedido"));
        assertFalse(a.isFinishing());

        ActivityController<PedidoParaMarcaActivity> screen = Robolectric.buildActivity(PedidoParaMarcaActivity.class,
                new Intent().putExtra("orderId", id)).setup();
        // The unreceived order cannot be removed while its payment is paid; after setUnpaid and a
        // reload, removal finishes the screen and clears the rows in all three tables.
        removeOrder(screen.get());
        assertFalse(screen.get().isFinishing());
        o = new Orders();
        o.setUnpaid(o.getOrder(id).payments.get(0));
        o.save();
        screen.pause().resume();
        removeOrder(screen.get());
        assertTrue(screen.get().isFinishing());
        for (String table : new String[]{"tbl_order", "tbl_order_productCode", "tbl_orderPayment"})
            assertNull(table, one("select id_order from " + table + " where id_order=?", id));
    }

    @Test
    public void pendingDeliveriesFromTheBrandSetTheMinimumOfTheBrandsOpenOrder() throws Exception {
        // Builds a customer and a sale whose line of 4 units is to be delivered from an order in 7
        // days, which is what gives the brand's open order a minimum.
        Contacts customer = new Contacts();
        customer.setName("Maria");
        customer.setPhone("11 5555-0000");
        customer.setEmail("");
        customer.setAddress("");
        Contacts.insertContact(customer);
        Venda sale = new Venda();
        assertTrue(sale.efetuar(customer.Record.id, new Date(), null));
        long line = sale.addProduct(901, 4990, 0, 4);
        assertTrue(sale.addDelivery(line, Venda.origem.pedido, 4, days(7), null));
        assertTrue(sale.save());

        Orders o = new Orders();
        // The new order's line gets a minimum of 4 from that pending delivery and an amount of 0.
        Orders.order order = o.addNewOrder(JEQUITI, false);
        Orders.order_product product = order.products.get(0);
        assertEquals(4, o.getCodeMinimumAmount(product));
        assertEquals(0, o.getCodeAmount(product));

        // The screen shows the line at its minimum of 4 even though the stored amount is 0.
        PedidoParaMarcaActivity a = open(order.id_order);    // the line starts at its minimum
        assertEquals("4", text(item(a), R.id.text_view_pedido_quantidade));
        ProductActivity p = editItem(a);
        assertEquals("4", text(p.findViewById(R.id.textview_quantidademinimapedido), 0));
        ((Spinner) p.findViewById(R.id.spinner_pedido)).setSelection(2);
        p.findViewById(R.id.button_atualizar).performClick();
        p = editItem(open(order.id_order));
        TextView minimum = (TextView) p.findViewById(R.id.textview_quantidademinimapedido);
        assertEquals(android.graphics.Color.RED, minimum.getCurrentTextColor());

        // Sending the order stores the chosen amount of 2 beside the minimum of 4.
        o = new Orders();
        order = o.getOrder(order.id_order);
        o.setSended(order);
        o.sendOrder(order, new Date());
        o.save();
        assertEquals("2 4", one("select amount||' '||amount_minimum from tbl_order_productCode where id_order=?", order.id_order));
    }

    /** An order for Jequiti with one line of product 501, made through the app's Orders. */
    static Orders.order order(Date forecast, int amount, int stage, int received) throws Exception {
        // Each call uses a fresh Orders and saves at the end, so the returned order's id_order can
        // be used by a new Orders or a screen; order(d, 3, RECEIVED, 2) gives a sent, received
        // order with 3 ordered and 2 received into stock.
        Orders o = new Orders();
        Orders.order order = o.addNewOrder(JEQUITI, true);
        o.addNewProduct(order, PRODUCT, CODE, amount);
        o.setForecastDate(order, forecast);
        if (stage >= SENT) {
            o.setSended(order);
            o.sendOrder(order, new Date());
        }
        if (stage == RECEIVED) {
            o.setReceiveDate(order, new Date());
            o.setReceived(order);
        }
        if (received > 0)
            o.receiveProduct(order.products.get(0), new Date(), received);
        assertTrue(o.save());
        return order;
    }

    /**
     * setup() runs create, start and resume, and every call builds a new instance, which is how
     * tests reopen an order to see what was stored.
     */
    static PedidoParaMarcaActivity open(long id) {
        return Robolectric.buildActivity(PedidoParaMarcaActivity.class, new Intent().putExtra("orderId", id)).setup().get();
    }

    /**
     * The first row of the items card; each seeded order has a single line.
     */
    static View item(PedidoParaMarcaActivity a) {
        return ((ViewGroup) a.findViewById(R.id.layout_conferencia_de_itens)).getChildAt(0);
    }

    /**
     * Taps the row's edit button and builds the product screen from the intent it started.
     */
    static ProductActivity editItem(PedidoParaMarcaActivity a) {
        tap(item(a).findViewById(R.id.button_editar_list_conferencia_pedido));
        return Robolectric.buildActivity(ProductActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /**
     * Edits the first payment row in the same way, through the intent that the row's edit button
     * starts.
     */
    static PedidoParaMarcaDetalheActivity editPayment(PedidoParaMarcaActivity a) {
        ViewGroup payments = (ViewGroup) a.findViewById(R.id.layout_adicionar_previsao_pagamento);
        tap(payments.getChildAt(0).findViewById(R.id.button_editar_previsao_pagamento));
        return Robolectric.buildActivity(PedidoParaMarcaDetalheActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /**
     * Presses remove and confirms; a refusal only shows a toast and leaves the screen open.
     */
    static void removeOrder(PedidoParaMarcaActivity a) {
        a.findViewById(R.id.button_remover_pedido).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The inventory amount for CODE, or null when there is no inventory row.
     */
    static String stock() {
        return one("select amount from tbl_inventory where id_productCode=?", CODE);
    }

    /**
     * Binds each argument as its String.valueOf, so 11L is bound as "11"; returns the first column
     * of the first row, or null when the query finds no row, and try-with-resources closes the
     * cursor.
     */
    static String one(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = String.valueOf(args[i]);
        try (Cursor c = AppCore.database().rawQuery(sql, values)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Keeps yyyy-MM-dd: "2025-03-10 00:00:00" becomes "2025-03-10"; a null or shorter value
     * throws.
     */
    static String day(String dbDate) {
        return dbDate.substring(0, 10);
    }

    /**
     * Today shifted by whole days, keeping the current time of day; negative values go back in
     * time.
     */
    static Date days(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return c.getTime();
    }

    /**
     * An id of 0 means the given view is itself the TextView.
     */
    static String text(View view, int id) {
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    /**
     * Runs every task queued on the main looper, so posted UI work and dialogs have finished
     * before the next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so the dialog is showing, clicks the button, and idles again so the work posted
     * by the click handler runs.
     */
    static void answer(int button) {
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    /** Confirms the date picker the screen just opened on the given day. */
    static void pickDate(FragmentActivity a, Date date) {
        // Idling commits the dialog fragment; the loop keeps the last fragment whose dialog is
        // showing, and picker stays null, so the next call throws, when none is showing.
        idle();
        DatePickerDialog picker = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                picker = (DatePickerDialog) ((DialogFragment) f).getDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Takes the day, Calendar's zero-based month and the year, then confirms with the positive
        // action.
        picker.date(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        picker.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        idle();
    }

    static RecyclerView laidOut(View view) {
        RecyclerView list = (RecyclerView) view;
        // An exact 1080×1920 measure and layout make the RecyclerView bind its visible children so
        // that getChildAt finds rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        return list;
    }

    static RippleView ripple(View view) {
        // Depth-first search for the first RippleView in the given view or its descendants;
        // returns null if there is none, and the brand row is tapped through it.
        if (view instanceof RippleView)
            return (RippleView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RippleView found = ripple(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
