/*
 * Shows one catalog product and, depending on boolean extras in the hosting activity's intent,
 * adds a section to sell it, adjust its stock or order it from the brand, plus delivery rows for a
 * sale line. onCreate reads the extras, ids and theme. Each onResume rebuilds the sale when
 * selling and reruns setupViewProdutct, which binds the views and calls the setup for each active
 * mode. Sale edits go through DiscountFields, which keeps the R$ and % discounts in step and
 * refreshes the total; salvaControleDaVenda writes the line into Venda. Several boolean flags mute
 * listeners while code fills spinners and fields itself.
 */
package com.pridara.pra_vender.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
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
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Common.CommCtrl;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.CustomEditText;
import com.pridara.pra_vender.Utils.Inventory;
import com.pridara.pra_vender.Utils.Orders;
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilDecimalFormater;
import com.pridara.pra_vender.Utils.UtilPercentFormater;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.Utils.Venda;
import com.pridara.pra_vender.Utils.VendaDelivery;
import com.pridara.pra_vender.activity.DefinirEntregaActivity;
import com.pridara.pra_vender.activity.MenuActivity;
import com.pridara.pra_vender.activity.ProductActivity;
import com.pridara.pra_vender.database.dal.DAL;
import com.pridara.pra_vender.database.models.Product;
import com.pridara.pra_vender.interfaces.OnMaskInterface;
import com.pridara.pra_vender.procedures.Cycles;
import com.helpshift.Helpshift;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Spinner;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment for the product screen; it casts its activity to ProductActivity and reads all its
 * inputs from that activity's intent.
 */
public class ProductFragment extends DefaultFragment {


    UtilDecimalFormater editTextAdicionarEstoqueSpinnerListener;
    UtilDecimalFormater editTextRemoverEstoqueSpinnerListener;

    /**
     * Layout inflated in onCreateView; every view lookup goes through it, and onCreateOptionsMenu
     * closes the activity when it is still null.
     */
    private View mFragmentView;
    /**
     * Product passed as the serializable "product" extra; its ids, cycle and prices feed the
     * stock, order and sale calls.
     */
    private Product product;
    /**
     * Stock record for the product, reloaded from the product id by setupInformacoes and
     * setupEstoqueIndicator.
     */
    private Inventory inventory = null;
    private TextView mCodeTextViewExpanded, mNameTextViewExpanded, mPriceTextViewExpanded, mOldPriceTextViewExpanded,
            mPageTextViewExpanded, mCodeTextViewCollapsed, mNameTextViewCollapsed, mPriceTextViewCollapsed,
            mPageTextViewCollapsed, mTextViewEstoqueDisponivel, mTextViewEstoqueDisponivelCollapsed,
            mTextViewEstoqueReservado, mTextViewCategoryExpanded, mTextViewCategoryCollapsed, mTextViewBrandsCollapsed,
            mTextViewTotalComDescontoHeader, mMlTextViewCollapsed, mMlTextViewExpanded;

    private TextView mHeaderInformacaoTextView;

    private TextView mTextViewEstoqueDisponivelExpanded;
    private TextView mTextViewEstoqueReservadoExpanded;

    private Spinner mCycleSpinnerExpanded;
    private Spinner mCycleSpinnerCollapsed;

    private ImageView mPhotoImageViewExpanded;
    private ImageView mPhotoImageViewCollapsed;

    /**
     * Guard for the add and remove stock spinners: it is set while one listener resets the other
     * spinner, so the reset does not bounce back.
     */
    private boolean controleDeEstadoSpinnersEstoque = false;

    private RelativeLayout mHeaderInformacaoLayout;
    private LinearLayout mLayoutInformacaoExpanded;
    private LinearLayout mLayoutInformacaoCollapsed;
    private ImageView mDropDownInformacaoLayout;

    /**
     * Reset on every resume and set to true only when a sale save also finishes the activity.
     */
    private boolean isTrueSaveOfAddProduct = false;

    private Spinner mSpinnerQuantidade;

    /**
     * Last quantity read by getAmount; setSellSpinnerAmount uses it to keep the chosen quantity
     * when it rebuilds the spinner.
     */
    private int sellAmount = 0;

    private LinearLayout mLayoutOpcoesParaVenda;
    private CustomEditText mEditTextPrecoUnitario;
    private EditText mEditTextObservacoes;
    private CustomEditText mEditTextDescontoEmPorcentagem;
    private CustomEditText mEditTextDescontoEmReais;
    private Spinner mSpinnerDesconto;
    /**
     * While false, the unit price formatter's callback ignores changes, so price text set by code
     * does not zero the discount fields.
     */
    private boolean listennerVendaValorProduto = false;

    private RelativeLayout mLayoutEditarCarrinho;
    private RelativeLayout mLayoutNovoCarrinho;
    private TextView mTextViewUnidade;
    private TextView mTextViewTotalComDescontoValor;
    private TextView mTextViewTotalComDescontoText;

    private RelativeLayout mHeaderControleDaEntregaLayout;
    private LinearLayout mLayoutControleDeEntrega;
    private LinearLayout mLayoutControleDaEntregaContainer;
    private ImageView mDropDownControleDaEntrega;

    private RelativeLayout mLayoutRemoverEstoque;

    private RippleView mButtonAdicionarPrevisaoDeEntrega;

    private LinearLayout mLayoutControleDeEstoque;
    private CustomEditText mEditTextPrecoDeCompraEstoque;
    private EditText mEditTextSelecionarDataEstoque;
    private Spinner mSpinnerAdicionarAoEstoque;
    private Spinner mSpinnerRemoverDoEstoque;

    private LinearLayout mLayoutConferenciaItemPedido;
    private Spinner mSpinnerPedidoQuantidade, mSpinnerRecebidoQuantidade;
    private View mSpinnerPedidoQuantidadeLayoutClick;
    /**
     * Screen modes from the intent extras, each false when the extra is absent; the sale, stock
     * and order modes each add their own section.
     */
    private boolean mModeVendasCatalogo, mModeEstoqueCatalogo, mModePedidoCatalogo, mModeEntregaCatalogo;
    private ShareActionProvider mShareActionProvider;
    private MenuItem shareMenuItem;
    private MenuItem facebookShareMenuItem;
    private MenuItem whatsAppShareMenuItem;
    private MenuItem mAjudaMenuItem;
    private MenuItem mVoltaMenuItem;
    private TextView mTextViewQuantidadeMinimaPedido;

    /**
     * Date last confirmed in the date picker; it is null until the picker is first opened.
     */
    private Calendar mCalSeceleted;
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private Date mSelectedDate = new Date();
    /**
     * Order being checked in order mode, or -1 when the extra is missing.
     */
    private long mOrderId;
    /**
     * Order line being edited; -1 means the product is being added to the order as a new line.
     */
    private long mOrderProductCodeId;
    /**
     * Sale line being edited; -1 means the product is not yet in the sale, and
     * salvaControleDaVenda assigns it when it adds the line.
     */
    private long sellProductPriceId;
    /**
     * Created lazily by setupPedidoParaMarca and kept across resumes.
     */
    private Orders mOrders = null;

    /**
     * Sale built from mVendaId; it is rebuilt after each change so it reflects stored data.
     */
    private Venda venda;
    private Long mVendaId;

    //mudar uma entrega vars
    private VendaDelivery.Delivery mDelivery;
    /**
     * Together with mDelivery, holds the delivery row that createCheckBoxDialog opened, so
     * executaJaEntreguei can update that same row and its check box.
     */
    private CheckBox mCheckBoxEntregue;

    //libera o listener do spinner de quantidade; fica false enquanto o spinner e preenchido
    boolean mSpinnerQuantidadeListennerFree = false;

    /**
     * Formatter watchers kept in fields so each setup can remove the previous instance before
     * attaching a new one.
     */
    UtilDecimalFormater editTextDescontoEmReaisTextChangedListener;
    UtilPercentFormater editTextDescontoEmPorcentagemTextChangedListener;
    UtilDecimalFormater editTextPrecoUnitarioTextChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The same two protection calls follow in onResume, so they run on creation and on every
        // return to the screen.
        super.onCreate(savedInstanceState);
        AppCore.bncProtect(getActivity().getApplicationContext());
        CommCtrl.Locked();
        initializeActivity();
    }

    /**
     * Reads the mode flags and ids from the intent, with false and -1 as defaults, then themes the
     * activity; it enables the options menu so onCreateOptionsMenu runs.
     */
    private void initializeActivity() {
        setHasOptionsMenu(true);
        product = (Product) getActivity().getIntent().getSerializableExtra("product");
        mModeVendasCatalogo = getActivity().getIntent().getBooleanExtra(getActivity().getResources().getString(R.string.retorno_adicionar_itens), false);
        mModeEstoqueCatalogo = getActivity().getIntent().getBooleanExtra(getActivity().getResources().getString(R.string.selecao_de_produto_estoque), false);
        mModeEntregaCatalogo = getActivity().getIntent().getBooleanExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega), false);
        mModePedidoCatalogo = getActivity().getIntent().getBooleanExtra(getActivity().getResources().getString(R.string.selecao_conferencia_itens), false);
        mOrderId = getActivity().getIntent().getLongExtra("orderId", -1);
        mOrderProductCodeId = getActivity().getIntent().getLongExtra("orderProductCodeId", -1);
        mVendaId = getActivity().getIntent().getLongExtra(getActivity().getResources().getString(R.string.retorno_adicionar_id_venda), -1);
        sellProductPriceId = getActivity().getIntent().getLongExtra("sellProductPriceId", -1);
        setupColor();
    }

    private void setupColor() {
        // Picks one theme, first match wins: sale together with delivery gives the delivery theme;
        // otherwise stock beats sale, sale beats delivery, delivery beats order, and no flag gives
        // the catalog theme.
        ProductActivity productActivity = (ProductActivity) getActivity();
        if (mModeVendasCatalogo && mModeEntregaCatalogo) {
            productActivity.setTheme(R.style.EntregaTheme);
            UtilColor.setupActivityColor(productActivity, productActivity.getToolbar());
        } else if (mModeEstoqueCatalogo) {
            productActivity.setTheme(R.style.EstoqueTheme);
            UtilColor.setupActivityColor(productActivity, productActivity.getToolbar());
        } else if (mModeVendasCatalogo) {
            productActivity.setTheme(R.style.VendaTheme);
            UtilColor.setupActivityColor(productActivity, productActivity.getToolbar());
        } else if (mModeEntregaCatalogo) {
            productActivity.setTheme(R.style.EntregaTheme);
            UtilColor.setupActivityColor(productActivity, productActivity.getToolbar());
        } else if (mModePedidoCatalogo) {
            productActivity.setTheme(R.style.PedidoTheme);
            UtilColor.setupActivityColor(productActivity, productActivity.getToolbar());
        } else {
            productActivity.setTheme(R.style.CatalogoTheme);
            UtilColor.setupActivityColor(productActivity, productActivity.getToolbar());
        }

    }

    @Override
    public void onResume() {
        // The Facebook SDK is initialized before super.onResume and before any menu action can
        // open its share dialog.
        FacebookSdk.sdkInitialize(getActivity());
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
        CommCtrl.Locked();
        // A resume starts as not saved-and-finished, and in sale mode the sale is reloaded from
        // storage so that changes made on the delivery screen show here.
        isTrueSaveOfAddProduct = false;
        if (mModeVendasCatalogo) {
            venda = new Venda(mVendaId);
        }
        // Rebinds and reconfigures the whole screen on every resume, which is why the setup
        // methods remove old listeners and clear old rows first.
        setupViewProdutct();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment framework adds the
        // returned view itself.
        mFragmentView = inflater.inflate(R.layout.fragment_product, container, false);
        LocalActivityManager localActivityManager = new LocalActivityManager(getActivity(), false);
        localActivityManager.dispatchCreate(savedInstanceState);
        return mFragmentView;
    }

    /**
     * Fills the expanded and collapsed product headers from the product and, in sale mode, the
     * total; it reads views bound by setupInformacoes, so that must run first.
     */
    private void populateView(Product product) {

        // The brand image is set at once and also used as placeholder and error image, so a failed
        // download still shows the brand.
        mPhotoImageViewExpanded.setImageResource(product.getBrand().getImageResourceId());
        mPhotoImageViewCollapsed.setImageResource(product.getBrand().getImageResourceId());

        int drawableId = product.getBrand().getImageResourceId();

        // With an image URL, the collapsed view loads that URL with a "_tn" suffix and the
        // expanded view loads the plain URL; without one, both load the brand resource.
        if (product.getImage() != null && !product.getImage().isEmpty()) {

            // 170 dp is converted to pixels for the current density, so at density 2.0 the image
            // is resized to fit inside 340 by 340 px.
            Picasso.with(getActivity())
                    .load(product.getImage() + "_tn")
                    .error(drawableId)
                    .placeholder(drawableId)
                    .resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getActivity().getResources().getDisplayMetrics()),
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getActivity().getResources().getDisplayMetrics()))
                    .centerInside()
                    .into(mPhotoImageViewCollapsed);

            Picasso.with(getActivity())
                    .load(product.getImage())
                    .error(drawableId)
                    .placeholder(drawableId)
                    .resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics()),
                            (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics())))
                    .centerInside()
                    .into(mPhotoImageViewExpanded);

        } else {

            Picasso.with(getActivity())
                    .load(drawableId)
                    .placeholder(drawableId)
                    .resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getActivity().getResources().getDisplayMetrics()),
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getActivity().getResources().getDisplayMetrics()))
                    .centerInside()
                    .into(mPhotoImageViewCollapsed);

            Picasso.with(getActivity())
                    .load(drawableId)
                    .placeholder(drawableId)
                    .resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics()),
                            (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics())))
                    .centerInside()
                    .into(mPhotoImageViewExpanded);

        }

        mNameTextViewExpanded.setText(product.getName());
        mNameTextViewCollapsed.setText(product.getName());

        mTextViewCategoryExpanded.setText(product.getCategory());
        mTextViewCategoryCollapsed.setText(product.getCategory());

        // E.g. page 12 of magazine M gives "Pág. 12 - M" expanded and "pág.12" collapsed.
        mPageTextViewExpanded.setText("Pág. " + product.getPage() + " - " + product.getMagazine());
        mPageTextViewCollapsed.setText("pág." + product.getPage());

        mCodeTextViewExpanded.setText("cód. " + product.getCode());
        mCodeTextViewCollapsed.setText(product.getCode());

        mMlTextViewExpanded.setText(product.getVolume());
        mMlTextViewCollapsed.setText(product.getVolume());

        mTextViewBrandsCollapsed.setText(product.getBrand().getNameMKSpecial());

        // The old price is given as money text (grouped, e.g. 1.000,00), so it is read with
        // UtilCore.getDoubleFromString. A value of zero or below leaves the strike-through view hidden.
        if (UtilCore.getDoubleFromString(product.getOldPrice()) > 0) {
            mOldPriceTextViewExpanded.setVisibility(View.VISIBLE);
            mOldPriceTextViewExpanded.setText("R$" + product.getOldPrice());
            mOldPriceTextViewExpanded.setPaintFlags(mOldPriceTextViewExpanded.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        mPriceTextViewExpanded.setText("R$" + product.getPrice());
        mPriceTextViewCollapsed.setText("R$" + product.getPrice());

        // Dots are turned into commas before comparing, so "0.00" and "0,00" both count as an
        // empty price; only then is the catalog price filled in, with the flag off so the
        // discounts are not reset.
        if (mEditTextPrecoUnitario.getText().toString().replace(".", ",").equals("0,00")) {
            listennerVendaValorProduto = false;
            mEditTextPrecoUnitario.setText(product.getPrice());
            listennerVendaValorProduto = true;
        }


        TextView descricaoProduto = (TextView) mFragmentView.findViewById(R.id.text_view_descricao);

        // Descriptions store line breaks as a backslash followed by n; each such pair becomes the
        // system line separator.
        if (!product.getDescription().isEmpty()) {
            descricaoProduto.setText(product.getDescription().replace("\\n", System.getProperty("line.separator")));
        } else {
            descricaoProduto.setText("Sem descrição");
        }

        // The price may have just been filled in, so the total with discount is recomputed.
        if (mModeVendasCatalogo) {
            updateTotalValueWithDiscountInView();
        }
    }

    /**
     * Binds the product header views, wires the expand and collapse header, fills both cycle
     * spinners from the product's cycles and shows the available and reserved stock.
     */
    public void setupInformacoes() {

        mLayoutInformacaoExpanded = (LinearLayout) mFragmentView.findViewById(R.id.layout_produto_expanded);
        mLayoutInformacaoCollapsed = (LinearLayout) mFragmentView.findViewById(R.id.layout_produto_collapsed);
        mDropDownInformacaoLayout = (ImageView) mFragmentView.findViewById(R.id.drop_down_informações);
        mHeaderInformacaoLayout = (RelativeLayout) mFragmentView.findViewById(R.id.header_informacao);
        mHeaderInformacaoTextView = (TextView) mFragmentView.findViewById(R.id.header_text_view_informacao);

        mHeaderInformacaoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The header toggles between the two layouts, using the expanded layout's
                // visibility as the current state.
                if (mLayoutInformacaoExpanded.getVisibility() == View.VISIBLE) {
                    setInformacaoExpadedHeader(false);
                } else {
                    setInformacaoExpadedHeader(true);
                }

            }
        });

        mPhotoImageViewExpanded = (ImageView) mFragmentView.findViewById(R.id.photoImageView);
        mPhotoImageViewCollapsed = (ImageView) mFragmentView.findViewById(R.id.image);
        mNameTextViewExpanded = (TextView) mFragmentView.findViewById(R.id.nameTextView);
        mNameTextViewCollapsed = (TextView) mFragmentView.findViewById(R.id.name);
        mTextViewCategoryExpanded = (TextView) mFragmentView.findViewById(R.id.categoryTextView);
        mTextViewCategoryCollapsed = (TextView) mFragmentView.findViewById(R.id.category);
        mPageTextViewExpanded = (TextView) mFragmentView.findViewById(R.id.pageTextView);
        mPageTextViewCollapsed = (TextView) mFragmentView.findViewById(R.id.page);
        mCodeTextViewExpanded = (TextView) mFragmentView.findViewById(R.id.codeTextView);
        mCodeTextViewCollapsed = (TextView) mFragmentView.findViewById(R.id.code);
        mCycleSpinnerExpanded = (Spinner) mFragmentView.findViewById(R.id.cycleSpinner);
        mCycleSpinnerCollapsed = (Spinner) mFragmentView.findViewById(R.id.cycleSpinnerCollapsed);
        mMlTextViewExpanded = (TextView) mFragmentView.findViewById(R.id.mltextView);
        mMlTextViewCollapsed = (TextView) mFragmentView.findViewById(R.id.volume);
        mOldPriceTextViewExpanded = (TextView) mFragmentView.findViewById(R.id.oldPriceTextView);
        mPriceTextViewExpanded = (TextView) mFragmentView.findViewById(R.id.priceTextView);
        mPriceTextViewCollapsed = (TextView) mFragmentView.findViewById(R.id.price);
        mTextViewEstoqueDisponivelExpanded = (TextView) mFragmentView.findViewById(R.id.text_view_estoque_disponivel_valor);

        mTextViewEstoqueDisponivelCollapsed = (TextView) mFragmentView.findViewById(R.id.estoque);
        mTextViewEstoqueReservadoExpanded = (TextView) mFragmentView.findViewById(R.id.text_view_estoque_reservado_valor);
        mTextViewBrandsCollapsed = (TextView) mFragmentView.findViewById(R.id.brandTextView);

        // Labels are added in the same order as cycles.list, so a spinner position indexes both
        // the label and its cycle model.
        final List<String> cycleList = new ArrayList<>();

        final Cycles cycles = new Cycles();
        cycles.GetCycles(product.getProductID());

        for (Cycles.CyclesModel cycleModel : cycles.list) {
            cycleList.add(cycleModel.cycle);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.custom_spinner_item, cycleList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Setup cycle spinner expanded and listener
        mCycleSpinnerExpanded.removeAllViews();
        mCycleSpinnerExpanded.setAdapter(adapter);
        // Picking a cycle in either spinner loads that cycle's details and moves the other spinner
        // to the same position, so both always show one cycle.
        mCycleSpinnerExpanded.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                loadDetails(cycles.list.get(position));
                mCycleSpinnerCollapsed.setSelection(position);
            }

        });

        // Setup cycle spinner collapsed and listener
        mCycleSpinnerCollapsed.removeAllViews();
        mCycleSpinnerCollapsed.setAdapter(adapter);
        mCycleSpinnerCollapsed.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                loadDetails(cycles.list.get(position));
                mCycleSpinnerExpanded.setSelection(position);
            }
        });
        try {
            // The product id is stored as text and parsed to a long for the stock lookup.
            inventory = new Inventory(Long.parseLong(product.getProductID()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Available stock is shown as a bare number expanded and as "disponível  N" collapsed;
        // reserved stock only in the expanded view.
        mTextViewEstoqueDisponivelExpanded.setText(Long.toString(inventory.getAvailable()));
        mTextViewEstoqueDisponivelCollapsed.setText("disponível  " + Long.toString(inventory.getAvailable()));
        mTextViewEstoqueReservadoExpanded.setText(Integer.toString(inventory.getReserved()));

    }

    /**
     * Binds the screen and shows the sections for the active modes. With none of sale, stock or
     * order set, the header stays expanded and every action section is hidden; otherwise each flag
     * shows or hides its own section independently and collapses the header.
     */
    private void setupViewProdutct() {

        setupInformacoes();

        mEditTextPrecoUnitario = (CustomEditText) mFragmentView.findViewById(R.id.edit_text_preco_produto_unitario);
        // The view outlives a resume, so the previous setup's listener is taken off before it is
        // replaced.
        mEditTextPrecoUnitario.removeTextChangedListener(editTextPrecoUnitarioTextChangedListener);
        // The new price watcher is attached only in setupOpcoesParaVenda, so outside sale mode the
        // price field has no formatter.
        editTextPrecoUnitarioTextChangedListener = new UtilDecimalFormater(mEditTextPrecoUnitario);

        mLayoutControleDeEntrega = (LinearLayout) mFragmentView.findViewById(R.id.layout_controle_da_entrega);
        mLayoutOpcoesParaVenda = (LinearLayout) mFragmentView.findViewById(R.id.layout_opcoes__para_venda);
        mLayoutEditarCarrinho = (RelativeLayout) mFragmentView.findViewById(R.id.layout_editar);
        mLayoutNovoCarrinho = (RelativeLayout) mFragmentView.findViewById(R.id.layout_novo);
        mLayoutControleDeEstoque = (LinearLayout) mFragmentView.findViewById(R.id.layout_controle_do_estoque);
        mLayoutConferenciaItemPedido = (LinearLayout) mFragmentView.findViewById(R.id.layout_conferencia_de_itens_pedido);


        // Delivery mode alone takes this branch too, because only the sale, stock and order flags
        // are checked here.
        if (!mModeVendasCatalogo && !mModeEstoqueCatalogo && !mModePedidoCatalogo) {
            setInformacaoExpadedHeader(true);
            mLayoutConferenciaItemPedido.setVisibility(View.GONE);
            mLayoutEditarCarrinho.setVisibility(View.GONE);
            mLayoutNovoCarrinho.setVisibility(View.GONE);
            mLayoutControleDeEstoque.setVisibility(View.GONE);
            mLayoutControleDeEntrega.setVisibility(View.GONE);
            mLayoutOpcoesParaVenda.setVisibility(View.GONE);

        } else {

            setupScroll();

            if (mModeVendasCatalogo) {
                setupOpcoesParaVenda();
                setupPrevisaoDeEntrega();
                setInformacaoExpadedHeader(false);
            } else {
                mLayoutControleDeEntrega.setVisibility(View.GONE);
                mLayoutOpcoesParaVenda.setVisibility(View.GONE);
            }

            if (mModeEstoqueCatalogo) {
                setupControleDeEstoque();
                setInformacaoExpadedHeader(false);
            } else {
                mLayoutControleDeEstoque.setVisibility(View.GONE);
            }

            if (mModePedidoCatalogo) {
                setupPedidoParaMarca();
                setInformacaoExpadedHeader(false);
            } else {
                mLayoutConferenciaItemPedido.setVisibility(View.GONE);
            }

        }

        // Runs in every mode, since the add and edit button bars exist in the layout even when
        // hidden.
        setAlphaBackgroundColor();
    }

    public void setAlphaBackgroundColor() {
        // mutate() gives this view its own drawable state, so the alpha change does not spread to
        // other views sharing the same background drawable.
        mLayoutNovoCarrinho.getBackground().mutate().setAlpha(getContext().getResources().getInteger(R.integer.alpha_70));
        mLayoutEditarCarrinho.getBackground().mutate().setAlpha(getContext().getResources().getInteger(R.integer.alpha_70));
    }

    /**
     * Keeps exactly one of the expanded and collapsed layouts visible and swaps the header text
     * and arrow to match.
     */
    public void setInformacaoExpadedHeader(boolean visible) {
        if (visible) {
            mHeaderInformacaoTextView.setText(getActivity().getResources().getString(R.string.collapse_fechar));
            mLayoutInformacaoExpanded.setVisibility(View.VISIBLE);
            mLayoutInformacaoCollapsed.setVisibility(View.GONE);
            mDropDownInformacaoLayout.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_arrow_down_drop_circle_outline_black_24dp));
        } else {
            mHeaderInformacaoTextView.setText(getActivity().getResources().getString(R.string.collapse_abrir));
            mLayoutInformacaoCollapsed.setVisibility(View.VISIBLE);
            mLayoutInformacaoExpanded.setVisibility(View.GONE);
            mDropDownInformacaoLayout.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_arrow_up_drop_circle_outline_black_24dp));
        }
    }

    /**
     * Reloads the stock record and refreshes the available and reserved numbers; called after sale
     * quantity or delivery changes, which can change the reserved stock.
     */
    public void setupEstoqueIndicator() {

        try {
            inventory = new Inventory(Long.parseLong(product.getProductID()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTextViewEstoqueDisponivelExpanded.setText(Long.toString(inventory.getAvailable()));
        mTextViewEstoqueDisponivelCollapsed.setText("disponível  " + Long.toString(inventory.getAvailable()));

        mTextViewEstoqueReservadoExpanded.setText(Integer.toString(inventory.getReserved()));

    }

    /**
     * Any touch on the scroll container hides the soft keyboard; returning false leaves the touch
     * to the scroll view, so scrolling still works.
     */
    public void setupScroll() {
        ScrollView mScrollParent = (ScrollView) mFragmentView.findViewById(R.id.scroll_container_product);
        mScrollParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UtilViews.hideSoftKeyboard(getActivity());
                return false;
            }
        });
    }


    /**
     * Stock mode: an add spinner from 0 to 200, a remove spinner from 0 to the current amount
     * shown only when stock exists, a purchase price and a date field, and buttons that write the
     * inventory and finish with RESULT_OK.
     */
    public void setupControleDeEstoque() {

        mLayoutControleDeEstoque.setVisibility(View.VISIBLE);

        mEditTextPrecoDeCompraEstoque = (CustomEditText) mFragmentView.findViewById(R.id.edit_text_preco_de_compra);
        mEditTextPrecoDeCompraEstoque.addTextChangedListener(new UtilDecimalFormater(mEditTextPrecoDeCompraEstoque));

        mSpinnerAdicionarAoEstoque = (Spinner) mFragmentView.findViewById(R.id.spinner_adicionar_ao_estoque);
        List<String> quantidadeAdicionar = new ArrayList<>();

        // 201 labels, 0 to 200, so a position equals the quantity; position 0 means nothing
        // chosen.
        for (int i = 0; i <= 200; i++) {
            quantidadeAdicionar.add("" + String.valueOf(i));
        }

        ArrayAdapter<String> produtosAdicionarEstoqueAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.custom_spinner_item, quantidadeAdicionar);
        produtosAdicionarEstoqueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerAdicionarAoEstoque.removeAllViews();
        mSpinnerAdicionarAoEstoque.setAdapter(produtosAdicionarEstoqueAdapter);

        mLayoutRemoverEstoque = (RelativeLayout) mFragmentView.findViewById(R.id.layout_remover_estoque);
        boolean temProdutosNoEstoque;

        // Stock exists only when the amount is above zero; this choice decides whether the remove
        // section and the update/delete buttons appear.
        if (inventory.getAmount() > 0) {
            temProdutosNoEstoque = true;
        } else {
            temProdutosNoEstoque = false;
        }

        if (temProdutosNoEstoque) {

            mLayoutRemoverEstoque.setVisibility(View.VISIBLE);
            mSpinnerRemoverDoEstoque = (Spinner) mFragmentView.findViewById(R.id.spinner_remover_do_estoque);

            List<String> quantidadeRemoverDoEstoque = new ArrayList<>();

            // E.g. an amount of 3 gives the labels 0, 1, 2, 3, so at most the whole stock can be
            // removed.
            for (int i = 0; i <= inventory.getAmount(); i++) {
                quantidadeRemoverDoEstoque.add("" + String.valueOf(i));
            }

            ArrayAdapter<String> produtosRemoverEstoqueAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.custom_spinner_item, quantidadeRemoverDoEstoque);
            produtosRemoverEstoqueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerRemoverDoEstoque.removeAllViews();
            mSpinnerRemoverDoEstoque.setAdapter(produtosRemoverEstoqueAdapter);

            controleDeEstadoSpinnersEstoque = false;
            mSpinnerRemoverDoEstoque.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(Spinner parent, View view, int position, long id) {

                    // Adding and removing are exclusive: choosing one resets the other to 0. E.g.
                    // with remove at 2, choosing add 4 sets the flag and resets remove; if that
                    // reset fires the remove listener, it finds the flag set, clears it and leaves
                    // add at 4.
                    if (mSpinnerAdicionarAoEstoque.getSelectedItemPosition() > 0) {
                        if (!controleDeEstadoSpinnersEstoque) {
                            controleDeEstadoSpinnersEstoque = true;
                            mSpinnerAdicionarAoEstoque.setSelection(0);
                        } else {
                            controleDeEstadoSpinnersEstoque = false;
                        }
                    }
                }

            });

            mSpinnerAdicionarAoEstoque.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(Spinner parent, View view, int position, long id) {

                    if (mSpinnerRemoverDoEstoque.getSelectedItemPosition() > 0) {
                        if (!controleDeEstadoSpinnersEstoque) {
                            controleDeEstadoSpinnersEstoque = true;
                            mSpinnerRemoverDoEstoque.setSelection(0);
                        } else {
                            controleDeEstadoSpinnersEstoque = false;
                        }
                    }
                }
            });

        } else {
            mLayoutRemoverEstoque.setVisibility(View.GONE);
        }

        mEditTextSelecionarDataEstoque = (EditText) mFragmentView.findViewById(R.id.edit_text_selecionar_data);
        // The date field starts with today's date in dd/MM/yyyy and opens the picker when tapped.
        mEditTextSelecionarDataEstoque.setText(UtilsDates.getTodayStringDate(mSimpleDateFormat));
        mEditTextSelecionarDataEstoque.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelecaoDeData();
            }
        });

        // No stock yet: only the add button shows; position 0 gets a toast, any other position
        // adds that many units, saves and closes with RESULT_OK.
        if (!temProdutosNoEstoque) {
            mLayoutNovoCarrinho.setVisibility(View.VISIBLE);
            mLayoutEditarCarrinho.setVisibility(View.GONE);

            Button buttonAdicionarItem = (Button) mFragmentView.findViewById(R.id.button_adicionar);
            buttonAdicionarItem.setText("ADICIONAR AO ESTOQUE");

            buttonAdicionarItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mSpinnerAdicionarAoEstoque.getSelectedItemPosition() == 0) {
                        Toast.makeText(getActivity(), "Selecione a quantidade para adicionar ao estoque", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            inventory.addAmount(mSpinnerAdicionarAoEstoque.getSelectedItemPosition());
                            inventory.save();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getActivity().setResult(Activity.RESULT_OK, new Intent());
                        getActivity().finish();
                    }
                }
            });
        } else {
            // Stock exists: delete asks before removing all of it, and update applies either the
            // removal or the addition.
            mLayoutEditarCarrinho.setVisibility(View.VISIBLE);
            mLayoutNovoCarrinho.setVisibility(View.GONE);

            Button buttonExcluirItem = (Button) mFragmentView.findViewById(R.id.button_excluir);
            buttonExcluirItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = removeProductInventoryDialog();
                    dialog.show();
                }
            });

            Button buttonAtualizarItem = (Button) mFragmentView.findViewById(R.id.button_atualizar);
            buttonAtualizarItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is checked first; the add spinner is used only when remove is 0, and
                    // with both at 0 nothing happens.
                    if ((mSpinnerRemoverDoEstoque.getSelectedItemPosition() > 0)) {
                        // Removing more than the sold count asks for confirmation first; e.g. with
                        // 2 sold, removing 3 opens the dialog while removing 1 or 2 is applied at
                        // once.
                        if (mSpinnerRemoverDoEstoque.getSelectedItemPosition() > inventory.getSold()) {
                            AlertDialog dialog = updateProductInventoryDialog();
                            dialog.show();
                        } else {
                            try {
                                inventory.remAmount(mSpinnerRemoverDoEstoque.getSelectedItemPosition());
                                inventory.save();
                                getActivity().setResult(Activity.RESULT_OK, new Intent());
                                getActivity().finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else if ((mSpinnerAdicionarAoEstoque.getSelectedItemPosition() > 0)) {
                        try {
                            inventory.addAmount(mSpinnerAdicionarAoEstoque.getSelectedItemPosition());
                            inventory.save();
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            getActivity().finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the "already received" dialog; yes stamps the order with the current time and marks
     * it received only when it has no receive date yet, so a second yes changes nothing.
     */
    private AlertDialog confirmaJaRecebi(final Orders.order order) {
        AlertDialog modeloDaConferencia = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pedido_para_marca_ja_recebi_titulo)
                .setMessage(R.string.pedido_para_marca_ja_recebi_descricao)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Date dateNow = new Date();
                        if (order.receive_date == null) {
                            mOrders.setReceiveDate(order, dateNow);
                            mOrders.setReceived(order);
                        }
                    }
                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        return modeloDaConferencia;
    }

    //Pedido
    public void setupPedidoParaMarca() {

        // Order mode: quantity spinners for ordered and received units, the order's minimum for
        // this code, and buttons to add, update or remove the line in the order.
        mLayoutConferenciaItemPedido.setVisibility(View.VISIBLE);

        mSpinnerPedidoQuantidade = (Spinner) mFragmentView.findViewById(R.id.spinner_pedido);
        mTextViewQuantidadeMinimaPedido = (TextView) mFragmentView.findViewById(R.id.textview_quantidademinimapedido);

        ArrayList<String> quantidadePedido = new ArrayList<String>();

        // 200 labels, 0 to 199, so a position equals the quantity.
        for (int i = 0; i < 200; i++) {
            quantidadePedido.add(new StringBuilder().append("").append(i).toString());
        }

        ArrayAdapter<String> escolhaQuantidadePedidoAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, quantidadePedido);
        escolhaQuantidadePedidoAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPedidoQuantidade.removeAllViews();
        mSpinnerPedidoQuantidade.setAdapter(escolhaQuantidadePedidoAdapter);

        mSpinnerPedidoQuantidade.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {

            }
        });

        mSpinnerRecebidoQuantidade = (Spinner) mFragmentView.findViewById(R.id.spinner_recebido);
        ArrayList<String> quantidadeRecebido = new ArrayList<String>();

        for (int i = 0; i < 200; i++) {
            quantidadeRecebido.add(new StringBuilder().append("").append(i).toString());
        }

        ArrayAdapter<String> escolhaQuantidadeRecebidoAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, quantidadePedido);
        escolhaQuantidadeRecebidoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerRecebidoQuantidade.removeAllViews();
        mSpinnerRecebidoQuantidade.setAdapter(escolhaQuantidadeRecebidoAdapter);

        // Reused across resumes; it is only created when no earlier run created it.
        if (mOrders == null) {
            try {
                mOrders = new Orders();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final Orders.order order = mOrders.getOrder(mOrderId);

        // Received quantity can change only after the order was received, and ordered quantity
        // only until it is sent.
        if (!order.received) {
            mSpinnerRecebidoQuantidade.setEnabled(false);
        }

        if (order.sended) {
            mSpinnerPedidoQuantidade.setEnabled(false);
        }

        // A separate clickable area opens the order spinner, but only while that spinner is
        // enabled.
        mSpinnerPedidoQuantidadeLayoutClick = mFragmentView.findViewById(R.id.spinner_pedido_quantidade_click);
        mSpinnerPedidoQuantidadeLayoutClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSpinnerPedidoQuantidade.isEnabled()) {
                    mSpinnerPedidoQuantidade.performClick();
                }
            }
        });

        // Editing an existing line fills the minimum and both spinners; positions equal
        // quantities. E.g. 3 ordered against a minimum of 5 shows "5" in red and selects position
        // 3.
        if (mOrderProductCodeId != -1) {
            Orders.order_product orderProduct = order.getOrderProduct(mOrderProductCodeId);

            if (orderProduct == null) {
                Crashlytics.log("Erro ao obter produto mOrderProductCodeId = " + mOrderProductCodeId);
            }

            int pedido = mOrders.getCodeAmount(orderProduct);
            int pedidoMinimo = mOrders.getCodeMinimumAmount(orderProduct);

            if (pedido < pedidoMinimo) {
                mTextViewQuantidadeMinimaPedido.setTextColor(Color.RED);
            }
            mTextViewQuantidadeMinimaPedido.setText(new StringBuilder().append("").append(pedidoMinimo).toString());
            mSpinnerRecebidoQuantidade.setSelection(mOrders.getCodeReceived(orderProduct));
            mSpinnerPedidoQuantidade.setSelection(pedido);
        }

        // Effectively final copy so the click listeners below can use the orders object.
        final Orders finalOrders = mOrders;

        // New line: the add button sends the chosen quantity to addNewProduct, which returns a
        // line id or a negative code; -1, -2 and -3 each show their own toast and stop, and any
        // other value saves and closes with RESULT_OK.
        if (mOrderProductCodeId == -1) {
            mLayoutNovoCarrinho.setVisibility(View.VISIBLE);
            mLayoutEditarCarrinho.setVisibility(View.GONE);

            Button buttonAdicionarItem = (Button) mFragmentView.findViewById(R.id.button_adicionar);
            buttonAdicionarItem.setText("ADICIONAR AO PEDIDO");

            buttonAdicionarItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean finish = false;
                    if (mSpinnerPedidoQuantidade.getSelectedItemPosition() > 0) {
                        long codeProdId = finalOrders.addNewProduct(order,
                                Long.parseLong(product.getProductID()),
                                Long.parseLong(product.getProductCodeId()),
                                mSpinnerPedidoQuantidade.getSelectedItemPosition());

                        if (codeProdId == -1) {
                            Toast.makeText(getActivity(), "Selecione quantidade a pedir.", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (codeProdId == -2) {
                            Toast.makeText(getActivity(), "Produto já existe no pedido.", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (codeProdId == -3) {
                            Toast.makeText(getActivity(), "Erro: Saia da venda e tente novamente.", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            finalOrders.save();
                            finish = true;
                        }
                    } else {
                        Toast.makeText(getActivity(), "Selecione quantidade a pedir.", Toast.LENGTH_SHORT).show();
                    }
                    if (finish) {
                        getActivity().setResult(Activity.RESULT_OK, new Intent());
                        getActivity().finish();
                    }
                }
            });

        } else {
            // Existing line: delete checks verifyCanRemCodeProduct before removing the line, and
            // update writes each enabled spinner, saving after each, then closes.
            mLayoutEditarCarrinho.setVisibility(View.VISIBLE);
            mLayoutNovoCarrinho.setVisibility(View.GONE);

            Button buttonExcluirItem = (Button) mFragmentView.findViewById(R.id.button_excluir);
            buttonExcluirItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalOrders.verifyCanRemCodeProduct(
                            finalOrders.getProductByIdCodeProduct(order,
                                    Long.parseLong(product.getProductCodeId())))) {
                        finalOrders.remAmountIntended(order, Long.parseLong(product.getProductCodeId()));
                        finalOrders.save();
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), "Não é possível exluir este produto.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            Button buttonAtualizarItem = (Button) mFragmentView.findViewById(R.id.button_atualizar);
            buttonAtualizarItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSpinnerPedidoQuantidade.isEnabled()) {
                        finalOrders.setAmountIntended(order, Long.parseLong(product.getProductID()), mSpinnerPedidoQuantidade.getSelectedItemPosition());
                        finalOrders.save();
                    }
                    if (mSpinnerRecebidoQuantidade.isEnabled()) {
                        finalOrders.receiveProduct(order.getOrderProduct(mOrderProductCodeId), new Date(), mSpinnerRecebidoQuantidade.getSelectedItemPosition());
                        finalOrders.save();
                    }
                    getActivity().finish();
                }
            });

        }

    }

    /**
     * Confirmation for removing all stock; the message changes when some units are sold. Yes
     * removes the whole amount and closes with RESULT_OK even if the save threw.
     */
    private AlertDialog removeProductInventoryDialog() {
        AlertDialog estoqueRemocaoDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.estoque_remocao_confirmacao_titulo)
                .setMessage(inventory.getSold() > 0 ? R.string.estoque_remocao_confirmacao_descricao_sold : R.string.estoque_remocao_confirmacao_descricao)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            inventory.remAmount(inventory.getAmount());
                            inventory.save();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getActivity().setResult(Activity.RESULT_OK, new Intent());
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        return estoqueRemocaoDialog;
    }

    /**
     * Confirmation for removing more units than were sold; here the result and finish happen only
     * when removal and save succeed, because they are inside the try.
     */
    private AlertDialog updateProductInventoryDialog() {
        AlertDialog estoqueRemocaoDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.estoque_remocao_confirmacao_titulo)
                .setMessage(R.string.estoque_remocao_confirmacao_descricao_update)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            inventory.remAmount(mSpinnerRemoverDoEstoque.getSelectedItemPosition());
                            inventory.save();
                            getActivity().setResult(Activity.RESULT_OK, new Intent());
                            getActivity().finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        return estoqueRemocaoDialog;
    }

    /**
     * Opens a date picker that starts at the last chosen date and allows one year back to one year
     * ahead; e.g. a current day d, month m, year Y gives the range d/m/Y-1 to d/m/Y+1.
     */
    public void showSelecaoDeData() {
        // The first opening starts from today's date read back from its formatted text, which
        // drops the time of day.
        if (mCalSeceleted == null) {
            mCalSeceleted = Calendar.getInstance();
            mCalSeceleted.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
        }

        Dialog.Builder builder = new DatePickerDialog.Builder(
                mCalSeceleted.get(Calendar.DAY_OF_MONTH),
                mCalSeceleted.get(Calendar.MONTH),
                mCalSeceleted.get(Calendar.YEAR) - 1,
                mCalSeceleted.get(Calendar.DAY_OF_MONTH),
                mCalSeceleted.get(Calendar.MONTH),
                mCalSeceleted.get(Calendar.YEAR) + 1,
                mCalSeceleted.get(Calendar.DAY_OF_MONTH),
                mCalSeceleted.get(Calendar.MONTH),
                mCalSeceleted.get(Calendar.YEAR)) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // On confirm, the chosen day is kept for the next opening, shown in the field and
                // stored as mSelectedDate.
                final DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                mCalSeceleted = Calendar.getInstance();
                mCalSeceleted.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());
                mEditTextSelecionarDataEstoque.setText(dialog.getFormattedDate(mSimpleDateFormat));
                mSelectedDate = new Date(dialog.getDate());
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };

        builder.positiveAction(getActivity().getResources().getString(R.string.calendar_positive_button))
                .negativeAction(getActivity().getResources().getString(R.string.calendar_negative_button_cancel));

        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Shows or hides the delivery rows and flips the arrow to match.
     */
    public void setControleDaEntregaVisibleHeader(boolean visible) {
        if (visible) {
            mLayoutControleDaEntregaContainer.setVisibility(View.VISIBLE);
            mDropDownControleDaEntrega.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_arrow_down_drop_circle_outline_black_24dp));
        } else {
            mLayoutControleDaEntregaContainer.setVisibility(View.GONE);
            mDropDownControleDaEntrega.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_arrow_up_drop_circle_outline_black_24dp));
        }
    }

    /**
     * Builds the delivery section for the sale line: one row per delivery with date, quantity,
     * status and a delivered check box; for a line not yet in the sale, the section is only made
     * visible.
     */
    public void setupPrevisaoDeEntrega() {

        // The header views and listener are bound only once, since this method runs again after
        // every quantity or delivery change.
        if (mHeaderControleDaEntregaLayout == null) {
            mHeaderControleDaEntregaLayout = (RelativeLayout) mFragmentView.findViewById(R.id.header_controle_da_entrega);
            mDropDownControleDaEntrega = (ImageView) mFragmentView.findViewById(R.id.drop_down_controle_da_entrega);
            mHeaderControleDaEntregaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLayoutControleDaEntregaContainer.getVisibility() == View.VISIBLE) {
                        setControleDaEntregaVisibleHeader(false);
                    } else {
                        setControleDaEntregaVisibleHeader(true);
                    }
                }
            });
            mLayoutControleDaEntregaContainer = (LinearLayout) mFragmentView.findViewById(R.id.layout_adicionar_controle_de_entrega_container);
        }

        if ((sellProductPriceId) != -1) {

            VendaDelivery deliveries = new VendaDelivery();
            deliveries.getDeliveriesFromIdSellProductPrice(sellProductPriceId);


            mLayoutControleDeEntrega.setVisibility(View.VISIBLE);
            // Old rows are cleared first so reruns do not duplicate them.
            mLayoutControleDaEntregaContainer.removeAllViews();

            AppCore.dal();
            DAL.SetDBInfo("PopUpAdicionaEstoque", "ProductFragment");

            for (int i = 0; i < deliveries.mListDeliveries.size(); i++) {
                final VendaDelivery.Delivery delivery = deliveries.mListDeliveries.get(i);

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View layout_controle_de_entrega_item = inflater.inflate(R.layout.list_entrega_resumo_row, null);

                TextView textViewDataDeEntrega = (TextView) layout_controle_de_entrega_item.findViewById(R.id.text_view_data);
                TextView textViewQuantidade = (TextView) layout_controle_de_entrega_item.findViewById(R.id.text_view_quantidade_valor);
                TextView textViewReservado = (TextView) layout_controle_de_entrega_item.findViewById(R.id.text_view_reservado);
                LinearLayout layoutReservado = (LinearLayout) layout_controle_de_entrega_item.findViewById(R.id.layout_reserva_msg);
                LinearLayout layoutValor = (LinearLayout) layout_controle_de_entrega_item.findViewById(R.id.layout_valor);
                LinearLayout layoutAReceber = (LinearLayout) layout_controle_de_entrega_item.findViewById(R.id.layout_a_receber);

                LinearLayout layoutCheckBox = (LinearLayout) layout_controle_de_entrega_item.findViewById(R.id.layout_check_box_entregue);
                final CheckBox checkBoxEntregue = (CheckBox) layout_controle_de_entrega_item.findViewById(R.id.check_box_entregue);
                // Tapping the check box area asks to switch to the opposite of its current state;
                // the box itself changes only after the dialog is confirmed.
                layoutCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createCheckBoxDialog(!checkBoxEntregue.isChecked(), checkBoxEntregue, delivery);
                    }
                });

                RippleView buttonControleDeEntregaItem = (RippleView) layout_controle_de_entrega_item.findViewById(R.id.ripple);

                // In these rows the value and receivable parts are hidden and only the reservation
                // status is shown.
                layoutValor.setVisibility(View.GONE);
                layoutAReceber.setVisibility(View.GONE);
                layoutReservado.setVisibility(View.VISIBLE);

                // A delivery without a date shows the placeholder "__/__/___".
                if (delivery.data == null) {
                    textViewDataDeEntrega.setText("__/__/___");
                } else {
                    textViewDataDeEntrega.setText(UtilsDates.convertDateToStringDDMMYYYY(delivery.data));
                }
                textViewQuantidade.setText(String.valueOf(delivery.quantidade));

                // Delivered takes priority over reserved, and reserved over not reserved; the
                // check box is checked only for a delivered row.
                if (delivery.getJaEntreguei()) {
                    textViewReservado.setTextColor(getResources().getColor(R.color.txt_ja_entreguei));
                    textViewReservado.setText("Já entregue!");
                    checkBoxEntregue.setChecked(true);
                } else if (delivery.reservado) {
                    textViewReservado.setTextColor(getResources().getColor(R.color.txt_retirar_estoque));
                    textViewReservado.setText("Reservado do\nestoque");
                    checkBoxEntregue.setChecked(false);
                } else {
                    textViewReservado.setTextColor(getResources().getColor(R.color.txt_entrega_futura));
                    textViewReservado.setText("Não reservado");
                    checkBoxEntregue.setChecked(false);
                }


                buttonControleDeEntregaItem.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView rippleView) {
                        // Unsaved edits to price, discount and notes are written as an update
                        // before the delivery screen opens, so that screen reads current data.
                        salvaControleDaVenda(true, false);

                        Intent intentDefinicaoEntregaInicial = new Intent(getActivity(), DefinirEntregaActivity.class);
                        // The delivery screen gets the sale id, this sale line id and the list
                        // type, plus the delivery-mode flag when it is set.
                        intentDefinicaoEntregaInicial.putExtra("intentDefinicaoEntregaInicial", venda.summary().id_sell);
                        intentDefinicaoEntregaInicial.putExtra("intentDefinicaoEntregaSPPId", sellProductPriceId);
                        intentDefinicaoEntregaInicial.putExtra("intentDefinicaoTipoLista", "deliveryFromIdSPPIndividual");

                        if (mModeEntregaCatalogo) {
                            intentDefinicaoEntregaInicial.putExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega), true);
                        }
                        startActivity(intentDefinicaoEntregaInicial);
                    }
                });

                mLayoutControleDaEntregaContainer.addView(layout_controle_de_entrega_item);
            }
        } else {
            mLayoutControleDeEntrega.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks to mark or unmark a delivery; the row and its check box are kept in fields for
     * executaJaEntreguei.
     */
    private void createCheckBoxDialog(final boolean entregue, CheckBox checkBoxEntregue, VendaDelivery.Delivery delivery) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        boolean showDialog;
        String title;
        String message;
        boolean entregaImpossivel = false;

        mDelivery = delivery;
        mCheckBoxEntregue = checkBoxEntregue;

        // Only title and message depend on the direction; both branches set showDialog, so the
        // dialog is always shown.
        if (entregue) {
            title = getActivity().getResources().getString(R.string.check_box_marcar_entregue_title);
            message = getActivity().getResources().getString(R.string.check_box_marcar_entregue_description);
            showDialog = true;
        } else {
            title = getActivity().getResources().getString(R.string.check_box_desmarcar_entregue_title);
            message = getActivity().getResources().getString(R.string.check_box_desmarcar_entregue_description);
            showDialog = true;
        }

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(title);
        if (!entregue || !entregaImpossivel) {
            builder.setMessage(message)
                    .setNegativeButton(getActivity().getResources().getString(R.string.check_box_entrega_negative_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getActivity().getResources().getString(R.string.check_box_entrega_positive_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            // Confirmation applies the change; cancel and back only dismiss, so
                            // the check box stays as it was.
                            executaJaEntreguei(entregue);
                        }
                    });
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        // 3. Get the AlertDialog from create()
        if (showDialog) {
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Marks or unmarks the held delivery through mudarEntrega, passing this fragment only when
     * marking, syncs the check box, then reloads the sale, the stock numbers and the delivery
     * rows, since the reservations may have changed.
     */
    public void executaJaEntreguei(boolean jaEntreguei) {

        if (jaEntreguei) {
            mDelivery.mudarEntrega(this, true, "true", null, null);
            mCheckBoxEntregue.setChecked(true);
        } else {
            mDelivery.mudarEntrega(null, true, "false", null, null);
            mCheckBoxEntregue.setChecked(false);
        }

        venda = new Venda(mVendaId);
        setupEstoqueIndicator();
        setupPrevisaoDeEntrega();
    }


    /**
     * Rebuilds the quantity spinner with labels min to max while its listener is muted, so the
     * rebuild does not reset discounts or deliveries.
     */
    public void setSellSpinnerAmount(int min, int max) {
        // When the spinner is live, its current quantity is read into sellAmount first, so the
        // rebuilt list keeps the same quantity.
        if (mSpinnerQuantidadeListennerFree) {
            getAmount();
        }
        mSpinnerQuantidadeListennerFree = false;

        mSpinnerQuantidade = (Spinner) mFragmentView.findViewById(R.id.spinner_quantidade);
        List<String> quantidadeList = new ArrayList<String>();

        for (int i = min; i <= max; i++) {
            quantidadeList.add("" + String.valueOf(i));
        }

        ArrayAdapter<String> spinnerQuantidadeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, quantidadeList);

        spinnerQuantidadeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinnerQuantidade.removeAllViews();
        mSpinnerQuantidade.setAdapter(spinnerQuantidadeAdapter);

        // Position is quantity minus min; e.g. quantity 3 with min 1 selects position 2 ("3"), and
        // quantity 0 with min 1 falls back to position 0 ("1").
        mSpinnerQuantidade.setSelection((sellAmount - min) >= 0 ? sellAmount - min : 0);

        mSpinnerQuantidadeListennerFree = true;
    }

    /**
     * Sale mode: quantity, discount type and value, notes and unit price. For an existing sale
     * line the fields are filled from the sale; it runs again on resume and on each cycle change,
     * so it removes old watchers before adding new ones.
     */
    public void setupOpcoesParaVenda() {

        mLayoutOpcoesParaVenda.setVisibility(View.VISIBLE);

        mEditTextObservacoes = (EditText) mFragmentView.findViewById(R.id.edit_text_observacao);

        mSpinnerDesconto = (Spinner) mFragmentView.findViewById(R.id.spinner_descontos);

        mEditTextDescontoEmReais = (CustomEditText) mFragmentView.findViewById(R.id.edit_text_desconto_em_reais);
        mEditTextDescontoEmPorcentagem = (CustomEditText) mFragmentView.findViewById(R.id.edit_text_desconto_em_porcentagem);

        mTextViewUnidade = (TextView) mFragmentView.findViewById(R.id.text_view_vltotal);
        mTextViewTotalComDescontoValor = (TextView) mFragmentView.findViewById(R.id.text_view_total_com_desconto_valor);
        mTextViewTotalComDescontoText = (TextView) mFragmentView.findViewById(R.id.text_view_total_com_desconto);
        mTextViewTotalComDescontoHeader = (TextView) mFragmentView.findViewById(R.id.text_view_header_total_com_desconto);

        // A rerun (resume or cycle change) takes the previous listeners off before replacing them.
        mEditTextDescontoEmReais.removeTextChangedListener(editTextDescontoEmReaisTextChangedListener);
        mEditTextDescontoEmPorcentagem.removeTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);
        editTextDescontoEmReaisTextChangedListener = new UtilDecimalFormater(mEditTextDescontoEmReais);
        editTextDescontoEmPorcentagemTextChangedListener = new UtilPercentFormater(mEditTextDescontoEmPorcentagem);



        // A line not yet in the sale starts from 0 so nothing is chosen; the first real choice
        // makes updateDelivery switch to 1 to 200.
        if (sellProductPriceId == -1) {
            setSellSpinnerAmount(0, 200);
        }

        // Position 0 is the R$ discount and position 1 the percent discount; only the matching
        // field is visible, and INVISIBLE keeps its space in the layout.
        List<String> tiposDeDesconto = new ArrayList<String>();
        tiposDeDesconto.add("Desconto R$");
        tiposDeDesconto.add("Desconto %");

        ArrayAdapter<String> spinnerQuantidadeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, tiposDeDesconto);
        spinnerQuantidadeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerDesconto.removeAllViews();
        mSpinnerDesconto.setAdapter(spinnerQuantidadeAdapter);
        mSpinnerDesconto.setSelection(0);

        mEditTextDescontoEmReais.setVisibility(View.VISIBLE);
        mEditTextDescontoEmPorcentagem.setVisibility(View.INVISIBLE);

        mSpinnerDesconto.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                if (mSpinnerDesconto.getSelectedItemPosition() == 0) {
                    mEditTextDescontoEmReais.setVisibility(View.VISIBLE);
                    mEditTextDescontoEmPorcentagem.setVisibility(View.INVISIBLE);
                } else {
                    mEditTextDescontoEmPorcentagem.setVisibility(View.VISIBLE);
                    mEditTextDescontoEmReais.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Existing sale line: quantity starts at 1, and the stored amount, notes, discounts and
        // unit price are loaded into the fields.
        if (sellProductPriceId > -1) {
            setSellSpinnerAmount(1, 200);
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            Venda.sell_product sellProduct = venda.getSellProduct(sellProductPriceId);
            // Listener muted so loading the stored quantity does not reset the discounts or
            // rewrite the deliveries.
            mSpinnerQuantidadeListennerFree = false;
            // In the 1 to 200 list quantity N is at position N-1; e.g. amount 4 selects position
            // 3.
            mSpinnerQuantidade.setSelection(sellProductPriceId == -1 ? sellProduct.amount : sellProduct.amount - 1);
            mSpinnerQuantidadeListennerFree = true;

            updateProdutosEntreguesSpinner();

            if (mEditTextObservacoes != null) {
                mEditTextObservacoes.setText(sellProduct.comments);
            }

            if (mEditTextDescontoEmReais != null) {
                // The watcher is off while the stored value is written, so the formatter does not
                // reformat it and fire DiscountFields; stored discounts are longs converted with
                // getDoubleFromLong.
                mEditTextDescontoEmReais.removeTextChangedListener(editTextDescontoEmReaisTextChangedListener);
                mEditTextDescontoEmReais.setText(formatter.format(UtilCore.getDoubleFromLong(sellProduct.discount)));
                mEditTextDescontoEmReais.addTextChangedListener(editTextDescontoEmReaisTextChangedListener);
            } else {
                mEditTextDescontoEmReais.setText(formatter.format(UtilCore.getDoubleFromLong(sellProduct.discount)));
            }

            if (mEditTextDescontoEmPorcentagem != null) {
                mEditTextDescontoEmPorcentagem.removeTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);
                // The percent is shown with one decimal, then the formatter goes back to two
                // decimals for the unit price below.
                formatter.setMinimumFractionDigits(1);
                formatter.setMaximumFractionDigits(1);
                mEditTextDescontoEmPorcentagem.setText(formatter.format(UtilCore.getDoubleFromLong(sellProduct.percent)));
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);
                mEditTextDescontoEmPorcentagem.addTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);
            } else {
                formatter.setMinimumFractionDigits(1);
                formatter.setMaximumFractionDigits(1);
                mEditTextDescontoEmPorcentagem.setText(formatter.format(UtilCore.getDoubleFromLong(sellProduct.percent)));
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);
            }

            // The price is loaded with the flag off, so the discounts just loaded are not zeroed.
            listennerVendaValorProduto = false;
            mEditTextPrecoUnitario.setText(formatter.format(UtilCore.getDoubleFromLong(sellProduct.unit_value)));
            listennerVendaValorProduto = true;

            // An existing line shows update and delete instead of add.
            setComboBotoesAtualizarExcluirVenda();

        }

        // Any price the user types resets both discounts to zero through DiscountFields, as long
        // as the flag is on.
        editTextPrecoUnitarioTextChangedListener.setMaskInterface(new OnMaskInterface() {
            @Override
            public void onMaskListener(String result) {
                if (listennerVendaValorProduto) {
                    double ValorVenda = UtilCore.getDoubleFromString(result);
                    DiscountFields("valorVenda", ValorVenda);
                }
            }
        });
        // Taken off first, so a rerun on a cycle change does not attach it twice.
        mEditTextPrecoUnitario.removeTextChangedListener(editTextPrecoUnitarioTextChangedListener);
        mEditTextPrecoUnitario.addTextChangedListener(editTextPrecoUnitarioTextChangedListener);

        // A quantity picked by the user resets the discounts and rewrites the sale line and its
        // deliveries; changes made by code are muted by the flag.
        mSpinnerQuantidade.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                if (mSpinnerQuantidadeListennerFree) {
                    DiscountFields("Quantidade", 0);
                    updateDelivery();
                }
            }
        });

        // A typed R$ discount updates the percent field and the total.
        editTextDescontoEmReaisTextChangedListener.setMaskInterface(new OnMaskInterface() {
            @Override
            public void onMaskListener(String result) {

                double descontoEmReais = UtilCore.getDoubleFromString(result);
                DiscountFields("emReal", descontoEmReais);

            }

        });
        // The loaded line above may have attached it already.
        mEditTextDescontoEmReais.removeTextChangedListener(editTextDescontoEmReaisTextChangedListener);
        mEditTextDescontoEmReais.addTextChangedListener(editTextDescontoEmReaisTextChangedListener);


        // A typed percent discount updates the R$ field and the total.
        editTextDescontoEmPorcentagemTextChangedListener.setMaskInterface(new OnMaskInterface() {
            @Override
            public void onMaskListener(String result) {

                double descontoEmPorcentagem = UtilCore.getDoubleFromString(result);
                DiscountFields("emPercentual", descontoEmPorcentagem);


            }
        });
        mEditTextDescontoEmPorcentagem.removeTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);
        mEditTextDescontoEmPorcentagem.addTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);
    }

    /**
     * Switches the bottom bar to update and delete for a line already in the sale.
     */
    private void setComboBotoesAtualizarExcluirVenda() {
        mLayoutEditarCarrinho.setVisibility(View.VISIBLE);
        mLayoutNovoCarrinho.setVisibility(View.GONE);

        Button buttonExcluirItem = (Button) mFragmentView.findViewById(R.id.button_excluir);
        buttonExcluirItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = remProductDialog();
                dialog.show();
            }
        });

        Button buttonAtualizarItem = (Button) mFragmentView.findViewById(R.id.button_atualizar);
        buttonAtualizarItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update saves as a change to the existing line and closes with RESULT_OK when the
                // values pass the checks.
                salvaControleDaVenda(true, true);
            }
        });
    }


    /**
     * Confirmation for taking the line out of the sale; yes removes it, saves and closes without
     * setting a result.
     */
    private AlertDialog remProductDialog() {
        AlertDialog remProdutoDaVenda = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.venda_remover_produto_title)
                .setMessage(R.string.venda_remover_produto_description)
                .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        venda.remProduct(sellProductPriceId);
                        venda.save();
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        return remProdutoDaVenda;
    }

    //atualiza itens de entrega, entrega atual, caso necessário..
    private void updateDelivery() {
        // First quantity for a new line: the spinner is rebuilt as 1 to 200 keeping the choice,
        // the line is added (which assigns sellProductPriceId) and the buttons switch to
        // update/delete. E.g. picking 2 in 0 to 200 reads 2, rebuilds at position 1 and adds the
        // line with amount 2.
        if (sellProductPriceId == -1) {
            setSellSpinnerAmount(1, 200);
            salvaControleDaVenda(false, false);
            setComboBotoesAtualizarExcluirVenda();
        }

        // The amount is then written to the line and the other fields saved as an update; the
        // sale, the delivery rows and the stock numbers are reloaded because reservations depend
        // on the amount.
        venda.changeSellAmout(venda.getSellProduct(sellProductPriceId), getAmount());
        salvaControleDaVenda(true, false);
        venda = new Venda(mVendaId);

        setupPrevisaoDeEntrega();
        setupEstoqueIndicator();
    }

    /**
     * Saves the line from the fields and returns true on success. The price and R$ discount pass
     * through the same getLongFromString, so they share one unit; the amount times the price minus
     * the discount must be above zero.
     */
    private boolean salvaControleDaVenda(boolean isUpdate, boolean isTrueSave) {
        int amount = getAmount();

        long sellValue = UtilCore.getLongFromString(mEditTextPrecoUnitario.getText().toString());

        long discount = UtilCore.getLongFromString(mEditTextDescontoEmReais.getText().toString());
        // The amount is widened to long before multiplying; e.g. if the parsed price is 1000 and
        // the discount 500, amount 3 gives 3 × 1000 − 500 = 2500, which passes.
        long totalWithDiscount = (((long) (amount) * sellValue) - (discount));
        boolean hasError = false;

        if (!(sellValue <= 0 || amount <= 0 || totalWithDiscount <= 0)) {
            // The product price id comes from the product id, code id and cycle; a negative id
            // returns false without any message.
            long productPriceId =
                    venda.toProductPrice(Long.parseLong(product.getProductID()), product.getProductCodeId(), Short.parseShort(product.getCycle()));

            if (productPriceId < 0) {
                return false;
            }

            if (isUpdate) {
                // An update keeps the line id and writes the price and discount; an add stores the
                // new line id for later updates.
                venda.changeProduct(sellProductPriceId, sellValue, -1, discount);
            } else {
                // Add the product to the sale and keep the new sell product price ID.
                sellProductPriceId = venda.addProduct(productPriceId, sellValue, discount, amount);

                if (sellProductPriceId < 0) {
                    return false;
                }
            }

            // Write the sell observations to the product.
            venda.changeComments(sellProductPriceId, mEditTextObservacoes.getText().toString());
            venda.save();

            // Only the update button saves with finish; the quantity and delivery flows save and
            // stay on the screen.
            if (isTrueSave) {
                isTrueSaveOfAddProduct = true;
                getActivity().setResult(Activity.RESULT_OK, new Intent());
                getActivity().finish();
            }
        } else {
            // Each failing check gives its own message; the total message appears only when price
            // and amount are both valid.
            if (sellValue <= 0) {
                mEditTextPrecoUnitario.setError("Preço unitário deve ser maior que zero");
            }
            if (amount <= 0) {
                Toast.makeText(getActivity(), "Quantidade deve ser maior que zero", Toast.LENGTH_SHORT).show();
            }
            if (!(sellValue <= 0 || amount <= 0) && (totalWithDiscount <= 0)) {
                mEditTextDescontoEmReais.setError("Valor total deve ser maior que zero");
            }
            hasError = true;
        }

        return !hasError;
    }

    /**
     * Keeps the R$ and % discounts consistent for the given edit, writes both fields and refreshes
     * the total. A price or quantity change, and any other type, leaves both discounts at zero.
     */
    private void DiscountFields(String type, double Value) {
        double ValorVenda;
        double ValorTotal;
        double descontoEmReais = 0;
        double descontoPercentual = 0;
        String formatted;

        int amount = getAmount();

        switch (type) {
            case "emReal":
                ValorVenda = UtilCore.getDoubleFromString(mEditTextPrecoUnitario.getText().toString());
                ValorTotal = ValorVenda * amount;

                // The R$ discount is capped at the total; e.g. price 20, amount 3 gives 60, so 15
                // becomes 25% and 80 is capped to 60, which is 100%. With a total of 0 the percent
                // is 0.
                descontoEmReais = Value > ValorTotal ? ValorTotal : Value;

                if (ValorTotal > 0) {
                    descontoPercentual = (descontoEmReais * 100) / ValorTotal;
                } else {
                    descontoPercentual = 0;
                }

                break;
            case "emPercentual":
                // The percent is capped at 100; e.g. 10% of a total of 60 gives a 6 R$ discount.
                descontoPercentual = Value > 100 ? 100 : Value;
                ValorVenda = UtilCore.getDoubleFromString(mEditTextPrecoUnitario.getText().toString());
                ValorTotal = ValorVenda * amount;
                descontoEmReais = (ValorTotal * descontoPercentual) / 100;
                break;
            case "valorVenda":
                descontoEmReais = 0;
                descontoPercentual = 0;
                break;
            case "Quantidade":
                descontoEmReais = 0;
                descontoPercentual = 0;
                break;
        }

        // Numbers are formatted in the default locale, two decimals for R$ and one for percent.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        formatted = numberFormat.format(descontoEmReais);
        // Each watcher is off while its field is set, so setText does not fire DiscountFields
        // again.
        mEditTextDescontoEmReais.removeTextChangedListener(editTextDescontoEmReaisTextChangedListener);
        mEditTextDescontoEmReais.setText(formatted);
        mEditTextDescontoEmReais.addTextChangedListener(editTextDescontoEmReaisTextChangedListener);

        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
        formatted = numberFormat.format(descontoPercentual);
        mEditTextDescontoEmPorcentagem.removeTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);
        mEditTextDescontoEmPorcentagem.setText(formatted);
        mEditTextDescontoEmPorcentagem.addTextChangedListener(editTextDescontoEmPorcentagemTextChangedListener);

        updateTotalValueWithDiscountInView();
    }

    /**
     * Shows the total after the R$ discount; exactly zero hides the value and shows the header
     * text instead, any other value is shown as "R$ " plus two decimals, e.g. 60 − 15 gives "R$
     * 45" with two decimals.
     */
    private void updateTotalValueWithDiscountInView() {

        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        double descontoEmReais = UtilCore.getDoubleFromString(mEditTextDescontoEmReais.getText().toString());
        double sellValue = UtilCore.getDoubleFromString(mEditTextPrecoUnitario.getText().toString());
        int amount = getAmount();
        double total = sellValue * amount;
        double totalWithDiscount = total - descontoEmReais;

        // Format total with any discount.
        if (totalWithDiscount == 0) {
            mTextViewTotalComDescontoText.setVisibility(View.INVISIBLE);
            mTextViewTotalComDescontoValor.setVisibility(View.INVISIBLE);
            mTextViewTotalComDescontoHeader.setVisibility(View.VISIBLE);
        } else {
            mTextViewTotalComDescontoText.setVisibility(View.VISIBLE);
            mTextViewTotalComDescontoValor.setVisibility(View.VISIBLE);
            mTextViewTotalComDescontoHeader.setVisibility(View.INVISIBLE);
            mTextViewTotalComDescontoValor.setText("R$ " + numberFormat.format(totalWithDiscount));
        }

    }

    /**
     * Reads the quantity from the selected label, which is always a decimal integer, and caches it
     * in sellAmount for spinner rebuilds.
     */
    private int getAmount() {
        sellAmount = Integer.parseInt(mSpinnerQuantidade.getSelectedItem().toString());
        return sellAmount;
    }

    /**
     * Builds a 0 to amount list and adapter for delivered units; e.g. amount 3 gives 0, 1, 2, 3.
     */
    private void updateProdutosEntreguesSpinner() {
        int amount = getAmount();
        List<String> produtosEntregues = new ArrayList<>();

        for (int i = 0; i <= amount; i++) {
            produtosEntregues.add("" + String.valueOf(i));
        }

        ArrayAdapter<String> produtosEntreguesAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.custom_spinner_item, produtosEntregues);
        produtosEntreguesAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Applies a chosen cycle to the expanded header: the old price only when above zero, the
     * strike-through, the price and the page text; in sale mode it reruns the sale setup.
     */
    public void loadDetails(Cycles.CyclesModel cycleModel) {

        if (UtilCore.getDoubleFromString(cycleModel.purchase) > 0) {
            mOldPriceTextViewExpanded.setText("R$" + cycleModel.purchase);
        }
        mOldPriceTextViewExpanded.setPaintFlags(mOldPriceTextViewExpanded.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        mPriceTextViewExpanded.setText("R$" + cycleModel.selling);
        mPageTextViewExpanded.setText("Pág. " + cycleModel.page_number + " - " + cycleModel.magazine);

        if (mModeVendasCatalogo) {
            setupOpcoesParaVenda();
        }

    }

    /*region ToolBar*/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Without a view the screen cannot be filled, so the activity is closed instead.
        if (mFragmentView == null) {
            getActivity().finish();
            return;
        }

        inflater.inflate(R.menu.menu_product, menu);

        shareMenuItem = menu.findItem(R.id.menu_item_share);
        facebookShareMenuItem = menu.findItem(R.id.menu_item_share_facebook);
        whatsAppShareMenuItem = menu.findItem(R.id.menu_item_share_whatsapp);
        mAjudaMenuItem = menu.findItem(R.id.ajuda);
        mVoltaMenuItem = menu.findItem(R.id.voltar_menu);

        // The product fields are filled here, after setupViewProdutct has bound the views during
        // resume.
        populateView(product);

    }

    /**
     * Compares the item with the stored menu items and runs share, Facebook share, share to the
     * app package set on the intent, help or back; every case falls through to the superclass
     * call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Gets the category of the product to be shared
        String contentDescription = product.getCategory() + " - compartilhado via Loja Exemplo -";

        if (item == shareMenuItem) {
            setupShareIntent(contentDescription);
        } else if (item == facebookShareMenuItem) {
            // When the product has an image, its URL is passed as the content URL of the link.
            Uri imageUrl = Uri.parse(product.getImage());
            ShareLinkContent content;
            if (imageUrl != null && !product.getImage().isEmpty()) {
                content = new ShareLinkContent.Builder()
                        .setContentTitle(product.getName())
                        .setContentDescription(contentDescription)
                        .setContentUrl(Uri.parse("https://social.example/LojaExemplo"))
                        .setContentUrl(imageUrl)
                        .build();
            } else {
                content = new ShareLinkContent.Builder()
                        .setContentTitle(product.getName())
                        .setContentDescription(contentDescription)
                        .setContentUrl(Uri.parse("https://social.example/LojaExemplo"))
                        .build();
            }
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.show(content);
        } else if (item == whatsAppShareMenuItem) {
            // E.g. a product with an old price gives category, name and "DE: R$old | POR:
            // R$price", then a closing share line.
            String text = product.getCategory() + "\n" + product.getName();
            if (UtilCore.getDoubleFromString(product.getOldPrice()) > 0) {
                text += "\nDE: R$" + product.getOldPrice() + " | POR: R$" + product.getPrice();
            } else {
                text += "\nR$" + product.getPrice();
            }
            text += "\n\ncompartilhado via Loja Exemplo\nsocial.example/LojaExemplo";
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The image stream comes from the expanded photo and may be null when that view holds
            // no bitmap.
            sendIntent.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(mPhotoImageViewExpanded));
            sendIntent.setType("image/*");
            // The intent is pinned to one app package; when it is not installed, the exception is
            // caught and a toast says so.
            sendIntent.setPackage("com.whatsapp");
            try {
                startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "WhatsApp não está instalado", Toast.LENGTH_SHORT).show();
            }
        } else if (item == mAjudaMenuItem) {
            // The help screen receives the screen name as metadata.
            HashMap<String, String> customMetadata = new HashMap<>();
            customMetadata.put("tela", "ProductFragment");
            Helpshift.showFAQs(getActivity(), customMetadata);
            if (mModeVendasCatalogo) {
                customMetadata.put("modo", "produto vendas");
            } else if (mModeEstoqueCatalogo) {
                customMetadata.put("modo", "produto estoque");
            } else if (mModePedidoCatalogo) {
                customMetadata.put("modo", "produto catalogo");
            }
        } else if (item == mVoltaMenuItem) {
            // Back opens the main menu and closes this screen, hiding the keyboard first.
            Intent menuIntent = new Intent(getActivity(), MenuActivity.class);
            startActivity(menuIntent);
            UtilViews.hideSoftKeyboard(getActivity());
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /*endregion*/

    /*region Share Intent*/
    public void setupShareIntent(String contentDescription) {
        // Hands the share action provider of the share item an intent with the text and the
        // current photo as the stream, so the share item's target list uses them.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, contentDescription);
        shareIntent.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(mPhotoImageViewExpanded));
        shareIntent.setType("image/*");
        mShareActionProvider.setShareIntent(shareIntent);
    }

    /**
     * Writes the image view's bitmap to a new PNG in the public Downloads folder and returns its
     * file URI; it returns null for a drawable that is not a BitmapDrawable or when writing fails.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        // Extract Bitmap from ImageView drawable
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        if (drawable instanceof BitmapDrawable) {
            bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } else {
            return null;
        }
        // Store image to the public Downloads directory
        Uri bmpUri = null;
        try {
            File file = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "share_image_" + System.currentTimeMillis() + ".png");
            // Creates the Downloads folder when it does not exist yet.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }
    /*endregion*/

}
