package com.pridara.pra_vender.sales;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.karumi.dexter.DexterActivity;
import com.pridara.pra_vender.ApplicationPraVender;
import com.pridara.pra_vender.Backend;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.Venda;
import com.pridara.pra_vender.Utils.VendaDelivery;
import com.pridara.pra_vender.activity.ClienteActivity;
import com.pridara.pra_vender.activity.CondicaoPagamentoActivity;
import com.pridara.pra_vender.activity.DefinirEntregaActivity;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.activity.ProductListActivity;
import com.pridara.pra_vender.activity.VendasActivity;
import com.pridara.pra_vender.activity.VendasCatalogoActivity;
import com.pridara.pra_vender.database.models.Contacts;
import com.pridara.pra_vender.database.models.Estoque;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.widget.Spinner;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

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

    @Test
    public void saleScreenSetsCustomerDiscountAndDateSharesSavesAndRemoves() throws Exception {
        long id = sale("Ana Souza", 2).summary().id_sell;
        long bruno = sale("Bruno Lima", 0).summary().id_customer;
        Intent intent = new Intent(app, VendasCatalogoActivity.class).putExtra(ID_VENDA, id);
        ActivityController<VendasCatalogoActivity> sale = open(VendasCatalogoActivity.class, intent);
        VendasCatalogoActivity a = sale.get();
        assertEquals("Ana Souza", text(a, R.id.selecionar_clientes_text_view));

        ripple(a.findViewById(R.id.button_selecionar_clientes));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ClienteActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("retorno_selecao_cliente_id", false));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("retorno_selecao_cliente_id", bruno));
        assertEquals("" + bruno, query("select id_customer from tbl_sell where id_sell = ?", "" + id));

        ((Spinner) a.findViewById(R.id.spinner_descontos)).setSelection(1);
        ((TextView) a.findViewById(R.id.desconto_em_porcentagem)).setText("100");   // 10.0 %
        idle();
        assertEquals("9.98", text(a, R.id.desconto_em_reais));
        assertEquals("89.82", text(a, R.id.textview_total_com_desconto));
        sale.pause().resume();
        idle();
        assertEquals("9.98", query("select discount from tbl_sell_productPrice where id_sell = ?", "" + id));
        assertEquals("Bruno Lima", text(a, R.id.selecionar_clientes_text_view));

        ripple(a.findViewById(R.id.button_selecionar_data));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -10);
        picker.date(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        picker.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        idle();
        String date = new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
        assertEquals(date, text(a, R.id.edit_text_selecionar_data));

        shadowOf(a).clickMenuItem(R.id.menu_item_share_whatsapp);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "RESUMO DA COMPRA\nData: " + date + "\n\nTOTAL DA COMPRA:\nDe: R$ 99.80\nPor: R$ 89.82 (-10.00%)"));

        a.findViewById(R.id.button_salvar_venda).performClick();
        assertEquals("Salvo", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        sale.pause().stop().destroy();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()),
                query("select date(datetime_sell) from tbl_sell where id_sell = ?", "" + id));

        a = open(VendasCatalogoActivity.class, intent).get();
        a.findViewById(R.id.button_remover_venda).performClick();
        Backend.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(query("select id_sell from tbl_sell where id_sell = ?", "" + id));
        assertNull(query("select id_delivery from tbl_delivery"));
    }

    @Test
    public void deliveredBoxAsksForMissingStockThenDeliversAndUnticksBack() {
        long id = sale("Ana Souza", 3).summary().id_sell;
        ActivityController<VendasCatalogoActivity> sale = open(VendasCatalogoActivity.class,
                new Intent(app, VendasCatalogoActivity.class).putExtra(ID_VENDA, id));
        VendasCatalogoActivity a = sale.get();
        View row = ((ViewGroup) a.findViewById(R.id.layout_entrega_resumida_container)).getChildAt(0);
        assertEquals("3", text(row, R.id.text_view_quantidade_valor));
        assertEquals("149.70", text(row, R.id.text_view_valor));

        row.findViewById(R.id.layout_check_box_entregue).performClick();   // no stock: the dialog asks for 3
        idle();
        DialogFragment falta = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("estoqueDialogFragment");
        View dialog = falta.getView();
        assertEquals("Colônia Flor de Laranjeira", text(dialog, R.id.textView_nome_produto));
        assertEquals("0", text(dialog, R.id.textView_estoque_valor));
        assertEquals("3", ((TextView) ((Spinner) dialog.findViewById(R.id.spinner_quantidade)).getSelectedView()).getText().toString());
        dialog.findViewById(R.id.button_adicionar).performClick();   // adds 3, then the delivery goes on
        idle();
        assertEquals("0", query("select amount from tbl_inventory where id_productCode = 601"));
        assertEquals("0", query("select count(*) from tbl_delivery where delivery_date is null"));
        row = ((ViewGroup) a.findViewById(R.id.layout_entrega_resumida_container)).getChildAt(0);
        assertTrue(((CheckBox) row.findViewById(R.id.check_box_entregue)).isChecked());
        assertEquals("3", text(a.findViewById(R.id.layout_adicionar_itens), R.id.text_view_entregue));

        row.findViewById(R.id.layout_check_box_entregue).performClick();
        AlertDialog undo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Desmarcar entrega", shadowOf(undo).getTitle());
        Backend.click(undo, AlertDialog.BUTTON_POSITIVE);
        assertEquals("3", query("select amount from tbl_inventory where id_productCode = 601"));
        assertEquals("3", query("select sum(amount) from tbl_delivery where delivery_date is null"));
    }

    @Test
    public void customersAskForContactsAddFromTheDeviceRefuseADuplicateAndReturnThePick() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        ClienteActivity a = open(ClienteActivity.class, new Intent(app, ClienteActivity.class)).get();
        answerDexter(PackageManager.PERMISSION_DENIED);
        android.support.v7.app.AlertDialog refused = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sair", refused.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // "Permitir" asks again
        idle();
        answerDexter(PackageManager.PERMISSION_GRANTED);
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(((FloatingActionsMenu) a.findViewById(R.id.multiple_actions)).isExpanded());
        assertEquals("Adicionar cliente\nToque aqui para cadastrar um novo cliente.", tip(a));

        a.findViewById(R.id.action_search).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("11 5555-0007|maria@example.com|Rua 7", query("select phone || '|' || email || '|' || address from tbl_contacts where name = 'Maria Souza'"));

        a.findViewById(R.id.action_search).performClick();   // the same contact again
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        Backend.waitFor(() -> "Contato já adicionado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", query("select count(*) from tbl_contacts"));

        a.findViewById(R.id.action_add).performClick();
        Intent insert = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        shadowOf(a).receiveResult(insert, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/8")));
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 2);

        ClienteActivity picker = open(ClienteActivity.class, new Intent(app, ClienteActivity.class)
                .putExtra("retorno_selecao_cliente_id", true)).get();
        answerDexter(PackageManager.PERMISSION_GRANTED);
        RecyclerView choices = (RecyclerView) picker.findViewById(R.id.recycler_view);
        assertEquals("Maria Souza", text(choices.getChildAt(0), R.id.text_title));
        ripple(choices.getChildAt(0));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(query("select id from tbl_contacts where name = 'Maria Souza'"),
                "" + shadowOf(picker).getResultIntent().getLongExtra("retorno_selecao_cliente_id", 0));
    }

    @Test
    @Config(qualifiers = "h1280dp")   // room for every unit row
    public void deliveryPlanSelectsUnitsOrADateAndAppliesThePanelThenGoesToPayment() {
        long id = sale("Ana Souza", 3).summary().id_sell;
        new Estoque().addEstoque(5, 601);
        ActivityController<VendasCatalogoActivity> sale = open(VendasCatalogoActivity.class,
                new Intent(app, VendasCatalogoActivity.class).putExtra(ID_VENDA, id));
        ripple(((ViewGroup) sale.get().findViewById(R.id.layout_entrega_resumida_container)).getChildAt(0).findViewById(R.id.ripple));
        Intent plan = shadowOf(app).getNextStartedActivity();
        sale.pause();
        DefinirEntregaActivity a = open(DefinirEntregaActivity.class, plan).get();
        RecyclerView units = (RecyclerView) a.findViewById(R.id.recycler_view);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) a.findViewById(R.id.sliding_layout);
        assertEquals(4, units.getChildCount());   // the undated header and one row per unit
        assertEquals("__/__/____", text(units.getChildAt(0), R.id.text_header_data_right_title));
        assertEquals("não reservado", text(units.getChildAt(1), R.id.text_view_reservado));
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());

        ripple(units.getChildAt(1).findViewById(R.id.ripple_view));
        ripple(units.getChildAt(2).findViewById(R.id.ripple_view));
        settle(a);
        assertEquals("(2) produtos", text(a, R.id.toolbar_text));
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        ripple(a.findViewById(R.id.button_selecionar_data_de_entrega));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        picker.date(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        picker.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        idle();
        ((CheckBox) a.findViewById(R.id.check_box_reservar_estoque)).setChecked(true);
        a.findViewById(R.id.button_confirmar).performClick();
        settle(a);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        assertEquals("2|0|" + date + ",1|1|", query("select group_concat(amount || '|' || source || '|' || ifnull(date(scheduled_date), '')) from (select * from tbl_delivery order by amount desc)"));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), text(units.getChildAt(0), R.id.text_header_data_right_title));
        assertEquals("reservado", text(units.getChildAt(1), R.id.text_view_reservado));
        assertEquals("3", text(units.getChildAt(1), R.id.text_view_estoque_disponivel));

        ripple(units.getChildAt(4).findViewById(R.id.ripple_view));   // picked, then cancelled
        a.findViewById(R.id.button_cancelar).performClick();
        settle(a);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());

        units.getChildAt(0).findViewById(R.id.text_header_data_right_title).performClick();   // the whole date
        settle(a);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        ((CheckBox) a.findViewById(R.id.check_box_entregar_agora)).setChecked(true);
        assertTrue(!a.findViewById(R.id.check_box_reservar_estoque).isEnabled());
        a.findViewById(R.id.button_confirmar).performClick();
        settle(a);
        assertEquals("3", query("select amount from tbl_inventory where id_productCode = 601"));
        assertEquals("2|0,1|1", query("select group_concat(amount || '|' || (delivery_date is null)) from (select * from tbl_delivery order by amount desc)"));
        assertEquals("entregue", text(units.getChildAt(1), R.id.text_view_reservado));
        assertEquals("Definir entregas", text(a, R.id.toolbar_text));
        units.getChildAt(1).findViewById(R.id.layout_check_box_entregue).performClick();   // one unit taken back
        idle();
        assertEquals("4", query("select amount from tbl_inventory where id_productCode = 601"));

        a.findViewById(R.id.button_continuar).performClick();
        assertTrue(a.isFinishing());
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(CondicaoPagamentoActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(id, pay.getLongExtra(ID_VENDA, 0));
        assertEquals(4990, pay.getLongExtra("valorRestantePagamento", 0));   // one unit delivered, nothing paid
    }

    @Test
    public void paymentScreenWarnsValidatesAddsInInstallmentsEditsAndRemoves() {
        long id = sale("Ana Souza", 2).summary().id_sell;
        new Estoque().addEstoque(2, 601);
        new VendaDelivery().getResumedDeliveries(id).get(0).setJaEntreguei(null, true, true);   // 99.80 delivered
        ActivityController<VendasCatalogoActivity> sale = open(VendasCatalogoActivity.class,
                new Intent(app, VendasCatalogoActivity.class).putExtra(ID_VENDA, id));
        ripple(sale.get().findViewById(R.id.button_adicionar_pagamento_catalogo));
        Intent intent = shadowOf(app).getNextStartedActivity();
        sale.pause();
        Activity a = open(CondicaoPagamentoActivity.class, intent).get();
        assertEquals("Ainda falta pagar R$ 99.80 desta venda.", text(a, R.id.text_warning));
        assertEquals("99.80", text(a, R.id.edit_text_valor_pago));

        a.findViewById(R.id.button_adicionar_pagamento).performClick();   // no payment form yet
        assertEquals("Selecione a forma de pagamento", ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());
        ((TextView) a.findViewById(R.id.edit_text_valor_pago)).setText("5000");
        ((Spinner) a.findViewById(R.id.spinner_forma_pagamento)).setSelection(2);   // Cartão de crédito, up to 6x
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_quantidade_vezes).getVisibility());
        Spinner vezes = (Spinner) a.findViewById(R.id.spinner_quantidade_de_vezes);
        assertEquals(6, vezes.getAdapter().getCount());
        vezes.setSelection(2);
        a.findViewById(R.id.button_adicionar_pagamento).performClick();
        assertTrue(a.isFinishing());
        assertEquals("5000|172|3", query("select amount || '|' || id_payment_form || '|' || installments from tbl_sell_payment"));

        sale.resume();
        idle();
        View row = ((ViewGroup) sale.get().findViewById(R.id.layout_adicionar_pagamento)).getChildAt(0);
        assertEquals("Em 3x", text(row, R.id.text_view_vezes_pagamento));
        assertEquals("R$ 49.80", text(sale.get(), R.id.text_view_valor_restante));
        ripple(row.findViewById(R.id.ripple_venda_pagamento_item));
        Intent edit = shadowOf(app).getNextStartedActivity();
        a = open(CondicaoPagamentoActivity.class, edit).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_editar_pagamento).getVisibility());
        assertEquals("50.00", text(a, R.id.edit_text_valor_pago));
        assertEquals("3x", ((TextView) ((Spinner) a.findViewById(R.id.spinner_quantidade_de_vezes)).getSelectedView()).getText().toString());
        ((Spinner) a.findViewById(R.id.spinner_forma_pagamento)).setSelection(4);   // Dinheiro, paid at once
        assertEquals(View.GONE, a.findViewById(R.id.layout_quantidade_vezes).getVisibility());
        ((TextView) a.findViewById(R.id.edit_text_valor_pago)).setText("2000");
        a.findViewById(R.id.button_atualizar).performClick();
        assertEquals("2000|171|1", query("select amount || '|' || id_payment_form || '|' || installments from tbl_sell_payment"));

        a = open(CondicaoPagamentoActivity.class, edit).get();
        a.findViewById(R.id.button_excluir).performClick();
        assertTrue(a.isFinishing());
        assertNull(query("select id_sell_payment from tbl_sell_payment"));
    }

    // ---- helpers ----

    /** The device's contacts provider: contacts 7 (Maria Souza) and 8 (Pedro Alves). */
    public static class DeviceContacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("contacts")) {
                MatrixCursor contact = new MatrixCursor(new String[]{"_id", "display_name", "lookup", "has_phone_number"});
                if (path.get(1).equals("7") || path.get(1).equals("8"))
                    contact.addRow(new Object[]{path.get(1), path.get(1).equals("7") ? "Maria Souza" : "Pedro Alves", "lk" + path.get(1), 1});
                return contact;
            }
            String id = args == null ? selection.replaceAll("\\D", "") : args[0];
            String kind = path.size() > 1 ? path.get(1) : "data";
            MatrixCursor data = new MatrixCursor(new String[]{"data1"});
            data.addRow(new Object[]{kind.equals("phones") ? "11 5555-000" + id : kind.equals("emails") ? "maria@example.com" : "Rua " + id});
            return data;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs the DexterActivity that ClienteListFragment's permission check started, answering as the user. */
    void answerDexter(int answer) {
        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        if (answer == PackageManager.PERMISSION_GRANTED)
            shadowOf(app).grantPermissions(asked);
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        if (answer != PackageManager.PERMISSION_GRANTED)
            dexter.onRequestPermissionsResult(42, asked, new int[]{answer, answer});
        idle();
    }

    static String tip(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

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

    /** Draws frames until the sliding panel's animation ends (it advances while the panel is drawn). */
    static void settle(Activity activity) {
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(frame);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
