/*
 * Robolectric tests of the sale screens: the sale list, the sale itself, product choice, delivery
 * plan, payment and customers. They open each activity from the intent the screen before it
 * started, as the app does. Data is seeded with sale(), Estoque and direct SQL. Taps go through
 * the click, ripple and type helpers, and each helper idles the main looper so that posted work
 * runs before the asserts. Results are checked on the views with t() and in the database with
 * Backend.query. signIn sets the static app that next(), plan() and openSale() use, and
 * SalesRulesTest reuses sale() and payment().
 */
package com.pridara.pra_vender.sales;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.*;
import android.widget.*;

import com.andexert.library.RippleView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.karumi.dexter.DexterActivity;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Backend;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.*;
import com.pridara.pra_vender.activity.*;
import com.pridara.pra_vender.adapter.ClienteListViewAdapter;
import com.pridara.pra_vender.database.models.*;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.widget.Spinner;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static com.pridara.pra_vender.Backend.query;
import static com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The sale screens (not on this build's menu), started the way the app's code starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationPraVender.class)
public class SalesScreensTest {

    /**
     * ID carries a sale's id between screens. CLIENTE is sent as true to ask ClienteActivity for a
     * pick, and comes back holding the chosen customer's id.
     */
    static final String ID = "retorno_adicionar_id_venda", CLIENTE = "retorno_selecao_cliente_id";
    /**
     * Set again before every test, and read by the static helpers.
     */
    static Application app;

    @Before
    public void signIn() throws Exception {
        Backend.signInAndSynchronise();
        // Set after sign-in, so the helpers see this test's application.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void saleListShowsOpenSalesByDateSearchesDropsEmptyOnesOpensOneAndShowsClosedOnes() {
        // One unit, paid in full and delivered below, so the list shows it under its second tab.
        Venda closed = sale("Dora Reis", 1);   // paid and delivered
        closed.addPayment(4990, null, closed.PayForms().get(0), (short) 1);
        closed.save();
        // The delivery of one unit needs that unit in stock.
        new Estoque().addEstoque(1, 601);
        new VendaDelivery().getResumedDeliveries(closed.summary().id_sell).get(0).setJaEntreguei(null, true, true);
        sale("Ana Souza", 2);
        // Caio's sale has no items; opening the list deletes it.
        long bruno = sale("Bruno Lima", 1).summary().id_sell, empty = sale("Caio Reis", 0).summary().id_sell;
        Activity a = open(VendasActivity.class, new Intent(app, VendasActivity.class)).get();
        RecyclerView rows = (RecyclerView) a.findViewById(R.id.recycler_view);
        // Dora's closed sale is not on the first tab, so the rows are one date header plus Ana's
        // and Bruno's sales.
        assertEquals(3, rows.getAdapter().getItemCount());   // today's header and two sales
        assertEquals("Hoje", t(rows.getChildAt(0), R.id.text_header_left_title));
        assertNull(query("select 1 from tbl_sell where id_sell = " + empty));

        ((SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("bru", false);
        idle();
        // Filtering by "bru" leaves the header and Bruno's sale.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Bruno Lima", t(rows.getChildAt(1), R.id.text_view_contact_name));
        assertEquals("R$ 49.90", t(rows.getChildAt(1), R.id.total_valor_list_vendas));
        // Tapping the row opens the sale screen with Bruno's sale id in the ID extra.
        ripple(rows.getChildAt(1));
        Intent edit = next();
        assertEquals(VendasCatalogoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(bruno, edit.getLongExtra(ID, 0));

        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        rows = (RecyclerView) a.findViewById(R.id.recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Dora Reis", t(rows.getChildAt(1), R.id.text_view_contact_name));
    }

    @Test
    public void newSaleFromTheListGetsAnItemContinuesToDeliveriesTakesItsCustomerAndIsSaved() {
        // An empty sale, used only to create Maria as a customer. It has no item lines, so the
        // join at the end leaves it out.
        long maria = sale("Maria Souza", 0).summary().id_customer;
        VendasActivity list = open(VendasActivity.class, new Intent(app, VendasActivity.class)).get();
        // The FAB starts a new sale on the sale screen.
        click(list, R.id.fab);
        ActivityController<VendasCatalogoActivity> sale = open(VendasCatalogoActivity.class, next());
        Activity a = sale.get();
        assertEquals("Selecionar cliente...", t(a, R.id.selecionar_clientes_text_view));   // the generic customer
        assertEquals(View.GONE, a.findViewById(R.id.layout_venda_inicial).getVisibility());
        ripple(a.findViewById(R.id.button_adicionar_itens));
        Intent catalog = shadowOf(a).getNextStartedActivityForResult().intent;
        // The sale screen is paused while the product screens run and resumed afterwards, so it
        // reloads the line they saved.
        sale.pause();
        Activity products = open(ProductListActivity.class, catalog).get();
        ((RecyclerView) products.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Activity p = open(ProductActivity.class, shadowOf(products).getNextStartedActivityForResult().intent).get();
        ((Spinner) p.findViewById(R.id.spinner_quantidade)).setSelection(1);
        click(p, R.id.button_atualizar);
        sale.resume();
        idle();

        click(a, R.id.botao_continuar);
        // Continue opens the delivery plan for the new sale.
        open(DefinirEntregaActivity.class, next());
        assertEquals(Boolean.FALSE, org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(Boolean.class));
        ripple(a.findViewById(R.id.button_selecionar_clientes));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers the pick with Maria's id, which becomes the sale's customer.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(CLIENTE, maria));
        click(a, R.id.button_salvar_venda);
        assertTrue(a.isFinishing());
        // Only one sale has an item line, so the join gives a single row: Maria and one unit.
        assertEquals(maria + "|1", query("select id_customer || '|' || amount from tbl_sell join tbl_sell_productPrice using (id_sell)"));
    }

    @Test
    public void saleScreenAddsUpdatesAndRemovesAnItemInProductSaleMode() {
        long id = sale("Ana Souza", 0).summary().id_sell;
        ActivityController<VendasCatalogoActivity> sale = openSale(id);
        ripple(sale.get().findViewById(R.id.button_adicionar_itens));
        Intent catalog = shadowOf(sale.get()).getNextStartedActivityForResult().intent;
        sale.pause();
        Activity list = open(ProductListActivity.class, catalog).get();
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        ActivityController<ProductActivity> product = open(ProductActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
        Activity p = product.get();
        // The product screen shows 901's unit price of 49.90.
        assertEquals("49.90", t(p, R.id.edit_text_preco_produto_unitario));
        ((Spinner) p.findViewById(R.id.spinner_quantidade)).setSelection(3);   // 3 units: the line is added
        // Typed in cents: 10.00 off 3 × 49.90 = 149.70 is 6.68 %, shown as 6.7, and 139.70 is
        // left.
        type(p, R.id.edit_text_desconto_em_reais, "1000");
        assertEquals("6.7", t(p, R.id.edit_text_desconto_em_porcentagem));
        assertEquals("R$ 139.70", t(p, R.id.text_view_total_com_desconto_valor));
        click(p, R.id.button_atualizar);
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // The saved line holds the amount, the unit price and the discount in reais.
        assertEquals("3|49.9|10.0", query("select amount || '|' || sell_price || '|' || discount from tbl_sell_productPrice where id_sell = " + id));
        // Saving the line plans deliveries for all three units.
        assertEquals("3", query("select sum(amount) from tbl_delivery"));
        // The product screen is torn down before the sale screen comes back.
        product.pause().stop().destroy();

        sale.resume();
        idle();
        View item = ((ViewGroup) sale.get().findViewById(R.id.layout_adicionar_itens)).getChildAt(0);
        assertEquals("3", t(item, R.id.text_view_quantidade));
        // Tapping the item row opens its product screen again, showing the stored amount.
        ripple(item);
        p = open(ProductActivity.class, next()).get();
        assertEquals("3", t(p, R.id.spinner_quantidade));
        click(p, R.id.button_excluir);
        // Confirms the removal; the line and its deliveries go together.
        Backend.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
        assertNull(query("select 1 from tbl_sell_productPrice union select 1 from tbl_delivery"));
    }

    @Test
    public void saleScreenSetsCustomerDiscountAndDateSharesSavesAndRemoves() {
        // Bruno's empty sale only creates him as a customer.
        long id = sale("Ana Souza", 2).summary().id_sell, bruno = sale("Bruno Lima", 0).summary().id_customer;
        ActivityController<VendasCatalogoActivity> sale = openSale(id);
        Activity a = sale.get();
        ripple(a.findViewById(R.id.button_selecionar_clientes));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ClienteActivity.class.getName(), pick.getComponent().getClassName());
        // The sale screen asks ClienteActivity for a pick by sending CLIENTE as true.
        assertTrue(pick.getBooleanExtra(CLIENTE, false));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(CLIENTE, bruno));
        // The chosen customer is already written to tbl_sell, before any save.
        assertEquals("" + bruno, query("select id_customer from tbl_sell where id_sell = " + id));

        ((Spinner) a.findViewById(R.id.spinner_descontos)).setSelection(1);
        // Typed in tenths of a percent: 10.0 % of 99.80 is 9.98, leaving 89.82.
        type(a, R.id.desconto_em_porcentagem, "100");   // 10.0 %
        assertEquals("9.98", t(a, R.id.desconto_em_reais));
        assertEquals("89.82", t(a, R.id.textview_total_com_desconto));
        // A pause and resume cycle, after which the discount is read back from the saved line.
        sale.pause().resume();
        idle();
        assertEquals("9.98", query("select discount from tbl_sell_productPrice where id_sell = " + id));
        assertEquals("Bruno Lima", t(a, R.id.selecionar_clientes_text_view));

        ripple(a.findViewById(R.id.button_selecionar_data));
        // Ten days ago, picked in the date dialog the button just opened.
        Calendar day = pickDate(-10);
        String date = new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
        assertEquals(date, t(a, R.id.edit_text_selecionar_data));
        shadowOf(a).clickMenuItem(R.id.menu_item_share_whatsapp);
        Intent share = next();
        // The shared text carries the sale date and the totals before and after the discount.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Data: " + date + "\n\nTOTAL DA COMPRA:\nDe: R$ 99.80\nPor: R$ 89.82 (-10.00%)"));

        click(a, R.id.button_salvar_venda);
        assertEquals("Salvo", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        sale.pause().stop().destroy();
        // The saved sale datetime falls on the picked day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), query("select date(datetime_sell) from tbl_sell where id_sell = " + id));

        a = openSale(id).get();
        click(a, R.id.button_remover_venda);
        // Confirming the removal deletes the sale and its deliveries.
        Backend.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(query("select 1 from tbl_sell where id_sell = " + id + " union select 1 from tbl_delivery"));
    }

    @Test
    public void aClearedDiscountPercentCountsAsZero() {
        Activity a = openSale(sale("Ana Souza", 2).summary().id_sell).get();
        ((Spinner) a.findViewById(R.id.spinner_descontos)).setSelection(1);
        type(a, R.id.desconto_em_porcentagem, "100");
        // Clearing the field must count as a discount of zero, not fail.
        type(a, R.id.desconto_em_porcentagem, "");
        assertEquals("0.0", t(a, R.id.desconto_em_porcentagem));
        assertEquals("99.80", t(a, R.id.textview_total_com_desconto));
    }

    @Test
    public void deliveredBoxAsksForMissingStockThenDeliversAndUnticksBack() {
        VendasCatalogoActivity a = openSale(sale("Ana Souza", 3).summary().id_sell).get();
        View row = ((ViewGroup) a.findViewById(R.id.layout_entrega_resumida_container)).getChildAt(0);
        // Code 601 has no stock, so ticking the box opens the stock dialog, which already asks for
        // the 3 units that are missing.
        click(row, R.id.layout_check_box_entregue);   // no stock: the dialog asks for 3
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("estoqueDialogFragment")).getView();
        assertEquals("3", t(dialog, R.id.spinner_quantidade));
        // The 3 units go into stock and are delivered at once, leaving 0 in stock and no
        // undelivered row.
        click(dialog, R.id.button_adicionar);   // adds 3, then the delivery goes on
        assertEquals("0|0", query("select amount || '|' || (select count(*) from tbl_delivery where delivery_date is null) from tbl_inventory"));
        row = ((ViewGroup) a.findViewById(R.id.layout_entrega_resumida_container)).getChildAt(0);
        assertTrue(((CheckBox) row.findViewById(R.id.check_box_entregue)).isChecked());
        assertEquals("3", t(a, R.id.text_view_entregue));

        // Unticking asks for confirmation first; confirming puts the 3 units back in stock and
        // back among the undelivered rows.
        click(row, R.id.layout_check_box_entregue);
        AlertDialog undo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Desmarcar entrega", shadowOf(undo).getTitle());
        Backend.click(undo, AlertDialog.BUTTON_POSITIVE);
        assertEquals("3|3", query("select amount || '|' || (select sum(amount) from tbl_delivery where delivery_date is null) from tbl_inventory"));
    }

    @Test
    public void customersAskForContactsAddFromTheDeviceRefuseADuplicateAndReturnThePick() throws Exception {
        // Registers DeviceContacts under the contacts authority, so lookups of picked contacts
        // reach it.
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        Activity a = open(ClienteActivity.class, new Intent(app, ClienteActivity.class)).get();
        // The first permission request is refused.
        answerDexter(false);
        android.support.v7.app.AlertDialog refused = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sair", refused.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button asks again, which starts a new DexterActivity that is allowed below.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // "Permitir" asks again
        idle();
        answerDexter(true);
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view);
        assertTrue(((FloatingActionsMenu) a.findViewById(R.id.multiple_actions)).isExpanded());
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);   // the tour tip over it
        // The tour tip is added as the last child of the content view.
        assertEquals("Adicionar cliente\nToque aqui para cadastrar um novo cliente.", t(content.getChildAt(content.getChildCount() - 1), View.NO_ID));

        // Picks device contact 7; its phone, email and address come from the provider's data rows.
        deviceContact(a, R.id.action_search, Intent.ACTION_PICK, 7);
        // The list holds Maria and the generic customer. waitFor is used because the list fills
        // after the result is handled.
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 2);   // and the generic customer
        assertEquals("11 5555-0007|maria@example.com|Rua 7", query("select phone || '|' || email || '|' || address from tbl_contacts where id > 1"));
        // A second pick of contact 7 is refused with a toast, and the table still has one such
        // row.
        deviceContact(a, R.id.action_search, Intent.ACTION_PICK, 7);   // the same contact again
        Backend.waitFor(() -> "Contato já adicionado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", query("select count(*) from tbl_contacts where id > 1"));
        // The add button starts an insert in the contacts app; the answer, contact 8, becomes a
        // third customer.
        deviceContact(a, R.id.action_add, Intent.ACTION_INSERT, 8);
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Opened with CLIENTE set to true, the screen works as a picker.
        a = open(ClienteActivity.class, new Intent(app, ClienteActivity.class).putExtra(CLIENTE, true)).get();
        answerDexter(true);
        View maria = ((RecyclerView) a.findViewById(R.id.recycler_view)).getChildAt(1);
        assertEquals("Maria Souza", t(maria, R.id.text_title));
        // Tapping Maria finishes the screen and returns her id.
        ripple(maria);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(query("select id from tbl_contacts where name = 'Maria Souza'"), "" + shadowOf(a).getResultIntent().getLongExtra(CLIENTE, 0));
    }

    @Test
    @Config(qualifiers = "h1280dp")   // room for every unit row
    public void deliveryPlanSelectsUnitsOrADateAndAppliesThePanelThenGoesToPayment() {
        // The sale is made before the stock exists, so all three units are on order.
        long id = sale("Ana Souza", 3).summary().id_sell;
        new Estoque().addEstoque(5, 601);
        ActivityController<VendasCatalogoActivity> sale = openSale(id);
        // Tapping the sale's delivery summary opens the delivery plan.
        ripple(((ViewGroup) sale.get().findViewById(R.id.layout_entrega_resumida_container)).getChildAt(0).findViewById(R.id.ripple));
        Intent plan = next();
        sale.pause();
        Activity a = open(DefinirEntregaActivity.class, plan).get();
        RecyclerView units = (RecyclerView) a.findViewById(R.id.recycler_view);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) a.findViewById(R.id.sliding_layout);
        // The undated header and one row for each of the three units.
        assertEquals(4, units.getChildCount());   // the undated header and one row per unit
        assertEquals("não reservado", t(units.getChildAt(1), R.id.text_view_reservado));

        ripple(units.getChildAt(1).findViewById(R.id.ripple_view));
        ripple(units.getChildAt(2).findViewById(R.id.ripple_view));
        // Selecting units collapses the panel; settle lets its animation finish.
        settle(a);
        assertEquals("(2) produtos", t(a, R.id.toolbar_text));
        assertEquals(COLLAPSED, panel.getPanelState());
        ripple(a.findViewById(R.id.button_selecionar_data_de_entrega));
        String date = new SimpleDateFormat("yyyy-MM-dd").format(pickDate(3).getTime());
        ((CheckBox) a.findViewById(R.id.check_box_reservar_estoque)).setChecked(true);
        click(a, R.id.button_confirmar);
        settle(a);
        assertEquals(HIDDEN, panel.getPanelState());
        // Two units now come from stock, scheduled on the picked day; the third is still on order
        // with no date.
        assertEquals("2|0|" + date + ",1|1|", query("select group_concat(amount || '|' || source || '|' || ifnull(date(scheduled_date), '')) from (select * from tbl_delivery order by amount desc)"));
        assertEquals("reservado", t(units.getChildAt(1), R.id.text_view_reservado));

        // A unit is selected, then the selection is cancelled and the panel hides again.
        ripple(units.getChildAt(4).findViewById(R.id.ripple_view));   // picked, then cancelled
        click(a, R.id.button_cancelar);
        settle(a);
        assertEquals(HIDDEN, panel.getPanelState());
        // Tapping the header's right title selects every unit under that date.
        units.getChildAt(0).findViewById(R.id.text_header_data_right_title).performClick();   // the whole date
        settle(a);
        assertEquals(COLLAPSED, panel.getPanelState());
        assertEquals("(2) produtos", t(a, R.id.toolbar_text));
        ((CheckBox) a.findViewById(R.id.check_box_entregar_agora)).setChecked(true);
        click(a, R.id.button_confirmar);
        settle(a);
        assertEquals("3", query("select amount from tbl_inventory"));
        assertEquals("entregue", t(units.getChildAt(1), R.id.text_view_reservado));
        assertEquals("Definir entregas", t(a, R.id.toolbar_text));
        // One unit is taken back and its stock returns.
        units.getChildAt(1).findViewById(R.id.layout_check_box_entregue).performClick();   // one unit taken back
        idle();
        assertEquals("4", query("select amount from tbl_inventory"));

        click(a, R.id.button_continuar);
        assertTrue(a.isFinishing());
        Intent pay = next();
        assertEquals(CondicaoPagamentoActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(id, pay.getLongExtra(ID, 0));
        // The amount still to pay is passed in cents.
        assertEquals(4990, pay.getLongExtra("valorRestantePagamento", 0));   // one unit delivered, nothing paid
    }

    @Test
    public void paymentScreenWarnsValidatesAddsInInstallmentsEditsAndRemoves() {
        long id = sale("Ana Souza", 2).summary().id_sell;
        new Estoque().addEstoque(2, 601);
        // Both units are delivered, so 99.80 is due.
        new VendaDelivery().getResumedDeliveries(id).get(0).setJaEntreguei(null, true, true);   // 99.80 delivered
        ActivityController<VendasCatalogoActivity> sale = openSale(id);
        ripple(sale.get().findViewById(R.id.button_adicionar_pagamento_catalogo));
        Intent intent = next();
        sale.pause();
        Activity a = open(CondicaoPagamentoActivity.class, intent).get();
        assertEquals("Ainda falta pagar R$ 99.80 desta venda.", t(a, R.id.text_warning));
        assertEquals("99.80", t(a, R.id.edit_text_valor_pago));
        // A payment form has not been chosen, so adding is refused with a toast.
        click(a, R.id.button_adicionar_pagamento);   // no payment form yet
        assertEquals("Selecione a forma de pagamento", ShadowToast.getTextOfLatestToast());
        // Typed in cents: 50.00.
        type(a, R.id.edit_text_valor_pago, "5000");
        ((Spinner) a.findViewById(R.id.spinner_forma_pagamento)).setSelection(2);   // Cartão de crédito, up to 6x
        Spinner vezes = (Spinner) a.findViewById(R.id.spinner_quantidade_de_vezes);
        // The installment spinner offers as many entries as the credit card's maximum of six.
        assertEquals(6, vezes.getAdapter().getCount());
        // Position 2 is 3x.
        vezes.setSelection(2);
        click(a, R.id.button_adicionar_pagamento);
        assertTrue(a.isFinishing());
        // Saved as value|form id|installments.
        assertEquals("5000|172|3", payment());

        sale.resume();
        idle();
        View row = ((ViewGroup) sale.get().findViewById(R.id.layout_adicionar_pagamento)).getChildAt(0);
        assertEquals("Em 3x", t(row, R.id.text_view_vezes_pagamento));
        // 99.80 minus the 50.00 paid leaves 49.80.
        assertEquals("R$ 49.80", t(sale.get(), R.id.text_view_valor_restante));
        ripple(row.findViewById(R.id.ripple_venda_pagamento_item));
        Intent edit = next();
        a = open(CondicaoPagamentoActivity.class, edit).get();
        assertEquals("50.00", t(a, R.id.edit_text_valor_pago));
        assertEquals("3x", t(a, R.id.spinner_quantidade_de_vezes));
        ((Spinner) a.findViewById(R.id.spinner_forma_pagamento)).setSelection(4);   // Dinheiro, paid at once
        // A one-time form hides the installment choice, and the payment is saved with one
        // installment.
        assertEquals(View.GONE, a.findViewById(R.id.layout_quantidade_vezes).getVisibility());
        type(a, R.id.edit_text_valor_pago, "2000");
        click(a, R.id.button_atualizar);
        assertEquals("2000|171|1", payment());
        a = open(CondicaoPagamentoActivity.class, edit).get();
        // Deleting leaves no payment row.
        click(a, R.id.button_excluir);
        assertTrue(a.isFinishing());
        assertNull(payment());
    }

    @Test
    @Config(qualifiers = "h1280dp")
    public void deliveryPlanPanelTicksReserveOnlyWhenEverySelectedUnitIsReserved() {
        // Stock for the codes of the first and third lines only, so the second line goes on order.
        new Estoque().addEstoque(1, 601);
        new Estoque().addEstoque(1, 603);
        Venda venda = sale("Ana Souza", 1);   // three lines of one unit: from stock, ordered, from stock
        for (long price : new long[]{902, 903})
            venda.changeSellAmout(venda.getSellProduct(venda.addProduct(price, 1990, 0, 1)), 1);
        venda.save();
        Activity a = open(DefinirEntregaActivity.class, plan(venda.summary().id_sell)).get();
        RecyclerView units = (RecyclerView) a.findViewById(R.id.recycler_view);
        // A one-unit line from each of 901, 902 and 903 shows as reserved, not reserved and
        // reserved.
        assertEquals("reservado|não reservado|reservado", t(units.getChildAt(1), R.id.text_view_reservado) + "|"
                + t(units.getChildAt(2), R.id.text_view_reservado) + "|" + t(units.getChildAt(3), R.id.text_view_reservado));
        for (int i = 1; i <= 3; i++)
            ripple(units.getChildAt(i).findViewById(R.id.ripple_view));
        settle(a);
        assertEquals("(3) produtos", t(a, R.id.toolbar_text));
        // One selected unit is not reserved, so the reserve box stays unticked.
        assertFalse(((CheckBox) a.findViewById(R.id.check_box_reservar_estoque)).isChecked());
    }

    @Test
    @Config(qualifiers = "h1280dp")
    public void deliveryPlanSearchAfterAChangeShowsTheChangedUnits() throws Exception {
        long id = sale("Ana Souza", 2).summary().id_sell;
        new Estoque().addEstoque(5, 601);
        Activity a = open(DefinirEntregaActivity.class, plan(id)).get();
        final RecyclerView units = (RecyclerView) a.findViewById(R.id.recycler_view);
        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.search).getActionView();
        // The plan list is filtered off the main thread's first pass, so waitFor polls until the
        // header and both units appear.
        search.setQuery("flor", false);
        Backend.waitFor(() -> units.getAdapter().getItemCount() == 3);
        settle(a);
        // Delivering one unit changes its row while the filter is active.
        units.getChildAt(1).findViewById(R.id.layout_check_box_entregue).performClick();   // one unit delivered
        settle(a);
        String shown = states(units);
        assertTrue(shown, shown.contains("entregue|"));
        // A query that matches nothing, then one that matches again, rebuilds the rows; they must
        // show the delivered state, not the state from before the change.
        search.setQuery("x", false);
        Backend.waitFor(() -> units.getAdapter().getItemCount() == 0);
        search.setQuery("flo", false);
        Backend.waitFor(() -> units.getAdapter().getItemCount() > 0);
        settle(a);
        assertEquals(shown, states(units));
    }

    /** The state shown on each unit row of a delivery plan, in order. */
    static String states(RecyclerView units) {
        // Header rows lack the state text, so only unit rows add to the string.
        String shown = "";
        for (int i = 0; i < units.getChildCount(); i++)
            if (units.getChildAt(i).findViewById(R.id.text_view_reservado) != null)
                shown += t(units.getChildAt(i), R.id.text_view_reservado) + "|";
        return shown;
    }

    @Test
    public void shareOfASaleWithNoDateAndAMissingProductSharesTheRest() {
        Venda venda = sale("Ana Souza", 1);
        // A second, one-unit line of price 902.
        venda.changeSellAmout(venda.getSellProduct(venda.addProduct(902, 1990, 0, 1)), 1);
        venda.save();
        long id = venda.summary().id_sell;
        // An empty sale date, which the share text replaces with today's date.
        com.pridara.pra_vender.Application.AppCore.database().execSQL("update tbl_sell set datetime_sell = '' where id_sell = " + id);
        // Code 602 leaves the catalogue search table, so its line is not shown and is left out of
        // the share.
        com.pridara.pra_vender.Application.AppCore.database().execSQL("delete from tbl_productsearch where id_productCode = 602");   // no longer in the catalog
        Activity a = openSale(id).get();
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.layout_adicionar_itens)).getChildCount());
        shadowOf(a).clickMenuItem(R.id.menu_item_share_whatsapp);
        String text = next().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Data: " + new SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()) + "\n"));
        // The shared text lists the code of the line still in the catalogue and skips the missing
        // one.
        assertTrue(text.contains("Cód: 12345\n"));
        assertFalse(text.contains("Cód: 23456"));
    }

    @Test
    public void customerSearchAfterTheListReloadsFindsContactsAsTheyAreNow() throws Exception {
        sale("Maria Souza", 0);
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        Activity a = open(ClienteActivity.class, new Intent(app, ClienteActivity.class)).get();
        answerDexter(true);
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view);
        final ClienteListViewAdapter adapter = (ClienteListViewAdapter) list.getAdapter();
        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.search).getActionView();
        search.setQuery("mar", false);
        // The search matches one contact before the rename.
        Backend.waitFor(() -> adapter.getItemCount() == 1);
        for (Contacts contact : Contacts.getListContact())
            if (contact.getName().equals("Maria Souza")) {
                contact.setName("Joana Souza");   // renamed, and the list reloaded as the screen does
                Contacts.updateContact(contact);
            }
        // The adapter is given the current contact list, as the screen does when it reloads.
        adapter.updateList(Contacts.getListContact());
        search.setQuery("joa", false);
        // Waits until the filter has run, then checks that exactly the renamed contact is found.
        Backend.waitFor(() -> adapter.getItemCount() < 2);
        assertEquals(1, adapter.getItemCount());
        assertEquals("Joana Souza", adapter.getValueAt(0).getName());
    }

    @Test
    public void paymentEditedToAFormOfFewerInstallmentsOffersThoseFromOne() {
        // A payment form allowing at most three installments.
        com.pridara.pra_vender.Application.AppCore.database().execSQL("insert into tbl_payment_form (id_payment_form, payment_form, max_times) values (175, 'Vale', 3)");
        Venda venda = sale("Ana Souza", 2);
        for (Venda.pay_form form : venda.PayForms())
            if (form.id == 172)
                venda.addPayment(9980, null, form, (short) 6);   // card, 6x
        venda.save();
        Activity sale = openSale(venda.summary().id_sell).get();
        ripple(((ViewGroup) sale.findViewById(R.id.layout_adicionar_pagamento)).getChildAt(0).findViewById(R.id.ripple_venda_pagamento_item));
        Activity a = open(CondicaoPagamentoActivity.class, next()).get();
        assertEquals("6x", t(a, R.id.spinner_quantidade_de_vezes));
        ((Spinner) a.findViewById(R.id.spinner_forma_pagamento)).setSelection(5);   // Vale, up to 3x
        Spinner vezes = (Spinner) a.findViewById(R.id.spinner_quantidade_de_vezes);
        // Switching to the form with fewer installments offers only its three, and the choice goes
        // back to 1x.
        assertEquals(3, vezes.getAdapter().getCount());
        assertEquals("1x", t(a, R.id.spinner_quantidade_de_vezes));
        click(a, R.id.button_atualizar);
        assertEquals("9980|175|1", payment());
    }

    // ---- helpers ----

    /** The delivery plan of a sale, as the sale screen opens it. */
    static Intent plan(long id) {
        // The extras the delivery plan reads: the sale whose units it lists, and the kind of list.
        return new Intent(app, DefinirEntregaActivity.class).putExtra("intentDefinicaoEntregaInicial", id)
                .putExtra("intentDefinicaoTipoLista", "deliveryIndividual");
    }

    /** A sale of amount units of price 901 (49.90), made with the classes ProductFragment uses. */
    public static Venda sale(String customer, int amount) {
        // Blank lookup key, phone, email and address, so the customer has only a name.
        Contacts contact = new Contacts();
        contact.setName(customer);
        contact.setLookupKey("");
        contact.setPhone("");
        contact.setEmail("");
        contact.setAddress("");
        Contacts.insertContact(contact);
        Venda venda = new Venda();
        // Starts the sale for the new contact's id.
        venda.efetuar(contact.Record.id, null, "");
        if (amount > 0)
            venda.changeSellAmout(venda.getSellProduct(venda.addProduct(901, 4990, 0, amount)), amount);
        venda.save();
        return venda;
    }

    /** Opens a sale the way the sale list's rows do. */
    static ActivityController<VendasCatalogoActivity> openSale(long id) {
        // Sends the sale id in the ID extra, as the list rows do.
        return open(VendasCatalogoActivity.class, new Intent(app, VendasCatalogoActivity.class).putExtra(ID, id));
    }

    static String payment() {
        // Gives value|form id|installments of the payment, or null when there is none. Each caller
        // keeps at most one payment in the table.
        return query("select amount || '|' || id_payment_form || '|' || installments from tbl_sell_payment");
    }

    static <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start and resume; idling then runs the work
        // it posted.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    static Intent next() {
        // Takes the next activity the application started off Robolectric's queue, so each call
        // returns the one after the last.
        return shadowOf(app).getNextStartedActivity();
    }

    /** A RippleView's tap: its listener runs when the ripple animation ends. */
    static void ripple(View view) {
        ((RippleView.OnRippleCompleteListener) ReflectionHelpers.getField(view, "onCompletionListener")).onComplete((RippleView) view);
        // The listener is read from the RippleView's field and called at once, with no wait for
        // the animation, then queued work is run.
        idle();
    }

    /** Picks today plus days in the date dialog just opened, and confirms it. */
    public static Calendar pickDate(int days) {
        // The date is offset from today by the given days, which may be negative.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog takes day, month and year in that order, with the month 0-based as Calendar
        // keeps it.
        picker.date(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        picker.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        idle();
        return day;
    }

    static View v(Object in, int id) {
        // An Activity is searched from its window; with NO_ID a view stands for itself; otherwise
        // the view's children are searched.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : id == View.NO_ID ? (View) in : ((View) in).findViewById(id);
    }

    static void click(Object in, int id) {
        v(in, id).performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        // Runs what the screen posts in answer to the new text before the caller reads it.
        idle();
    }

    /** The text of a TextView, or of a spinner's selected item (NO_ID: the view itself). */
    static String t(Object in, int id) {
        View v = v(in, id);
        // A spinner's value is the text of its selected view.
        return ((TextView) (v instanceof Spinner ? ((Spinner) v).getSelectedView() : v)).getText().toString();
    }

    /** The user taps the FAB, the device's contacts app answers with contact n. */
    static void deviceContact(Activity a, int fab, String action, int n) {
        click(a, fab);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        // Answers the request with the URI of contact n, which DeviceContacts serves.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + n)));
    }

    /** Runs the DexterActivity the permission check started, the user allowing or refusing contacts. */
    static void answerDexter(boolean allow) {
        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        if (allow)
            shadowOf(app).grantPermissions(asked);
        // Runs the DexterActivity that the permission check started, taken from the
        // started-activity queue.
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, next()).setup().get();
        if (!allow)
            dexter.onRequestPermissionsResult(42, asked, new int[]{-1, -1});
        idle();
    }

    /** Draws frames until the sliding panel's animation ends (it moves while the panel is drawn). */
    static void settle(Activity a) {
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms, about one second of animation time, each drawn so the panel
        // advances.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.getWindow().getDecorView().draw(frame);
        }
    }

    static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's contacts provider: contacts 7 (Maria Souza) and 8 (Pedro Alves). */
    public static class DeviceContacts extends ContentProvider {
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            // The contact number comes from the path of a .../contacts/n URI; otherwise from the
            // digits in the selection when no arguments are given, or else from the first
            // argument.
            String n = path.size() > 1 && path.get(0).equals("contacts") ? path.get(1) : args == null ? selection.replaceAll("\\D", "") : args[0];
            // Contact URIs give contact rows; data URIs use their second segment, such as phones
            // or emails, and any other URI gives "data", read as the address.
            String kind = path.get(0).equals("contacts") ? "contact" : path.size() > 1 ? path.get(1) : "data";
            MatrixCursor c = new MatrixCursor(kind.equals("contact") ? new String[]{"_id", "display_name", "lookup", "has_phone_number"} : new String[]{"data1"});
            // Only contacts 7 and 8 exist; any other number gives an empty cursor.
            if (kind.equals("contact") && (n.equals("7") || n.equals("8")))
                c.addRow(new Object[]{n, n.equals("7") ? "Maria Souza" : "Pedro Alves", "lk" + n, 1});
            else if (!kind.equals("contact"))
                c.addRow(new Object[]{kind.equals("phones") ? "11 5555-000" + n : kind.equals("emails") ? "maria@example.com" : "Rua " + n});
            return c;
        }

        /**
         * Returning true makes the provider usable. Inserts, deletes and updates change nothing.
         */
        public boolean onCreate() { return true; }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
