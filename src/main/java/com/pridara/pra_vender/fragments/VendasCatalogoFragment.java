/*
 * Drives the screen for editing one catalog sale. It loads or creates a Venda, then fills
 * collapsible sections for customer, sale date, discount, sold items, payments and summarized
 * deliveries; each section launches another activity to edit its part. onCreate reads the sale id
 * and the delivery-mode flag from the host activity's intent. onResume reloads the sale from
 * storage on each return and rebuilds every section through the setup methods, so edits made in
 * child activities appear without result handling. The discount fields update temporary summary
 * values, and onPause calls changeGlobalDiscount before saving. The delivery rows and the payment
 * buttons share the VendaDelivery built by setupEntregaResumida, and confirming a delivery change
 * reloads the sale and redraws the items and deliveries.
 */
package com.pridara.pra_vender.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.crashlytics.android.Crashlytics;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.CustomEditText;
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilDecimalFormater;
import com.pridara.pra_vender.Utils.UtilPercentFormater;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.Utils.Venda;
import com.pridara.pra_vender.Utils.VendaDelivery;
import com.pridara.pra_vender.activity.ClienteActivity;
import com.pridara.pra_vender.activity.CondicaoPagamentoActivity;
import com.pridara.pra_vender.activity.DefinirEntregaActivity;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.activity.ProductListActivity;
import com.pridara.pra_vender.activity.VendasCatalogoActivity;
import com.pridara.pra_vender.database.dal.DAL;
import com.pridara.pra_vender.database.models.Contacts;
import com.pridara.pra_vender.database.models.Product;
import com.pridara.pra_vender.interfaces.OnMaskInterface;
import com.helpshift.Helpshift;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Spinner;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VendasCatalogoFragment extends DefaultFragment {

    /**
     * Root of the inflated layout. Every setup method looks its views up from here, so those
     * methods can only run after onCreateView has set it.
     */
    private View mFragmentView;

    private LinearLayout mLayoutAdicionarItensContainer;
    private LinearLayout mLayoutInfoItens;
    private LinearLayout mLayoutVendaInicial;

    private View mSeparatorAdicionarItensContainer;
    private RippleView mButtonAdicionarItens;

    /**
     * Shared dd/MM/yyyy pattern for the sale date field, the date picker result and the scheduled
     * date of each delivery row.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private RippleView mButtonAdicionarPagamento;
    private View mSeparatorAdicionarPagamento;
    private RippleView mButtonAdicionarEntregaResumida;
    private LinearLayout mLayoutAdicionarPagamentoContainer;
    private ScrollView mScrollView;
    private EditText mEditTextSelecionarData;
    private RippleView mButtonSelecionarData;
    private CustomEditText mEditTextDescontoEmPorcentagem;
    private CustomEditText mEditTextDescontoEmReais;
    private TextView mTextViewValorRestante;
    private TextView mTextViewValorRestanteTxt;
    private Spinner mSpinnerDesconto;
    private TextView mTextViewTotalComDesconto;
    private TextView mTextViewValorPago;
    private TextView mTextViewValorTotal;
    /**
     * Date last confirmed in the picker. It stays null until the picker first opens, when it
     * starts at today.
     */
    private Calendar mCalSeceleted;
    private Button mButtonSalvar;
    /**
     * Current sale. It is replaced by a fresh Venda loaded from storage on each onResume and after
     * each confirmed delivery change, so listeners read this field at click time instead of
     * keeping their own reference.
     */
    private Venda venda;
    private Button mButtonRemover;
    /**
     * This checkbox and the resumed delivery below hold the row that opened the delivery dialog,
     * so executaJaEntreguei can act on it from the dialog's positive button.
     */
    CheckBox mCheckBoxEntregue;
    private Button mButtonContinuar;
    VendaDelivery.ResumedDelivery mResumedDelivery;

    /**
     * Deliveries of the sale, rebuilt by setupEntregaResumida. The payment buttons also read its
     * remaining amount to pay from here.
     */
    VendaDelivery mVendaDelivery;


    private TextView mTextViewSelecionarCliente;
    private TextView mHeaderItensTextView;
    private RelativeLayout mHeaderItensLayout;
    private ImageView mDropDownItensLayout;
    private RippleView mButtonSelecionarCliente;
    private ImageView mImageViewSelecionarCliente;
    private TextView mHeaderTextViewItem;
    private TextView mHeaderFormasDePagamentoTextView;
    private RelativeLayout mHeaderPagamentoLayout;
    private ImageView mDropDownPagamentoLayout;
    private RelativeLayout mHeaderEntregaResumida;
    private ImageView mDropDownEntregaResumida;
    private TextView mHeaderEntregaResumidaTextView;
    private LinearLayout mLayoutEntregaResumidaContainer;
    private LinearLayout mLayoutPagamentoValores;

    /**
     * Mask watchers kept in fields so they can be detached in onPause and around the programmatic
     * setText calls in updateTotalValueWithDiscountInView.
     */
    private UtilDecimalFormater editTextDescontoEmReaisTextChangedListener;
    private UtilPercentFormater editTextDescontoEmPorcentagemTextChangedListener;
    /**
     * True when the intent asks for delivery mode. It picks the theme and is forwarded as an extra
     * to each activity this screen opens.
     */
    private boolean mModeEntrega;
    /**
     * Whether the screen is in the initial-sale flow. onResume reads it from a sticky Boolean
     * event, and the Continuar button clears it.
     */
    private Boolean mVendaInicial = false;

    /**
     * Request codes for startActivityForResult. Only REQUEST_CLIENT_ID is handled in
     * onActivityResult; product changes show up through the reload in onResume.
     */
    public static final int REQUEST_CLIENT_ID = 111;
    public static final int REQUEST_PRODUCT = 222;
    /**
     * Id of the sale being edited. It is -1 when the intent carries none, which tells onResume to
     * create a new sale.
     */
    private long mVendaId;


    /**
     * Reads the intent extras once per fragment creation and applies the theme before onCreateView
     * inflates the layout. setHasOptionsMenu is required for onCreateOptionsMenu to be called at
     * all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.bncProtect(getActivity().getApplicationContext());

        setHasOptionsMenu(true);

        // The extra key comes from a string resource, so the child activities and this screen use
        // the same key. A missing extra yields -1.
        mVendaId = getActivity().getIntent().getLongExtra(
                getActivity().getResources().getString(R.string.retorno_adicionar_id_venda), -1);
        // A missing flag means sale mode rather than delivery mode.
        mModeEntrega = getActivity().getIntent().getBooleanExtra(
                getActivity().getResources().getString(R.string.catalogo_venda_entrega), false);


        setupColor();

    }
    /**
     * Both branches apply a style and then run the same toolbar coloring, so the two modes differ
     * only in the theme applied. The cast means this fragment only works inside
     * VendasCatalogoActivity.
     */
    private void setupColor(){
        VendasCatalogoActivity vendasCatalogoActivity = ((VendasCatalogoActivity) getActivity());
        if (mModeEntrega) {
            vendasCatalogoActivity.setTheme(R.style.EntregaTheme);
            UtilColor.setupActivityColor(vendasCatalogoActivity, vendasCatalogoActivity.getToolbar());

        }
        else {
            vendasCatalogoActivity.setTheme(R.style.VendaTheme);
            UtilColor.setupActivityColor(vendasCatalogoActivity, vendasCatalogoActivity.getToolbar());
        }

    }

    /**
     * Inflates the layout and wires the two behaviors that don't depend on the sale. All
     * sale-dependent setup waits for onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_venda_catalogo, container, false);
        mScrollView = (ScrollView) mFragmentView.findViewById(R.id.parent_scroll_view);
        // Any touch on the scroll area hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so scrolling still works.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UtilViews.hideSoftKeyboard(getActivity());
                return false;
            }
        });
        VendasCatalogoActivity vendasCatalogoActivity =((VendasCatalogoActivity) getActivity());

        // The toolbar's back arrow saves the sale before closing, so leaving by the arrow keeps
        // edits. venda is assigned in onResume, which runs before any click can reach this
        // listener.
        vendasCatalogoActivity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                venda.save();
                getActivity().finish();
            }
        });

        return mFragmentView;
    }

    /**
     * Runs each time the screen comes to the front, including after every child activity closes,
     * and rebuilds the whole screen from storage.
     */
    @Override
    public void onResume() {
        super.onResume();

        //obtem se é venda inicial
        mVendaInicial = EventBus.getDefault().getStickyEvent(Boolean.class);

        // Sticky events stay in EventBus after being posted, so the read above returns the last
        // Boolean posted anywhere. When no such event exists, the screen is treated as not being
        // an initial sale.
        if (mVendaInicial == null) {
            mVendaInicial = false;
        }

        AppCore.bncProtect(getActivity().getApplicationContext());

        // Three cases are handled. On the first resume with no id, a new sale is created and
        // started. On the first resume with an id, that sale is loaded. On later resumes, the sale
        // is reloaded from storage.
        if (venda == null) {
            if (mVendaId == -1) {
                venda = new Venda();
                // If starting the new sale fails, the error is logged and the method returns
                // before any setup, so the sections stay unfilled.
                if (!venda.efetuar(0, null, " ")) {
                    Log.i(AppData.TAG_APP_NAME, "Falha ao efetuar: " + venda.getLastError());
                    return;
                }
            } else {
                venda = new Venda(mVendaId);
            }
        } else {
            // A sale created here keeps mVendaId at -1 until its stored id is known, and adopting
            // id_sell lets the reload find it. For example, if a new sale is stored as id 42, the
            // second resume sets mVendaId to 42 and loads Venda(42).
            if (mVendaId < 1 && venda.summary().id_sell > 0) {
                mVendaId = venda.summary().id_sell;
            }
            // Reloading instead of reusing the old object picks up items, payments and deliveries
            // changed by the child activities.
            venda =  new Venda(mVendaId);
        }

        // A sale that did not initialize closes the screen instead of drawing empty sections.
        if (venda.vendaInicializada() == false) {
            getActivity().finish();
        } else {
            // setupAdicionarPagamentoLayout's button listeners read mVendaDelivery, which
            // setupEntregaResumida creates later in this same sequence. The object exists by the
            // time anyone can tap.
            setupSelecionarClienteLayout();
            setupSelecionarDataLayout();
            setupValoresDescontosLayout();
            setupAdicionarItensLayout();
            setupAdicionarPagamentoLayout();
            setupRemoverVenda();
            setupSalvarVenda();
            setupEntregaResumida();
            setAlphaBackgroundColor();
        }
    }

    /**
     * Mutating the background drawable first gives this view its own drawable state, so the alpha
     * change does not fade other views built from the same drawable resource.
     */
    public void setAlphaBackgroundColor(){

        RelativeLayout layoutEditar = (RelativeLayout) mFragmentView.findViewById(R.id.layout_editar);

        layoutEditar.getBackground().mutate().setAlpha(
                getContext().getResources().getInteger(R.integer.alpha_70));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_vendas_catalogo, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles the share and help menu items. Any other item goes to the superclass, and its result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_item_share_whatsapp:
                // Builds a plain-text summary of the sale. "Por" is the total minus the discount,
                // and "A PAGAR" also subtracts what was paid. For example, total 10000, discount
                // 1000 and paid 4000 give Por 9000 and A PAGAR 5000; each value is passed through
                // getDoubleFromLong and printed with exactly two decimals. When the sale has no
                // date, today is used. "A ENTREGAR" is product_quantity minus delivered_quantity,
                // so 5 and 2 give 3.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);
                String contentDescription =
                        "RESUMO DA COMPRA\n" +
                                "Data: " + (venda.summary().soldAt != null ? sdf.format(venda.summary().soldAt) : UtilsDates.getTodayStringDate(sdf))+ "\n\n" +
                                "TOTAL DA COMPRA:\n" +
                                "De: R$ "+formatter.format(UtilCore.getDoubleFromLong(venda.summary().total_value))+"\n"+
                                "Por: R$ "+formatter.format(UtilCore.getDoubleFromLong(venda.summary().total_value-venda.summary().discount_value))+
                                " (-"+formatter.format(UtilCore.getDoubleFromLong(venda.summary().discount_percent))+"%)"+"\n" +
                                "\n" +
                                "PAGO: R$ "+formatter.format(UtilCore.getDoubleFromLong(venda.summary().paid_value))+"\n"+
                                "A PAGAR: R$ "+formatter.format(UtilCore.getDoubleFromLong(venda.summary().total_value-
                                        venda.summary().discount_value-
                                        venda.summary().paid_value))+"\n"+"\n" +

                                "TOTAL DE PRODUTOS: "+venda.summary().product_quantity+"un\n"+
                                "\n" +
                                "ENTREGUE: "+venda.summary().delivered_quantity+"\n"+
                                "A ENTREGAR: "+(venda.summary().product_quantity-venda.summary().delivered_quantity)+"\n"+
                                "\n" +
                                "DETALHE DOS PRODUTOS:"+"\n"+"\n";
                for(Venda.sell_product p: venda.summary().products){
                    // As in the item list, a product missing for its price id gets no lines.
                    Product product =  Product.getProductFromProductPriceId(p.id_productprice);
                    if (product == null)
                        continue;
                    contentDescription += "Cód: "+product.getCode()+"\n" +
                            product.getName()+"\n" +
                            product.getCategory()+"\n" +
                            "R$ "+formatter.format(p.totalValue())+" ("+p.amount+" un x R$ "+formatter.format(p.unitValue())+")"+"\n"+"\n";

                }
                // The footer is appended after the product lines, so it closes the shared text.
                contentDescription+="Compartilhado via AppVendas\n" +
                        "BAIXE GRÁTIS: http://download.example\n" +
                        "CURTA: http://social.example/appvendas";



                // Sent as a generic ACTION_SEND of text/plain, so the system offers any app that
                // accepts text. If no activity can handle it, the exception is caught and a toast
                // is shown instead of crashing.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, contentDescription);
                sendIntent.setType("text/plain");
                try
                {
                    startActivity(sendIntent);
                }
                catch(ActivityNotFoundException ex)
                {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), "WhatsApp não está instalado", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ajuda:
                // Tags the help request with this screen's name, so the FAQ view opened through
                // Helpshift carries where the user came from.
                HashMap<String,Object> customMetadata = new HashMap<>();
                customMetadata.put("tela", "VendasCatalogoFragment");
                Helpshift.showFAQs(getActivity(), customMetadata);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Removal asks for confirmation first; quitDialog does the actual work.
     */
    public void setupRemoverVenda() {
        mButtonRemover  = (Button) mFragmentView.findViewById(R.id.button_remover_venda);
        mButtonRemover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = quitDialog();
                dialog.show();
            }
        });
    }

    /**
     * Saves explicitly, shows a toast and closes. onPause will also save on the way out.
     */
    public void setupSalvarVenda() {
        mButtonSalvar  = (Button) mFragmentView.findViewById(R.id.button_salvar_venda);
        mButtonSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                venda.save();
                Toast.makeText(getActivity(),
                        "Salvo",
                        Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        });
    }

    /**
     * Yes removes the sale and closes the screen. No only dismisses the dialog and leaves the sale
     * untouched.
     */
    private AlertDialog quitDialog(){
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.venda_catalogo_confirmacao_titulo)
                .setMessage(R.string.venda_catalogo_confirmacao_descricao)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        venda.Remove();
                        getActivity().finish();

                    }

                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                }).create();

        return dialog;
    }



    /**
     * Calls changeGlobalDiscount with the current date and saves, so leaving the screen by any
     * route keeps the sale. It then detaches the stored mask watchers before onResume replaces the
     * sale.
     */
    @Override
    public void onPause() {
        super.onPause();

        // venda can still be null if the fragment pauses before its first onResume finished
        // creating it.
        if (venda!= null){
            venda.changeGlobalDiscount(new Date());
            venda.save();
        }
        // These fields stay null when onResume returned early, for example after starting a new
        // sale failed, so the check avoids a crash on pause.
        if (mEditTextDescontoEmPorcentagem != null &&
                mEditTextDescontoEmReais != null &&
                editTextDescontoEmPorcentagemTextChangedListener != null &&
                editTextDescontoEmReaisTextChangedListener != null) {
            mEditTextDescontoEmPorcentagem.removeTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);
            mEditTextDescontoEmReais.removeTextChangedListener(editTextDescontoEmReaisTextChangedListener);
        }
    }

    /**
     * Sets all three parts of the payment header together (label text, container visibility and
     * arrow icon), so they never disagree.
     */
    public void setPagamentoVisibleHeader(boolean visible){
        if (visible) {
            mHeaderFormasDePagamentoTextView.setText(getActivity().getResources().getString(R.string.collapse_fechar));
            mLayoutAdicionarPagamentoContainer.setVisibility(View.VISIBLE);
            mDropDownPagamentoLayout.setImageDrawable(
                    getActivity().getResources().getDrawable(R.drawable.ic_arrow_down_drop_circle_outline_black_24dp));
        }
        else {
            mHeaderFormasDePagamentoTextView.setText(getActivity().getResources().getString(R.string.collapse_abrir));
            mLayoutAdicionarPagamentoContainer.setVisibility(View.GONE);
            mDropDownPagamentoLayout.setImageDrawable(
                    getActivity().getResources().getDrawable(R.drawable.ic_arrow_up_drop_circle_outline_black_24dp));
        }
    }

    /**
     * Binds the payment section: the header toggle, the add-payment button, the paid and remaining
     * totals, and one row per stored payment.
     */
    public void setupAdicionarPagamentoLayout() {

        mLayoutAdicionarPagamentoContainer = (LinearLayout) mFragmentView.findViewById(R.id.layout_adicionar_pagamento);
        mHeaderPagamentoLayout = (RelativeLayout) mFragmentView.findViewById(R.id.header_formas_de_pagamento);
        mDropDownPagamentoLayout = (ImageView) mFragmentView.findViewById(R.id.drop_down_formas_de_pagamento);
        mHeaderFormasDePagamentoTextView = (TextView) mFragmentView.findViewById(R.id.header_textview_formas_de_pagamento_collapse);

        mHeaderPagamentoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header flips between expanded and collapsed based on the container's
                // current visibility.
                if (mLayoutAdicionarPagamentoContainer.getVisibility() == View.VISIBLE){
                    setPagamentoVisibleHeader(false);
                } else {
                    setPagamentoVisibleHeader(true);
                }
            }
        });


        mLayoutPagamentoValores = (LinearLayout) mFragmentView.findViewById(R.id.layout_codincao_pagamento_valores);
        mTextViewValorPago= (TextView) mFragmentView.findViewById(R.id.edit_text_valor_pago);
        mTextViewValorRestante = (TextView) mFragmentView.findViewById(R.id.text_view_valor_restante);
        mTextViewValorRestanteTxt = (TextView) mFragmentView.findViewById(R.id.text_view_valor_restante_txt);
        mSeparatorAdicionarPagamento = mFragmentView.findViewById(R.id.separator_adicionar_pagamento);
        mButtonAdicionarPagamento = (RippleView) mFragmentView.findViewById(R.id.button_adicionar_pagamento_catalogo);
        mButtonAdicionarPagamento.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {

                // The sale id extra tells the payment screen which sale the new payment belongs
                // to.
                Intent intentPagamento = new Intent(getActivity(), CondicaoPagamentoActivity.class);
                intentPagamento.putExtra(getActivity().getResources().getString(R.string.retorno_adicionar_id_venda),
                        venda.summary().id_sell);
                // The remaining amount is passed only when it is positive, so a sale that is fully
                // paid or overpaid opens the payment screen without this extra.
                long resta = mVendaDelivery.getRestaPagar();
                if (resta > 0) {
                    intentPagamento.putExtra("valorRestantePagamento", resta);
                }
                if (mModeEntrega) {
                    intentPagamento.putExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega),
                            true);
                }
                getActivity().startActivity(intentPagamento);
                // Expands the section so the new payment is visible when the user comes back.
                setPagamentoVisibleHeader(true);
            }
        });

        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        mTextViewValorPago.setText("R$ "+formatter.format(UtilCore.getDoubleFromLong(venda.summary().paid_value)));


        // Remaining amount = total - discount - paid. A negative result means overpayment: it is
        // negated and labeled as paid in excess. For example, total 5000, discount 500 and paid
        // 6000 give -1500, shown as 1500 next to "Valor pago a mais".
        long valorRestante =    venda.summary().total_value-venda.summary().discount_value-venda.summary().paid_value;

        if (valorRestante < 0) {
            valorRestante = -valorRestante;
            mTextViewValorRestanteTxt.setText("Valor pago a mais: ");
        } else {
            mTextViewValorRestanteTxt.setText("Valor total restante: ");
        }
        mTextViewValorRestante.setText("R$ "+formatter.format(UtilCore.getDoubleFromLong(valorRestante)));

        // Cleared first because this method runs on every resume; without it the rows would pile
        // up.
        mLayoutAdicionarPagamentoContainer.removeAllViews();
        for(Venda.sell_payment p: venda.summary().payments) {
            addOpcaoPagamento(p);
        }

        // The paid/remaining block and its separator only appear once the sale has at least one
        // payment.
        if (venda.summary().payments.size() > 0){
            mSeparatorAdicionarPagamento.setVisibility(View.VISIBLE);
            mLayoutPagamentoValores.setVisibility(View.VISIBLE);

        } else {
            mLayoutPagamentoValores.setVisibility(View.GONE);
            mSeparatorAdicionarPagamento.setVisibility(View.GONE);
        }

    }

    /**
     * Uses the same formula as setupAdicionarPagamentoLayout but with discountValueTemp, the
     * discount currently being typed. This lets the remaining amount follow the discount fields
     * before the sale is saved.
     */
    public void updateValorRestante() {

        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        long valorRestante = venda.summary().total_value-
                venda.summary().discountValueTemp-
                venda.summary().paid_value;
        if (valorRestante < 0) {
            valorRestante = -valorRestante;
            mTextViewValorRestanteTxt.setText("Valor pago a mais: ");
        } else {
            mTextViewValorRestanteTxt.setText("Valor total restante: ");
        }
        mTextViewValorRestante.setText("R$ "+ formatter.format(
                UtilCore.getDoubleFromLong(valorRestante)));


    }

    /**
     * Inflates one payment row and fills its date, value and payment form description. The row
     * opens the payment screen in update mode for this payment.
     */
    public void addOpcaoPagamento(final Venda.sell_payment sellPayment) {

        View layout_pagamento_item = getActivity().
                getLayoutInflater().
                inflate(R.layout.list_venda_catalogo_pagamento_row, null);

        TextView textViewDataValor = (TextView) layout_pagamento_item.findViewById(R.id.text_data_pagamento_valor);
        TextView textViewValor = (TextView) layout_pagamento_item.findViewById(R.id.text_view_valor);
        TextView textViewEscolhaPagamentos = (TextView) layout_pagamento_item.findViewById(R.id.text_view_escolha_pagamento);
        TextView textViewVezesPagamento = (TextView) layout_pagamento_item.findViewById(R.id.text_view_vezes_pagamento);
        RippleView buttonPagamentoRipple = (RippleView) layout_pagamento_item.findViewById(R.id.ripple_venda_pagamento_item);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        textViewDataValor.setText(sdf.format(sellPayment.date));


        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        textViewValor.setText("R$ "+formatter.format(UtilCore.getDoubleFromLong(sellPayment.value)));

        textViewEscolhaPagamentos.setText(sellPayment.payForm.descrit);

        buttonPagamentoRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent intentPagamento = new Intent(getActivity(), CondicaoPagamentoActivity.class);
                intentPagamento.putExtra(getActivity().getResources().getString(R.string.retorno_adicionar_id_venda),
                        venda.summary().id_sell);
                // The payment id extra tells the payment screen to edit this entry instead of
                // adding a new one.
                intentPagamento.putExtra(getActivity().getResources().getString(R.string.payment_id_for_update),
                        sellPayment.id_sell_payment);
                if (mModeEntrega){
                    intentPagamento.putExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega),
                            true);
                }
                // Same rule as the add button: the remaining amount is sent only while it is above
                // zero.
                long resta = mVendaDelivery.getRestaPagar();
                if (resta > 0) {
                    intentPagamento.putExtra("valorRestantePagamento", resta);
                }
                getActivity().startActivity(intentPagamento);

            }
        });

        // The installment count shows only when the payment form allows more than one installment.
        // INVISIBLE keeps the row's spacing when it is hidden. For example, qtd 3 with
        // installments 3 gives "Em 3x".
        if (sellPayment.payForm.qtd.shortValue() > 1) {
            textViewVezesPagamento.setText("Em "+(int) sellPayment.installments+"x");
            textViewVezesPagamento.setVisibility(View.VISIBLE);
        } else {
            textViewVezesPagamento.setVisibility(View.INVISIBLE);
        }

        mLayoutAdicionarPagamentoContainer.addView(layout_pagamento_item);
        // Each added row re-checks visibility, which shows the container whenever payments exist,
        // even if the header was collapsed.
        checkLayoutCondicaoPagamentoFieldsVisibility();
        // Asks the root view to redraw after the new row is attached.
        mFragmentView.invalidate();
    }

    /**
     * Shows the payment container and separator when the sale has payments, and hides them
     * otherwise.
     */
    public void checkLayoutCondicaoPagamentoFieldsVisibility() {
        if (venda.summary().payments.size() > 0) {
            mSeparatorAdicionarPagamento.setVisibility(View.VISIBLE);
            mLayoutAdicionarPagamentoContainer.setVisibility(View.VISIBLE);
        } else {
            mLayoutAdicionarPagamentoContainer.setVisibility(View.GONE);
            mSeparatorAdicionarPagamento.setVisibility(View.GONE);
        }
    }

    /**
     * Expanded state of the items header: close label, visible list and down arrow.
     * setItensInvisibleHeader is its exact opposite.
     */
    public void setItensVisibleHeader(){
        mHeaderItensTextView.setText(getActivity().getResources().getString(R.string.collapse_fechar));
        mLayoutAdicionarItensContainer.setVisibility(View.VISIBLE);
        mDropDownItensLayout.setImageDrawable(
                getActivity().getResources().getDrawable(R.drawable.ic_arrow_down_drop_circle_outline_black_24dp));
    }

    public void setItensInvisibleHeader(){
        mHeaderItensTextView.setText(getActivity().getResources().getString(R.string.collapse_abrir));
        mLayoutAdicionarItensContainer.setVisibility(View.GONE);
        mDropDownItensLayout.setImageDrawable(
                getActivity().getResources().getDrawable(R.drawable.ic_arrow_up_drop_circle_outline_black_24dp));
    }

    /**
     * Fills the items section. The view lookups and header toggle run only on the first call. The
     * list, counts and initial-sale controls are rebuilt on every call, including the calls from
     * executaJaEntreguei.
     */
    public void setupAdicionarItensLayout() {

        // mLayoutVendaInicial marks whether the lookups were already done; the views live as long
        // as mFragmentView.
        if (mLayoutVendaInicial == null) {

            mLayoutVendaInicial = (LinearLayout) mFragmentView.findViewById(R.id.layout_venda_inicial);


            mLayoutAdicionarItensContainer = (LinearLayout) mFragmentView.findViewById(R.id.layout_adicionar_itens);
            mLayoutInfoItens = (LinearLayout) mFragmentView.findViewById(R.id.layout_info_itens);
            mButtonContinuar= (Button) mFragmentView.findViewById(R.id.botao_continuar);

            mHeaderItensLayout = (RelativeLayout) mFragmentView.findViewById(R.id.header_itens);
            mHeaderItensTextView = (TextView) mFragmentView.findViewById(R.id.header_textview_itens_collapse);
            mDropDownItensLayout = (ImageView) mFragmentView.findViewById(R.id.drop_down_itens);
            mHeaderTextViewItem = (TextView) mFragmentView.findViewById(R.id.header_textview_itens);

            // The header toggles the item list using its current visibility, the same way the
            // payment header does.
            mHeaderItensLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mLayoutAdicionarItensContainer.getVisibility() == View.VISIBLE){
                        setItensInvisibleHeader();
                    } else {
                        setItensVisibleHeader();
                    }

                }
            });

            mSeparatorAdicionarItensContainer = mFragmentView.findViewById(R.id.separator_adicionar_itens);
            mButtonAdicionarItens = (RippleView) mFragmentView.findViewById(R.id.button_adicionar_itens);
        }



        mButtonAdicionarItens.setOnRippleCompleteListener
                (new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView rippleView) {
                        // Opens the product list for this sale. REQUEST_PRODUCT is not handled in
                        // onActivityResult; new items appear when onResume reloads the sale.
                        Intent intentAdicionarProduto = new Intent(getActivity(), ProductListActivity.class);
                        intentAdicionarProduto.putExtra(getActivity().getResources().getString(R.string.retorno_adicionar_itens), true);
                        intentAdicionarProduto.putExtra(getActivity().getResources().getString(R.string.retorno_adicionar_id_venda),
                                venda.summary().id_sell);
                        if (mModeEntrega) {
                            intentAdicionarProduto.putExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega),
                                    true);
                        }
                        startActivityForResult(intentAdicionarProduto, REQUEST_PRODUCT);

                        // Expands the list so the added item is visible on return.
                        setItensVisibleHeader();

                    }
                });

        // A null summary is only logged, and the section is left as it was.
        if (venda.summary() == null) {
            Log.i(AppData.TAG_APP_NAME, "Falha obtendo summary: " + venda.getLastError());
        } else {

            Log.i(AppData.TAG_APP_NAME, "" + venda.summary().products.size());
            // Cleared before re-adding rows, since this method runs on every resume and after
            // delivery changes.
            mLayoutAdicionarItensContainer.removeAllViews();

            // In the initial-sale flow, the intro layout is hidden and Continuar appears only once
            // the sale has at least one product. Outside that flow, the list starts collapsed and
            // the intro layout is shown.
            if (mVendaInicial) {
                mLayoutVendaInicial.setVisibility(View.GONE);
                mButtonContinuar.setVisibility(View.GONE);
                if(venda.summary().products.size() > 0){
                    mButtonContinuar.setVisibility(View.VISIBLE);
                }

            } else {
                setItensInvisibleHeader();
                mLayoutVendaInicial.setVisibility(View.VISIBLE);
                mButtonContinuar.setVisibility(View.GONE);
            }

            mButtonContinuar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Leaves the initial-sale flow and opens delivery definition for this sale
                    // with the individual list type. onResume reassigns the flag from the sticky
                    // event when the screen returns.
                    mVendaInicial = false;


                    Intent intentDefinicaoEntregaInicial = new Intent(getActivity(), DefinirEntregaActivity.class);
                    intentDefinicaoEntregaInicial.putExtra("intentDefinicaoEntregaInicial", venda.summary().id_sell);
                    intentDefinicaoEntregaInicial.putExtra("intentDefinicaoTipoLista", "deliveryIndividual");
                    startActivity(intentDefinicaoEntregaInicial);
                }
            });


            // Adds one row per sold product. A product that can't be found by its price id is
            // logged to Crashlytics and gets no row.
            for (int i = 0; i < venda.summary().products.size(); i++) {
                final Venda.sell_product sellProduct = venda.summary().products.get(i);

                Product product = Product.getProductFromProductPriceId(sellProduct.id_productprice);

                if (product == null) {
                    Crashlytics.log("getProductFromProductPriceId = null "+
                            "id_productprice = "+sellProduct.id_productprice);
                } else {

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View layoutTelaInicialRow = inflater.inflate(R.layout.list_venda_catalogo_produto_row, null);


                    TextView textNomeProduto = (TextView) layoutTelaInicialRow.findViewById(R.id.text_view_nome_produto);
                    TextView textQuantidade = (TextView) layoutTelaInicialRow.findViewById(R.id.text_view_quantidade);
                    TextView textEntregue = (TextView) layoutTelaInicialRow.findViewById(R.id.text_view_entregue);
                    TextView textTotal = (TextView) layoutTelaInicialRow.findViewById(R.id.text_view_vltotal);
                    TextView textLiquido = (TextView) layoutTelaInicialRow.findViewById(R.id.text_view_vlliquido);
                    ImageView imageProduct = (ImageView) layoutTelaInicialRow.findViewById(R.id.image_view_product);
                    TextView textViewBrand = (TextView) layoutTelaInicialRow.findViewById(R.id.text_view_brand);
                    RippleView rippleView = (RippleView) layoutTelaInicialRow.findViewById(R.id.ripple_venda_catalogo_produto_item);

                    // Tapping a row opens the product screen for that line of the sale, carrying
                    // the same sale id and mode extras as the add button.
                    rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                        @Override
                        public void onComplete(RippleView rippleView) {
                            Intent intentAdicionarProduto = new Intent(getActivity(), ProductActivity.class);
                            intentAdicionarProduto.putExtra(getActivity().getResources().getString(R.string.retorno_adicionar_itens), true);
                            intentAdicionarProduto.putExtra(getActivity().getResources().getString(R.string.retorno_adicionar_id_venda),
                                    venda.summary().id_sell);
                            if (mModeEntrega){
                                intentAdicionarProduto.putExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega),
                                        true);
                            }
                            // Passes the product and the sale-product link id, so the product
                            // screen edits this line instead of adding a new one.
                            intentAdicionarProduto.putExtra("product", Product.getProductFromProductPriceId(sellProduct.id_productprice));
                            intentAdicionarProduto.putExtra("sellProductPriceId", sellProduct.id_sell_productPrice);
                            startActivity(intentAdicionarProduto);

                        }
                    });

                    mLayoutAdicionarItensContainer.addView(layoutTelaInicialRow);

                    // Shows the ordered and delivered amounts of this line side by side.
                    textQuantidade.setText(String.valueOf(sellProduct.amount));
                    textEntregue.setText(String.valueOf(sellProduct.delivered));
                    // The gross and discounted line totals use the default locale's currency
                    // format, unlike the fixed two-decimal number format used elsewhere on this
                    // screen.
                    textTotal.setText(NumberFormat.getCurrencyInstance().format(sellProduct.totalValue()));
                    textLiquido.setText(NumberFormat.getCurrencyInstance().format(sellProduct.totalValueWithDiscount()));
                    textNomeProduto.setText(product.getName());
                    textViewBrand.setText(product.getBrand().getNameMKSpecial());

                    int drawableId = product.getBrand().getImageResourceId();
                    // Loads the thumbnail by appending "_tn" to the image path, and shows the
                    // brand drawable while loading and on failure. 170dp is converted to pixels
                    // for the current screen density, so the resized image has the same physical
                    // size on any device.
                    Picasso.with(getActivity())
                            .load(product.getImage()+"_tn")
                            .error(drawableId)
                            .placeholder(drawableId)
                            .resize(
                                    (int) TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 170f, getActivity().getResources().getDisplayMetrics()),
                                    (int) TypedValue
                                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170f, getActivity().getResources().getDisplayMetrics())
                            )
                            .centerInside()
                            .into(imageProduct);


                }

            }


            // Pluralizes only above one, so zero products reads "0 ITEM".
            if (venda.summary().products.size() > 1)
                mHeaderTextViewItem.setText(venda.summary().products.size() + " ITENS");
            else
                mHeaderTextViewItem.setText(venda.summary().products.size()+ " ITEM");

            // The info block and its separator are hidden when the sale has no products.
            if (venda.summary().products.size() > 0) {
                mSeparatorAdicionarItensContainer.setVisibility(View.VISIBLE);
                mLayoutInfoItens.setVisibility(View.VISIBLE);
            } else {
                mSeparatorAdicionarItensContainer.setVisibility(View.GONE);
                mLayoutInfoItens.setVisibility(View.GONE);
            }

        }



    }

    /**
     * Sets up the two discount inputs, of which the spinner keeps only one visible. It fills them
     * and the totals from the saved summary, then attaches the mask watchers that recompute the
     * other field.
     */
    public void setupValoresDescontosLayout() {

        mSpinnerDesconto = (Spinner) mFragmentView.findViewById(R.id.spinner_descontos);
        mEditTextDescontoEmPorcentagem = (CustomEditText) mFragmentView.findViewById(R.id.desconto_em_porcentagem);
        mEditTextDescontoEmPorcentagem.addTextChangedListener(new UtilPercentFormater(mEditTextDescontoEmPorcentagem));
        mTextViewValorTotal = (TextView) mFragmentView.findViewById(R.id.textview_valor_total_reais);

        mEditTextDescontoEmReais = (CustomEditText) mFragmentView.findViewById(R.id.desconto_em_reais);
        mEditTextDescontoEmReais.addTextChangedListener(new UtilDecimalFormater(mEditTextDescontoEmReais));
        mTextViewTotalComDesconto = (TextView) mFragmentView.findViewById(R.id.textview_total_com_desconto);

        // Spinner position 0 is the reais discount and position 1 is the percent discount; the
        // selection listener relies on this order.
        List<String> tiposDeDesconto = new ArrayList<String>();
        tiposDeDesconto.add("Desconto R$");
        tiposDeDesconto.add("Desconto %");

        ArrayAdapter<String> tiposDeDescontoAdapter =
                new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, tiposDeDesconto);
        tiposDeDescontoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Clears the spinner's child views before setting the adapter, since this runs again on
        // every resume.
        mSpinnerDesconto.removeAllViews();
        mSpinnerDesconto.setAdapter(tiposDeDescontoAdapter);
        mSpinnerDesconto.setSelection(0);

        // Reais is shown by default to match selection 0.
        mEditTextDescontoEmReais.setVisibility(View.VISIBLE);
        mEditTextDescontoEmPorcentagem.setVisibility(View.INVISIBLE);

        mSpinnerDesconto.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                // INVISIBLE instead of GONE keeps both inputs occupying the same slot, so
                // switching does not shift the layout.
                if (mSpinnerDesconto.getSelectedItemPosition() == 0) {
                    mEditTextDescontoEmReais.setVisibility(View.VISIBLE);
                    mEditTextDescontoEmPorcentagem.setVisibility(View.INVISIBLE);
                } else {
                    mEditTextDescontoEmPorcentagem.setVisibility(View.VISIBLE);
                    mEditTextDescontoEmReais.setVisibility(View.INVISIBLE);
                }
            }
        });

        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // The fields are filled before the reporting watchers are attached, so these initial
        // setText calls do not trigger realToPercent or percentToReal.
        mTextViewValorTotal.setText(formatter.format(
                UtilCore.getDoubleFromLong(venda.summary().total_value)));

        double d = UtilCore.getDoubleFromLong(venda.summary().discount_value);
        mEditTextDescontoEmReais.setText(formatter.format(d));

        d = UtilCore.getDoubleFromLong(venda.summary().discount_percent);
        // The percent shows one decimal and money shows two; the formatter is switched back to two
        // decimals before the discounted total is formatted.
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);
        mEditTextDescontoEmPorcentagem.setText(formatter.format(d));

        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // Total with discount is total_value minus discount_value; for example, 10000 and 1500
        // give 8500 before conversion by getDoubleFromLong.
        mTextViewTotalComDesconto.setText(formatter.format(UtilCore.getDoubleFromLong(
                venda.summary().total_value-venda.summary().discount_value)));



        editTextDescontoEmReaisTextChangedListener = new UtilDecimalFormater(mEditTextDescontoEmReais);
        editTextDescontoEmPorcentagemTextChangedListener = new UtilPercentFormater(mEditTextDescontoEmPorcentagem);
        
        // Typing a money discount asks the summary to derive the matching percent, and typing a
        // percent derives the money value. In both cases the view is then refreshed from the
        // temporary values.
        editTextDescontoEmReaisTextChangedListener.setMaskInterface(new OnMaskInterface() {
            @Override
            public void onMaskListener(String result) {
                venda.summary().realToPercent(UtilCore.getLongFromString(result));
                updateTotalValueWithDiscountInView();
            }
        });
        mEditTextDescontoEmReais.addTextChangedListener(editTextDescontoEmReaisTextChangedListener);

        editTextDescontoEmPorcentagemTextChangedListener.setMaskInterface(new OnMaskInterface() {
            @Override
            public void onMaskListener(String result) {
                venda.summary().percentToReal(UtilCore.getLongFromString(result));
                updateTotalValueWithDiscountInView();
            }
        });
        mEditTextDescontoEmPorcentagem.addTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);
    }

    /**
     * Writes the summary's temporary totals back into the view. Each field's watcher is removed
     * around its setText, so the programmatic change does not fire the mask callback again and
     * recompute and rewrite the fields in a loop.
     */
    private void updateTotalValueWithDiscountInView() {

        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);

        mTextViewTotalComDesconto.setText(formatter.format(UtilCore.getDoubleFromLong(
                venda.summary().totalValueDiscountedTemp)));

        mEditTextDescontoEmReais.removeTextChangedListener(editTextDescontoEmReaisTextChangedListener);
        double d = UtilCore.getDoubleFromLong(venda.summary().discountValueTemp);
        mEditTextDescontoEmReais.setText(formatter.format(d));
        mEditTextDescontoEmReais.addTextChangedListener(editTextDescontoEmReaisTextChangedListener);


        mEditTextDescontoEmPorcentagem.removeTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);
        // The percent is shown with one decimal, then the formatter returns to two decimals.
        d = UtilCore.getDoubleFromLong(venda.summary().percentualDiscountValueTemp);

        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);
        mEditTextDescontoEmPorcentagem.setText(formatter.format(d));
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        mEditTextDescontoEmPorcentagem.addTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);

        // Refreshes the remaining amount so it follows the temporary discount.
        updateValorRestante();
    }

    /**
     * Shows the saved sale date, or today when none is stored, and opens the date picker from the
     * button.
     */
    public void setupSelecionarDataLayout() {
        mEditTextSelecionarData = (EditText) mFragmentView.findViewById(R.id.edit_text_selecionar_data);
        if (venda.summary().soldAt != null) {
            mEditTextSelecionarData.setText(UtilsDates.convertDateToString(
                    venda.summary().soldAt, mSimpleDateFormat));
        } else {
            mEditTextSelecionarData.setText(UtilsDates.getTodayStringDate(mSimpleDateFormat));
        }
        mButtonSelecionarData = (RippleView) mFragmentView.findViewById(R.id.button_selecionar_data);
        mButtonSelecionarData.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                showSelecaoDeData();
            }
        });

    }



    /**
     * Shows the current customer when one is set (id above 0) and lets the user pick another
     * through ClienteActivity for a result.
     */
    public void setupSelecionarClienteLayout() {

        mImageViewSelecionarCliente = (ImageView) mFragmentView.findViewById(R.id.selecionar_clientes_image_view);
        mTextViewSelecionarCliente = (TextView) mFragmentView.findViewById(R.id.selecionar_clientes_text_view);
        mButtonSelecionarCliente = (RippleView)mFragmentView.findViewById(R.id.button_selecionar_clientes);

        if (venda.summary().id_customer > 0) {
            Contacts contact = Contacts.getContact(venda.summary().id_customer);
            updateSelecionarClienteLayout(contact);
        }

        mButtonSelecionarCliente.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent intentSelecionarCliente = new Intent(getActivity(), ClienteActivity.class);
                if (mModeEntrega) {
                    intentSelecionarCliente.putExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega),
                            true);
                }
                // This boolean extra asks the client screen to return the chosen id, which
                // onActivityResult reads back.
                intentSelecionarCliente.putExtra(getActivity().getResources().getString(R.string.retorno_selecao_cliente_id),
                        true);
                startActivityForResult(intentSelecionarCliente, REQUEST_CLIENT_ID);


            }
        });
    }

    /**
     * Loads the contact photo through its contacts lookup URI, with a vector placeholder built for
     * the current theme. The default customer name is replaced by a prompt, so an unset customer
     * reads as an invitation to choose one.
     */
    public void updateSelecionarClienteLayout(Contacts contact) {
        mImageViewSelecionarCliente.setVisibility(View.VISIBLE);
        Uri contactUri  = ContactsContract.Contacts.getLookupUri(contact.getIdContact(), contact.getLookupKey());

        Picasso.with(getActivity()).load(contactUri)
                .placeholder(VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_user_placeholder_purple_54dp, getActivity().getTheme())).into(mImageViewSelecionarCliente);

        String nameContact = contact.getName();
        if (nameContact.equals("Cliente Indefinido")) {
            nameContact = "Selecionar cliente...";
        }
        mTextViewSelecionarCliente.setText(nameContact);
    }


    /**
     * Rebuilds the summarized delivery rows from a fresh VendaDelivery. The view lookups happen
     * only on the first call, with the container as the marker.
     */
    public void setupEntregaResumida() {
        if (mLayoutEntregaResumidaContainer == null) {
            mLayoutEntregaResumidaContainer = (LinearLayout) mFragmentView.findViewById(R.id.layout_entrega_resumida_container);
            mButtonAdicionarEntregaResumida = (RippleView) mFragmentView.findViewById(R.id.button_adicionar_entrega_resumida);
            mHeaderEntregaResumida = (RelativeLayout) mFragmentView.findViewById(R.id.header_entrega_resumida);
            mHeaderEntregaResumidaTextView = (TextView) mFragmentView.findViewById(R.id.header_textview_entrega_resumida_collapse);
            mDropDownEntregaResumida = (ImageView) mFragmentView.findViewById(R.id.drop_down_entrega_resumida);
        }
        // Cleared first because this method runs on each resume and after each confirmed delivery
        // change.
        mLayoutEntregaResumidaContainer.removeAllViews();

        // Recreated on each call, so the rows and the remaining-to-pay amount used by the payment
        // buttons reflect current storage.
        mVendaDelivery = new VendaDelivery();
        mVendaDelivery.getResumedDeliveries(venda.summary().id_sell);


        AppCore.dal();
        DAL.SetDBInfo("PopUpAdicionaEstoque", "VendaCatalogoFragment");

        // Adds one row per resumed delivery, in the order VendaDelivery listed them.
        for (int i = 0; i < mVendaDelivery.mListResumedDeliveries.size(); i++) {
            addEntrega(mVendaDelivery.mListResumedDeliveries.get(i));
        }

        // The add button here only expands the section; it does not create a delivery.
        mButtonAdicionarEntregaResumida.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                setEntregaResumidaVisibleHeader(true);
            }
        });

        // The header toggles the delivery rows using their current visibility.
        mHeaderEntregaResumida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLayoutEntregaResumidaContainer.getVisibility() == View.VISIBLE) {
                    setEntregaResumidaVisibleHeader(false);
                } else {
                    setEntregaResumidaVisibleHeader(true);
                }
            }
        });

    }
    /**
     * Same three-part header toggle as the payment section, applied to the delivery section.
     */
    public void setEntregaResumidaVisibleHeader(boolean visible) {
        if (visible) {
            mHeaderEntregaResumidaTextView.setText(getActivity().getResources().getString(R.string.collapse_fechar));
            mLayoutEntregaResumidaContainer.setVisibility(View.VISIBLE);
            mDropDownEntregaResumida.setImageDrawable(
                    getActivity().getResources().getDrawable(R.drawable.ic_arrow_down_drop_circle_outline_black_24dp));
        }
        else {
            mHeaderEntregaResumidaTextView.setText(getActivity().getResources().getString(R.string.collapse_abrir));
            mLayoutEntregaResumidaContainer.setVisibility(View.GONE);
            mDropDownEntregaResumida.setImageDrawable(
                    getActivity().getResources().getDrawable(R.drawable.ic_arrow_up_drop_circle_outline_black_24dp));
        }
    }

    /**
     * Inflates one delivery row. Tapping the row opens delivery definition for the whole sale, and
     * tapping the checkbox area asks to flip the delivered state.
     */
    public void addEntrega(final VendaDelivery.ResumedDelivery resumedDelivery) {
        View rowView = getActivity().getLayoutInflater().inflate(R.layout.list_entrega_resumo_row, null);
        TextView textViewData = (TextView) rowView.findViewById(R.id.text_view_data);
        TextView textViewQuantidade = (TextView) rowView.findViewById(R.id.text_view_quantidade_valor);
        TextView textViewValor = (TextView) rowView.findViewById(R.id.text_view_valor);
        TextView textViewValorAReceber = (TextView) rowView.findViewById(R.id.text_view_a_receber);
        LinearLayout layoutCheckBox = (LinearLayout) rowView.findViewById(R.id.layout_check_box_entregue);
        final CheckBox checkBoxEntregue = (CheckBox) rowView.findViewById(R.id.check_box_entregue);
        RippleView rippleViewDefinirEntrega = (RippleView) rowView.findViewById(R.id.ripple);
        rippleViewDefinirEntrega.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent intentEntrega = new Intent(getActivity(), DefinirEntregaActivity.class);
                intentEntrega.putExtra("intentDefinicaoEntregaInicial", venda.summary().id_sell);
                intentEntrega.putExtra("intentDefinicaoTipoLista", "deliveryIndividual");
                if (mModeEntrega) {
                    intentEntrega.putExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega),
                            true);
                }
                getActivity().startActivity(intentEntrega);
            }
        });


        layoutCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the opposite of the current check state as the requested state. The
                // checkbox itself is not changed here; it is redrawn from storage after the change
                // is confirmed.
                createCheckBoxDialog(!checkBoxEntregue.isChecked(), checkBoxEntregue, resumedDelivery);
            }
        });



        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);


        // A delivery without a scheduled date shows a blank date mask.
        if (resumedDelivery.scheduled_date == null){
            textViewData.setText("__/__/____");
        } else {
            textViewData.setText(mSimpleDateFormat.format(resumedDelivery.scheduled_date));
        }
        textViewQuantidade.setText(""+resumedDelivery.quantidade);
        textViewValor.setText(formatter.format(UtilCore.getDoubleFromLong(resumedDelivery.valorTotal)));
        textViewValorAReceber.setText(formatter.format(UtilCore.getDoubleFromLong(resumedDelivery.valorAReceber)));
        // The checkbox reflects the stored delivered state of this delivery.
        checkBoxEntregue.setChecked(resumedDelivery.jaEntreguei);


        mLayoutEntregaResumidaContainer.addView(rowView);
    }

    /**
     * Chooses the dialog for the requested change. Marking as delivered first checks with
     * setJaEntreguei(this, false, true); a false result picks the "not possible" texts but leaves
     * showDialog false, so nothing is shown. Unmarking always asks for confirmation.
     */
    private void createCheckBoxDialog(final boolean entregue,
                                      CheckBox checkBoxEntregue,
                                      VendaDelivery.ResumedDelivery resumedDelivery) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title, message;
        boolean entregaImpossivel = false;
        boolean showDialog = false;

        // Stored in fields because the positive button calls executaJaEntreguei with only the
        // requested state.
        mResumedDelivery = resumedDelivery;
        mCheckBoxEntregue = checkBoxEntregue;
        if (entregue) {
            if (!resumedDelivery.setJaEntreguei(this, false, true)) {
                title = getActivity().getResources().getString(R.string.check_box_nao_possivel_title);
                message = getActivity().getResources().getString(R.string.check_box_nao_possivel_description);
                entregaImpossivel = true;
            } else {
                title = getActivity().getResources().getString(R.string.check_box_marcar_entregue_title);
                message = getActivity().getResources().getString(R.string.check_box_marcar_entregue_description);
                showDialog = true;
            }
        } else {
            title = getActivity().getResources().getString(R.string.check_box_desmarcar_entregue_title);
            message = getActivity().getResources().getString(R.string.check_box_desmarcar_entregue_description);
            showDialog = true;
        }
        builder.setTitle(title);


        // In the impossible case, no message or buttons are added; showDialog is false there, so
        // the builder is discarded.
        if (entregue && entregaImpossivel) {
        } else {
            builder.setMessage(message)
                    .setNegativeButton(getActivity().getResources().getString(R.string.check_box_entrega_negative_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    )
                    .setPositiveButton(getActivity().getResources().getString(R.string.check_box_entrega_positive_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int id) {
                                    executaJaEntreguei(entregue);
                                }
                            }
                    );
        }
        // Cancelling, for example with back or an outside tap, just dismisses without changing
        // anything.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        if (showDialog) {
            AlertDialog alert = builder.create();
            alert.show();
        }



    }
    /**
     * Applies the confirmed change: setJaEntreguei with true as its second argument to mark, or
     * setNaoEntreguei to unmark. It then reloads the sale by mVendaId and rebuilds the items and
     * deliveries, so counts and checkboxes show the stored state.
     */
    public void executaJaEntreguei(boolean jaEntreguei) {
        if (jaEntreguei) {
            mResumedDelivery.setJaEntreguei(this, true, true);
        } else {
            mResumedDelivery.setNaoEntreguei();
        }
        venda = new Venda(mVendaId);
        setupAdicionarItensLayout();
        setupEntregaResumida();
    }

    /**
     * Only a successful customer pick is handled. The returned id, or 0 if the extra is missing,
     * becomes the sale's customer and is saved at once; onResume, which follows, redraws the
     * customer section from the reloaded sale.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CLIENT_ID: {
                    if (data != null) {

                        long clientId = data.getLongExtra(getActivity().getString(R.string.retorno_selecao_cliente_id), 0);

                        venda.setCustomer(clientId);
                        venda.save();

                    }
                    break;
                }

            }
        }
    }


    /**
     * Opens a date picker whose earliest date is one year before the last picked date, whose
     * latest date is today, and which starts on the last picked date (today on first open). For
     * example, a last pick of 10 March of year Y allows dates from 10 March of Y-1 up to today.
     */
    public void showSelecaoDeData() {
        if (mCalSeceleted == null) {
            mCalSeceleted = Calendar.getInstance();
            mCalSeceleted.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
        }
        // Today is computed fresh on each open and serves as the upper bound.
        Calendar today = Calendar.getInstance();
        today.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));


        Dialog.Builder builder = new DatePickerDialog.Builder(
                mCalSeceleted.get(Calendar.DAY_OF_MONTH),
                mCalSeceleted.get(Calendar.MONTH),
                mCalSeceleted.get(Calendar.YEAR)-1,
                today.get(Calendar.DAY_OF_MONTH),
                today.get(Calendar.MONTH),
                today.get(Calendar.YEAR),
                mCalSeceleted.get(Calendar.DAY_OF_MONTH),
                mCalSeceleted.get(Calendar.MONTH),
                mCalSeceleted.get(Calendar.YEAR)

        ) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                // Confirming keeps the picked date for the next opening, shows it in the field and
                // passes it to venda.changeValue with 0 as the second argument. The sale is saved
                // later by onPause or the save button.
                mCalSeceleted = Calendar.getInstance();
                mCalSeceleted.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());
                mEditTextSelecionarData.setText(dialog.getFormattedDate(mSimpleDateFormat));
                venda.changeValue(new Date(dialog.getDate()), 0);
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        }.positiveAction(getActivity().getResources().getString(R.string.calendar_positive_button))
                .negativeAction(getActivity().getResources().getString(R.string.calendar_negative_button_cancel));

        // The rey material DialogFragment wraps the builder and is shown through the fragment
        // manager without a tag.
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }





}
