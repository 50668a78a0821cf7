/*
 * Robolectric tests drive the delivery, cash and stock screens through a bare host activity and
 * check both what they show and what they write back through Venda, Orders, Caixa and Inventory.
 * Each test runs after Backend.signInAndSynchronise. It builds its rows with the static helpers at
 * the bottom (sale, schedule, cashData, stock), attaches a fragment with hosted, and works it with
 * clicks, spinner selections and RippleView draws. idle drains the main looper after each step so
 * posted work lands before the asserts, and waitFor polls until a filtered list reaches a count.
 * The cash tests depend on today's date, since every period is built from Calendar.getInstance.
 */
package com.pridara.pra_vender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Utils.Caixa;
import com.pridara.pra_vender.Utils.Entregas;
import com.pridara.pra_vender.Utils.Inventory;
import com.pridara.pra_vender.Utils.Orders;
import com.pridara.pra_vender.Utils.Venda;
import com.pridara.pra_vender.activity.PagamentoActivity;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.activity.VendasCatalogoActivity;
import com.pridara.pra_vender.database.models.Product;
import com.pridara.pra_vender.fragments.CaixaLancamentoDetalheFragment;
import com.pridara.pra_vender.fragments.CaixaListaFragment;
import com.pridara.pra_vender.fragments.ControleDaEntregaFragment;
import com.pridara.pra_vender.fragments.EntregasListaFragment;
import com.pridara.pra_vender.fragments.EstoqueListFragment;
import com.rey.material.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import static com.pridara.pra_vender.sales.SalesScreensTest.pickDate;
import static com.pridara.pra_vender.sales.SalesScreensTest.sale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Deliveries, cash and stock: the fragments no activity of this build hosts, in a test host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class DeliveriesCashStockTest {

    /** Test host: a toolbar as the action bar (for the fragments' menus) and frame_layout. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_menu);
            // The toolbar exists only once activity_menu is inflated, so this must follow
            // setContentView; with it as the action bar, the fragments' menu items can be found
            // through host.findViewById, as the search tests do.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
    }

    /**
     * Runs before every test, so each test builds its own rows on top of the same signed-in,
     * synchronised starting point.
     */
    @Before
    public void signIn() throws Exception {
        Backend.signInAndSynchronise();
    }

    /**
     * Both sales are scheduled three days ahead, so they share one day header: header plus two
     * rows gives the 3 items asserted below.
     */
    @Test
    public void deliveriesListShowsScheduledSalesSearchesByContactAndOpensTheSale() {
        Venda ana = sale("Ana Souza", 2);
        schedule(ana, 2, 3);
        schedule(sale("Bruno Lima", 1), 1, 3);

        // The boolean flags are passed as they stand; the last argument picks the scheduled state
        // by its ordinal.
        Host host = host(new Intent(), EntregasListaFragment.newInstance(true, false, true, false, false, true, false,
                Entregas.State.agendada.ordinal()));
        RecyclerView list = (RecyclerView) host.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());   // one day header, two sales

        ((android.support.v7.widget.SearchView) host.findViewById(R.id.search)).setQuery("ana", false);
        // Only Ana's day header and her sale remain after the query, 2 items; waitFor polls
        // instead of asserting at once, so a list that updates later still passes.
        waitFor(list, 2);
        // Without measure and layout the RecyclerView binds no holders, and row would find nothing
        // at position 1.
        layout(list);
        assertEquals("Ana Souza", text(row(list, 1), R.id.text_view_contact_name_entrega));

        // The edit button is a RippleView, which reports its click only after its animation is
        // drawn, hence ripple instead of performClick.
        ripple(row(list, 1).findViewById(R.id.button_editar_list_entrega));
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(VendasCatalogoActivity.class.getName(), open.getComponent().getClassName());
        // The default of 0 cannot equal a real sale id, so a missing extra fails here.
        assertEquals(ana.summary().id_sell, open.getLongExtra(host.getString(R.string.retorno_adicionar_id_venda), 0));
        assertTrue(open.getBooleanExtra(host.getString(R.string.catalogo_venda_entrega), false));
    }

    @Test
    public void deliveryScreenAddsADeliveredStockDeliveryThenUpdatesAndRemovesIt() {
        // Three units of product 501 in stock, so the delivery below can take 1 from stock and
        // leave 2.
        stock(501, 3);
        Venda venda = sale("Carla Dias", 2);
        // The sale's first product line; the fragment reads it from the sellProductPriceId extra.
        long line = venda.summary().products.get(0).id_sell_productPrice;
        Intent intent = new Intent().putExtra("sellProductPriceId", line)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.retorno_adicionar_id_venda), venda.summary().id_sell);

        // a new delivery (no id): origin "my stock", 1 unit, already delivered -> stock 3 -> 2
        Host host = host(intent, new ControleDaEntregaFragment());
        // Chooses "my stock" as the origin; the spinner index then equals the amount, so index 1
        // means 1 unit.
        host.findViewById(R.id.button_meu_estoque).performClick();
        ((Spinner) host.findViewById(R.id.spinner_qual_a_quantidade)).setSelection(1);
        // Ticks "already delivered", which makes the save take the unit out of stock right away.
        ripple(host.findViewById(R.id.button_ja_entregou));
        host.findViewById(R.id.button_adicionar_entrega).performClick();
        // A successful add closes the host.
        assertTrue(host.isFinishing());
        // The delivered delivery is the one just added; a loop over the reloaded sale finds it and
        // keeps its id for the reopen below.
        Venda.sell_delivery added = null;
        for (Venda.sell_delivery d : new Venda(venda.summary().id_sell).getSellProduct(line).deliveries)
            if (d.deliveredAt != null) added = d;
        assertEquals(1, added.amount);
        // 3 in stock minus the 1 delivered unit gives 2.
        assertEquals(2, inventory(501).getAmount());

        // the saved delivery: its origin and "delivered" show; undelivered -> back to stock
        host = host(new Intent(intent).putExtra("sellProductDeliveryID", added.id_delivery), new ControleDaEntregaFragment());
        // The origin button's tag carries the stored origin, read back here as 1.
        assertEquals(1, host.findViewById(R.id.button_meu_estoque).getTag());
        assertTrue(((CheckBox) host.findViewById(R.id.check_box_ja_entregou)).isChecked());
        ((Spinner) host.findViewById(R.id.spinner_qual_a_quantidade)).setSelection(1);
        // The box starts checked, so this ripple unticks it; saving then undoes the delivery.
        ripple(host.findViewById(R.id.button_ja_entregou));
        host.findViewById(R.id.button_atualizar_entrega).performClick();
        assertNull(delivery(venda, line, added.id_delivery).deliveredAt);
        // Undelivering returns the unit: 2 + 1 = 3.
        assertEquals(3, inventory(501).getAmount());

        host = host(new Intent(intent).putExtra("sellProductDeliveryID", added.id_delivery), new ControleDaEntregaFragment());
        host.findViewById(R.id.button_excluir_entrega).performClick();
        // After the delete, reloading the sale finds no delivery with that id.
        assertNull(delivery(venda, line, added.id_delivery));
    }

    @Test
    public void cashListShowsMonthsBalancesAndTheDaysEntries() {
        // Builds a 20.00 order payment on the 1st of this month and a 100.00 card sale in 3
        // installments paid last month.
        cashData();
        Host host = host(new Intent(), CaixaListaFragment.newInstance(true, false, true, false, false, true, false));
        // This month's final balance: 33.33 carried + 33.33 installment - 20.00 order = 46.66.
        assertEquals("R$ 46.66", text(host.findViewById(R.id.text_view_saldo_valor), R.id.text_view_saldo_valor));
        RecyclerView list = (RecyclerView) host.findViewById(R.id.recycler_view);
        layout(list);
        Calendar before = Calendar.getInstance();   // the balance is dated the last day of last month
        before.add(Calendar.MONTH, -1);
        // First row is the day header of the carried balance, dated on the last day of last month.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(end(before)), text(row(list, 0), R.id.text_header_data_right_title));
        assertEquals("Saldo anterior...", text(row(list, 1), R.id.text_view_descricao_caixa));
        assertEquals("+33.33", text(row(list, 1), R.id.text_view_valor_caixa));
        // The order payment falls on the 1st, so the next header is the first day of this month.
        assertEquals(new SimpleDateFormat("01/MM/yyyy").format(new Date()), text(row(list, 2), R.id.text_header_data_right_title));
        // The order payment of 2000 cents is shown as a debit of 20.00.
        assertEquals("-20.00", text(row(list, 3), R.id.text_view_valor_caixa));
        // Row 5 holds the sale's installment entry, described with the contact's name.
        assertTrue(text(row(list, 5), R.id.text_view_descricao_caixa).startsWith("Venda - Dora Reis"));

        Spinner months = (Spinner) host.findViewById(R.id.spinner_data);
        // Two months are listed: the one with last month's installment and the current one.
        assertEquals(2, months.getAdapter().getCount());
        months.setSelection(1);
        idle();
        // The other month's balance is 33.33, the final balance of last month with only
        // installment 1/3 in it.
        assertEquals("R$ 33.33", text(host.findViewById(R.id.text_view_saldo_valor), R.id.text_view_saldo_valor));
    }

    @Test
    public void cashBalanceSplitsInstallmentsMonthlyCarriesThePastAndDebitsOrderPayments() {
        cashData();
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // A fresh Caixa reads the stored data each time, so nothing is held over from another
        // period.
        Caixa.ContaCorrente now = new Caixa().contaCorrente;
        // The period runs from the 1st to the month's last day, both at the current time of day.
        now.setPeriodo(month.getTime(), end(month));
        // 10000 cents in 3 installments gives 33.33 each, with the first one last month carried
        // in.
        assertEquals(33.33, now.saldoAnteriror, 0.001);          // installment 1/3, last month
        // 33.33 carried + 33.33 installment 2/3 - 20.00 order = 46.66.
        assertEquals(46.66, now.saldoFinal, 0.001);              // + 2/3 - the order payment
        // Three entries: the carried balance, the order payment and installment 2/3.
        assertEquals(3, now.lancamentos.size());
        assertEquals("Saldo anterior...", now.lancamentos.get(0).descricao);   // dated before the month
        assertTrue(now.lancamentos.get(0).data.before(month.getTime()));
        assertEquals(-20.0, find(now, "Pedido - Jequiti").valor, 0.001);
        assertEquals(33.33, find(now, "Cart\u00e3o de cr\u00e9dito 2/3").valor, 0.001);

        // Moving a month ahead gives the period that holds the last installment.
        month.add(Calendar.MONTH, 1);
        Caixa.ContaCorrente next = new Caixa().contaCorrente;
        next.setPeriodo(month.getTime(), end(month));
        assertEquals(46.66, next.saldoAnteriror, 0.001);
        // 10000 - 2 × 3333 = 3334 cents, so the rounding rest lands on installment 3/3.
        assertEquals(33.34, find(next, "3/3").valor, 0.001);     // the rounding rest on the last
        // 46.66 + 33.34 = 80.00, the full card payment less the order.
        assertEquals(80.0, next.saldoFinal, 0.001);
    }

    @Test
    public void cashCountsPaymentsMadeDuringThePeriodsLastDay() throws Exception {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = Calendar.getInstance();
        last.setTime(end(month));
        // end keeps the current time of day, so when the test runs before 10:00 these payments lie
        // after the period's end instant; the asserts require the whole last day to count.
        last.set(Calendar.HOUR_OF_DAY, 10);
        Orders orders = new Orders();
        // An order payment of 2000 cents, made due and paid at the same moment on the last day.
        orders.setPaid(orders.addPayment(orders.addNewOrder(11, true), 171, 1, last.getTime(), 2000), last.getTime(), 2000);
        orders.save();
        Venda venda = sale("Gil Rocha", 0);
        // One installment of 5000 cents with the sale's first pay form.
        venda.addPayment(5000, last.getTime(), venda.PayForms().get(0), (short) 1);
        venda.save();
        Caixa.ContaCorrente conta = new Caixa().contaCorrente;
        conta.setPeriodo(month.getTime(), end(month));
        assertEquals(50.0, find(conta, "Venda - Gil Rocha").valor, 0.001);
        assertEquals(-20.0, find(conta, "Pedido - Jequiti").valor, 0.001);
        // 50.00 from the sale - 20.00 for the order = 30.00.
        assertEquals(30.0, conta.saldoFinal, 0.001);
    }

    @Test
    public void theFirstCashDateSkipsOrderPaymentsNotPaidYet() throws Exception {
        Date paid = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-10 09:00:00");
        Orders orders = new Orders();
        Orders.order order = orders.addNewOrder(11, true);
        // This payment gets no setPaid call, so the cash must not date its first entry by it.
        orders.addPayment(order, 171, 1, paid, 1000);   // due, not paid
        orders.setPaid(orders.addPayment(order, 171, 1, paid, 2000), paid, 2000);
        orders.save();
        // The expected first date is the one passed to setPaid.
        assertEquals(paid, new Caixa().contaCorrente.getPrimeiroLancamento());
    }

    @Test
    public void cashEntryDetailShowsTodayItsPaymentRowsAndOpensPayments() {
        Host host = host(new Intent(), new CaixaLancamentoDetalheFragment());
        // A new entry starts dated today.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
                text(host.findViewById(R.id.edit_text_selecionar_data), R.id.edit_text_selecionar_data));
        ViewGroup payments = (ViewGroup) host.findViewById(R.id.layout_adicionar_pagamento);
        // Three payment rows are built into the layout.
        assertEquals(3, payments.getChildCount());
        host.findViewById(R.id.header_formas_de_pagamento).performClick();
        // Clicking the header collapses the payment rows.
        assertEquals(View.GONE, payments.getVisibility());
        // The first payment row's ripple opens the payment screen.
        ripple(payments.getChildAt(0).findViewById(R.id.ripple_venda_pagamento_item));
        assertEquals(PagamentoActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cashEntryDetailKeepsThePickedDateWhenItResumes() {
        ActivityController<Host> controller = hosted(new Intent(), new CaixaLancamentoDetalheFragment());
        Host host = controller.get();
        // Opens the date picker; pickDate, shared with the sales tests, answers it with an offset
        // of -10 and returns the Calendar it chose.
        ripple(host.findViewById(R.id.button_selecionar_data));
        String date = new SimpleDateFormat("dd/MM/yyyy").format(pickDate(-10).getTime());
        // Pause and resume stand for coming back from another screen; the resume must not reset
        // the date to today.
        controller.pause().resume();   // back from a payment screen
        idle();
        assertEquals(date, text(host.findViewById(R.id.edit_text_selecionar_data), R.id.edit_text_selecionar_data));
    }

    @Test
    public void deliveryScreenKeepsThePickedDateOfANewDeliveryWhenItResumes() {
        Venda venda = sale("Gil Costa", 2);
        // The same extras as the delivery test, with no delivery id, so the screen edits a new
        // delivery.
        Intent intent = new Intent().putExtra("sellProductPriceId", venda.summary().products.get(0).id_sell_productPrice)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.retorno_adicionar_id_venda), venda.summary().id_sell);
        ActivityController<Host> controller = hosted(intent, new ControleDaEntregaFragment());
        Host host = controller.get();
        ripple(host.findViewById(R.id.button_selecionar_data_de_entrega));
        String date = new SimpleDateFormat("dd/MM/yyyy").format(pickDate(3).getTime());
        // The date must survive onResume, which a new delivery could otherwise refill.
        controller.pause().resume();   // back from the product screen
        idle();
        assertEquals(date, text(host.findViewById(R.id.edit_text_selecionar_data_de_entrega), R.id.edit_text_selecionar_data_de_entrega));
    }

    @Test
    public void stockListShowsProductsWithStockAndTotalsSearchesAndOpensTheProductInStockMode() {
        stock(501, 3);
        stock(502, 2);
        Host host = host(new Intent(), new EstoqueListFragment());
        // 3 + 2 units across both products gives 5.
        assertEquals("5 un.", text(host.findViewById(R.id.text_view_quantidade_no_estoque), R.id.text_view_quantidade_no_estoque));
        assertEquals("R$ 189.50", text(host.findViewById(R.id.text_view_valor_estimado_estoque), R.id.text_view_valor_estimado_estoque));
        RecyclerView list = (RecyclerView) host.findViewById(R.id.recycler_view);
        // One row per product with stock.
        assertEquals(2, list.getAdapter().getItemCount());

        ((android.support.v7.widget.SearchView) host.findViewById(R.id.search)).setQuery("batom", false);
        waitFor(list, 1);
        layout(list);
        // The product with 2 units is the only match for "batom".
        assertEquals("estoque 2", text(row(list, 0), R.id.estoque));
        // A row click opens the product for a result, in stock mode.
        row(list, 0).performClick();
        ShadowActivity.IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(EstoqueListFragment.REQUEST_PRODUCT_FOR_INVENTORY, open.requestCode);
        assertEquals(ProductActivity.class.getName(), open.intent.getComponent().getClassName());
        assertTrue(open.intent.getBooleanExtra(host.getString(R.string.selecao_de_produto_estoque), false));
        // The product travels as a serializable extra; its code is asserted here.
        assertEquals("23456", ((Product) open.intent.getSerializableExtra("product")).getCode());
    }

    @Test
    public void stockSearchTakesBracketsAndDotsAsTyped() {
        stock(502, 2);
        Host host = host(new Intent(), new EstoqueListFragment());
        RecyclerView list = (RecyclerView) host.findViewById(R.id.recycler_view);
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) host.findViewById(R.id.search);
        // A leading bracket gives no match and must not break the search.
        search.setQuery("(batom", false);
        waitFor(list, 0);
        search.setQuery("matte", false);
        waitFor(list, 1);
        // Were the dot read as a wildcard, "b.tom" would match "batom"; 0 rows shows it is taken
        // literally.
        search.setQuery("b.tom", false);
        waitFor(list, 0);
    }

    @Test
    public void productStockModeAddsRemovesUpdatesAndRemovesAllWithConfirmations() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("product", Product.getProductFromProductCodeId(603))
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.selecao_de_produto_estoque), true);

        // no stock yet: only "add"; nothing chosen -> a hint; 4 -> saved and the screen answers OK
        ProductActivity screen = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        // With no stock yet, only the add label shows.
        Button add = (Button) screen.findViewById(R.id.button_adicionar);
        assertEquals("ADICIONAR AO ESTOQUE", add.getText().toString());
        // Spinner index 0 means no amount chosen, so the click only shows a hint.
        add.performClick();
        assertEquals("Selecione a quantidade para adicionar ao estoque", ShadowToast.getTextOfLatestToast());
        ((Spinner) screen.findViewById(R.id.spinner_adicionar_ao_estoque)).setSelection(4);
        // Index 4 means 4 units; the save then answers RESULT_OK.
        add.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(4, inventory(503).getAmount());

        // with stock: removing 1 asks first (none of it is sold), then 3 are left
        screen = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        ((Spinner) screen.findViewById(R.id.spinner_remover_do_estoque)).setSelection(1);
        // Removing 1 unit with none sold asks for confirmation first.
        screen.findViewById(R.id.button_atualizar).performClick();
        // Only after the positive button is the 1 unit removed: 4 - 1 = 3.
        confirm();
        assertEquals(3, inventory(503).getAmount());

        screen = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        ((Spinner) screen.findViewById(R.id.spinner_adicionar_ao_estoque)).setSelection(2);
        // Adding 2 needs no confirmation and closes the screen: 3 + 2 = 5.
        screen.findViewById(R.id.button_atualizar).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(5, inventory(503).getAmount());

        screen = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        // Removing all stock asks first, then empties it and closes the screen.
        screen.findViewById(R.id.button_excluir).performClick();
        confirm();
        assertEquals(0, inventory(503).getAmount());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deliveryListsSplitSalesIntoPendingScheduledAndDelivered() {
        // One unit in stock, so the 3-unit sale below is split: 1 from stock, 2 ordered.
        stock(501, 1);
        Venda venda = sale("Fabio Reis", 3);                  // no dates: 1 from stock, 2 ordered
        // With no delivery dates yet, all 3 units are pending.
        assertEquals(3, new Entregas(Entregas.State.pendente, 0).getList().get(0).balance_quantity);
        assertEquals(0, new Entregas(Entregas.State.agendada, 0).getList().size());
        schedule(venda, 2, 1);
        // Scheduling 2 from the order moves them to the scheduled list.
        assertEquals(2, new Entregas(Entregas.State.agendada, 0).getList().get(0).balance_quantity);
        // Delivering the 1 stock unit now, already delivered, closes it and takes it out of stock.
        venda.addDelivery(venda.summary().products.get(0), Venda.origem.estoque, 1, new Date(), true);
        venda.save();
        assertEquals(1, new Entregas(Entregas.State.fechada, 0).getList().get(0).balance_quantity);
        // 1 - 1 = 0 left in stock.
        assertEquals(0, inventory(501).getAmount());
    }

    @Test
    public void stockAvailableIsAmountLessReservedAndBoundsANewDelivery() {
        stock(501, 3);
        Venda venda = sale("Eva Lopes", 5);                   // 3 reserved from stock, 2 ordered
        Inventory inventory = inventory(501);
        // Reserved counts the sale's units taken from stock: all 3.
        assertEquals(3, inventory.getReserved());
        // Available is amount less reserved: 3 - 3 = 0.
        assertEquals(0, inventory.getAvailable());
        Venda.sell_product line = venda.summary().products.get(0);
        // A new stock delivery is bounded by the 3 reserved units.
        assertEquals(3, venda.maxAmountForDelivery(line, null, Venda.origem.estoque));
        // From the order, the whole line of 5 can be delivered.
        assertEquals(5, venda.maxAmountForDelivery(line, null, Venda.origem.pedido));
        schedule(venda, 2, 1);
        // After scheduling 2 from the order, 5 - 2 = 3 remain.
        assertEquals(3, venda.maxAmountForDelivery(line, null, Venda.origem.pedido));
        try {
            // Taking 4 from 3 must throw and leave the amount as it was.
            inventory.remAmount(4);
            fail();
        } catch (Exception expected) {
            assertEquals(3, inventory.getAmount());
        }
    }

    @Test
    public void stockValueCountsEveryCentAndSaveKeepsBoundsAndLocationAndWritesEveryCode() throws Exception {
        // Sets the selling price to 19.99 for the product code the test stocks.
        AppCore.database().execSQL("update tbl_productPrice set selling_price = 19.99 where id_productCode = 601");
        stock(501, 2);
        // 2 units × 1999 cents = 3998; the value is kept in whole cents.
        assertEquals(3998, inventory(501).getValue());

        Inventory inventory = inventory(501);
        // Maximum 10, minimum 2, as the query below reads them back.
        inventory.setBounds(10, 2);
        inventory.setLocation("A1");
        inventory.save();
        // A later stock change reloads and saves again; bounds and location must survive it.
        stock(501, 1);
        assertEquals("10 2 A1", Backend.query("select maximum||' '||minimum||' '||location from tbl_inventory"));

        // a second code of the product with 3 in stock: taking 4 empties the first code's 3
        AppCore.database().execSQL("insert into tbl_productCode values (606, 501, '12346')");
        AppCore.database().execSQL("insert into tbl_productPrice values (906, 606, 201, 13.9, 19.99)");
        // A second code of the same product with 3 units, so the product holds 3 + 3 = 6.
        AppCore.database().execSQL("insert into tbl_inventory (id_inventory, id_productCode, amount) values (1, 606, 3)");
        inventory = inventory(501);
        // Taking 4 empties the first code's 3 and takes 1 from the second.
        inventory.remAmount(4);
        inventory.save();
        // 6 - 4 = 2 left across both codes.
        assertEquals(2, inventory(501).getAmount());
    }

    // ---- helpers: rows made through the app's own classes, as its sale screens make them ----

    /** ControleDaEntregaFragment's add: a delivery of amount from the order, scheduled in days. */
    static void schedule(Venda venda, int amount, int days) {
        // The delivery date is today plus days; it stays undelivered.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, days);
        venda.addDelivery(venda.summary().products.get(0), Venda.origem.pedido, amount, when.getTime(), false);
        venda.save();
    }

    /**
     * An order paid on the 1st of this month, and a sale paid by card in 3 installments on the 10th
     * of last month. The order comes first: Orders' own load builds and saves an order for ordered
     * sale items.
     */
    static void cashData() {
        // The order's payment is dated the 1st of this month.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        try {
            Orders orders = new Orders();
            // 2000 cents, made due and paid at once, which the cash shows as -20.00.
            Orders.order_payment payment = orders.addPayment(orders.addNewOrder(11, true), 171, 1, first.getTime(), 2000);
            orders.setPaid(payment, first.getTime(), 2000);
            orders.save();
        } catch (Exception e) {
            // Wraps the checked exception so tests can call this helper without declaring it.
            throw new AssertionError(e);
        }
        Venda venda = sale("Dora Reis", 3);
        Calendar paid = Calendar.getInstance();
        paid.add(Calendar.MONTH, -1);
        paid.set(Calendar.DAY_OF_MONTH, 10);
        // Only the pay form with id 172 gets the 10000-cent payment in 3 installments; if no form
        // has that id, the sale gets no payment.
        for (Venda.pay_form form : venda.PayForms())
            if (form.id == 172)
                venda.addPayment(10000, paid.getTime(), form, (short) 3);
        venda.save();
    }

    /**
     * Reloads the sale by id, so the result reflects what was saved; null once the delivery is
     * deleted.
     */
    static Venda.sell_delivery delivery(Venda venda, long line, long id) {
        Venda saved = new Venda(venda.summary().id_sell);
        return saved.getDelivery(saved.getSellProduct(line), id);
    }

    /**
     * Works on a clone, so the caller's Calendar is unchanged; the time of day is kept, e.g. on a
     * 30-day month it returns the 30th at the current hour.
     */
    static Date end(Calendar month) {
        Calendar end = (Calendar) month.clone();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        return end.getTime();
    }

    /**
     * Returns the first entry whose description contains text; a miss fails with the entry count.
     */
    static Caixa.Lancamentos find(Caixa.ContaCorrente conta, String text) {
        for (Caixa.Lancamentos entry : conta.lancamentos)
            if (entry.descricao.contains(text))
                return entry;
        throw new AssertionError(text + " not in " + conta.lancamentos.size() + " entries");
    }

    /** Stock as the product screen's stock mode keeps it (Inventory). */
    static void stock(long product, int amount) {
        // Reloads, adds and saves, so repeated calls add up: stock(501, 2) then stock(501, 1)
        // gives 3.
        Inventory inventory = inventory(product);
        inventory.addAmount(amount);
        inventory.save();
    }

    /**
     * Wraps the constructor's checked exception in an AssertionError.
     */
    static Inventory inventory(long product) {
        try {
            return new Inventory(product);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Any exception from Backend.waitFor, such as the count never being reached, becomes an
     * AssertionError.
     */
    static void waitFor(final RecyclerView list, final int items) {
        try {
            Backend.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter().getItemCount() == items;
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Host host(Intent intent, Fragment fragment) {
        return hosted(intent, fragment).get();
    }

    /**
     * setup runs the host's lifecycle up to resumed; commitNow attaches the fragment at once, and
     * idle runs its posted work before any assert.
     */
    static ActivityController<Host> hosted(Intent intent, Fragment fragment) {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class, intent).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, fragment).commitNow();
        idle();
        return controller;
    }

    /**
     * The latest dialog must be showing; its positive button confirms, and idle runs what that
     * click posts.
     */
    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An exact 1080×1920 measure makes the RecyclerView bind holders for the visible rows, which
     * row needs.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * The position must be laid out first (see layout), or there is no holder to read.
     */
    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The parent may be the text view itself, since View.findViewById matches a view by its own
     * id.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A RippleView reports its click when its ripple animation has been drawn to the end. */
    static void ripple(View view) {
        RippleView ripple = (RippleView) view;
        // Starts the ripple at (1, 1), inside the view.
        ripple.animateRipple(1, 1);
        // Drawing on an 8×8 offscreen bitmap steps the animation without a window; 200 passes are
        // taken as enough to end it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200; i++)
            ripple.draw(canvas);
        // Runs what the click posted, such as a started activity or a shown dialog.
        idle();
    }
}
