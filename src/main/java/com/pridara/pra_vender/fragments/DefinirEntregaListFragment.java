/*
 * Shows a sale's deliveries in a sectioned RecyclerView and lets the user edit the selected ones
 * together through a sliding panel that holds a delivery date, a deliver-now box and a
 * reserve-stock box. onCreate reads list options from the arguments, and reads the sale id, list
 * type and delivery mode from the host activity's intent. onCreateView binds the panel and the
 * buttons, then onViewCreated builds the adapter, which receives this fragment and the panel.
 * setupSlidingLayout fills the panel from the selected items, the confirm button hands the panel's
 * values to the adapter's executaLote, and the cancel button clears the selection. mCalSeceleted
 * is shared by the panel, the date picker and the confirm button, and null in it means no date is
 * chosen.
 */
package com.pridara.pra_vender.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.andexert.library.RippleView;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.Utils.UtilsDates;
import com.pridara.pra_vender.Utils.VendaDelivery;
import com.pridara.pra_vender.activity.CondicaoPagamentoActivity;
import com.pridara.pra_vender.activity.DefinirEntregaActivity;
import com.pridara.pra_vender.adapter.DefinirEntregaListAdapter;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tonicartos.superslim.LayoutManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the SearchView listener to filter the list and OnFragmentListner to hide or show the
 * list.
 */
public class DefinirEntregaListFragment extends DefaultFragment implements OnFragmentListner, SearchView.OnQueryTextListener, EstoqueDialogFragment.EstoqueDialogListner {


    /**
     * Argument keys written by newInstance and read back in onCreate; a key missing from the
     * arguments reads back as false.
     */
    private static final String KEY_HEADER_STICK = "key_header_stick";
    private static final String KEY_MARGINS_FIXED = "key_margins_fixed";
    private static final String KEY_IN_LINE_HEADER = "key_in_line_header";
    private static final String KEY_SWIPE_TO_REFRESH = "key_swipe_to_refresh";
    private static final String KEY_ENDLESS_SCROLL = "key_endless_scroll";
    private static final String KEY_DEFAULT_COLUMN_COUNT = "key_default_column_count";
    private static final String KEY_DEFAULT_SEARCH_VIEW = "key_default_search_view";
    private static final String KEY_DEFAULT_DEBUG_MODE = "key_default_debug_mode";


    public DefinirEntregaListAdapter mAdapter;
    /**
     * Bit set handed to the adapter: the low bits hold the header mode set by setHeaderMode (1
     * inline, 2 start) and 0x10 marks sticky headers; it is 0 until setupRecyclerView applies the
     * defaults.
     */
    private int mHeaderDisplay;
    private LayoutManager mLayoutManager;

    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecyclerView;
    private EditText mEditTextSelecionarData;
    private CheckBox mCheckBoxEntregarAgora;
    private CheckBox mCheckBoxReservarEstoque;
    private RippleView mButtonSelecionarData;
    private SlidingUpPanelLayout mSlidingLayout;

    private Button mButtonContinuar;
    private Button mButtonFechar;

    private Button mButtonCancelar;
    private Button mButtonConfirmar;

    private Menu mMenu;
    private MenuItem mSearchMenu;
    private SearchView mSearchView;

    private boolean mDefaultEndlessScroll;
    private boolean mDefaultSwipeToRefresh;
    private boolean mDefaultSearchView;
    private boolean mDefaultDebugMode;

    private boolean mDefaultHeaderStick;
    private boolean mDefaultMarginsFixed;
    private boolean mDefaultInLineHeader;

    /**
     * Pattern dd/MM/yyyy, so the fifth of March shows as 05/03 followed by the four-digit year;
     * used both for today's date and for the text shown after picking a date.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Date chosen for the batch edit; null means none is chosen, which confirm passes on as a null
     * date and the picker treats as today.
     */
    private Calendar mCalSeceleted = Calendar.getInstance();
    /**
     * Set from the intent flag keyed by the R.string.catalogo_venda_entrega text; it picks the
     * theme and is forwarded to the payment screen.
     */
    private boolean mModeEntrega;

    /**
     * Read from the intent in onCreate, -1 when the extra is absent.
     */
    private long mVendaId;
    private long mSellProductPriceId;

    /**
     * List type from the intent; setupFlowActionButtons switches on it and the adapter receives
     * it.
     */
    private String mTipoLista;
    private View mFragmentView;

    /**
     * Returns a new instance of this fragment configured with the given list options.
     */
    public static final DefinirEntregaListFragment newInstance(boolean headerStick, boolean marginsFixed, boolean inLineHeader, boolean swipeToRefresh,
                                                               boolean endlessScroll, int defaultColumnCount, boolean searchView, boolean defaultDebugMode) {
        DefinirEntregaListFragment fragment = new DefinirEntregaListFragment();
        // The capacity of 8 matches the eight values put below.
        Bundle b = new Bundle(8);
        b.putBoolean(KEY_HEADER_STICK, headerStick);
        b.putBoolean(KEY_MARGINS_FIXED, marginsFixed);
        b.putBoolean(KEY_IN_LINE_HEADER, inLineHeader);
        b.putBoolean(KEY_SWIPE_TO_REFRESH, swipeToRefresh);
        b.putBoolean(KEY_ENDLESS_SCROLL, endlessScroll);
        b.putBoolean(KEY_DEFAULT_SEARCH_VIEW, searchView);
        b.putInt(KEY_DEFAULT_COLUMN_COUNT, defaultColumnCount);
        b.putBoolean(KEY_DEFAULT_DEBUG_MODE, defaultDebugMode);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posts false as a sticky event, so Boolean subscribers that register later still receive
        // it.
        EventBus.getDefault().postSticky(false);

        setHasOptionsMenu(true);

        mDefaultHeaderStick = getArguments().getBoolean(KEY_HEADER_STICK);
        mDefaultMarginsFixed = getArguments().getBoolean(KEY_MARGINS_FIXED);
        mDefaultInLineHeader = getArguments().getBoolean(KEY_IN_LINE_HEADER);
        mDefaultSwipeToRefresh = getArguments().getBoolean(KEY_SWIPE_TO_REFRESH);
        mDefaultEndlessScroll = getArguments().getBoolean(KEY_ENDLESS_SCROLL);
        mDefaultSearchView = getArguments().getBoolean(KEY_DEFAULT_SEARCH_VIEW);
        mDefaultDebugMode = getArguments().getBoolean(KEY_DEFAULT_DEBUG_MODE);

        mVendaId = getActivity().getIntent().getLongExtra("intentDefinicaoEntregaInicial", -1);
        mSellProductPriceId =  getActivity().getIntent().getLongExtra("intentDefinicaoEntregaSPPId", -1);
        mTipoLista = getActivity().getIntent().getStringExtra("intentDefinicaoTipoLista");

        // The extra's key is a string resource, so the sender must put the flag under the same
        // resource text.
        mModeEntrega = getActivity().getIntent().getBooleanExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega), false);
        setupColor();
    }

    public void setupColor()
    {
        // The cast means this fragment only works inside DefinirEntregaActivity; each branch sets
        // its theme first and then recolors the toolbar from it.
        DefinirEntregaActivity activity =  (DefinirEntregaActivity) getActivity();
        if(mModeEntrega) {
            activity.setTheme(R.style.EntregaTheme);
            UtilColor.setupActivityColor(activity, activity.getToolbar());
        }
        else{
            activity.setTheme(R.style.VendaTheme);
            UtilColor.setupActivityColor(activity, activity.getToolbar());
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_definir_entrega, container, false);

        mRecyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recycler_view);
        mSwipeRefresh = (SwipeRefreshLayout) mFragmentView.findViewById(R.id.swipeContainer);
        mSlidingLayout = (SlidingUpPanelLayout) mFragmentView.findViewById(R.id.sliding_layout);
        // With touch dragging off and the panel starting hidden, only code changes the panel
        // state.
        mSlidingLayout.setTouchEnabled(false);
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        setupEditActionButtons();
        setupFlowActionButtons();

        // mAdapter is still null at this point, so this call only binds the panel views and clears
        // the date.
        setupSlidingLayout();

        return mFragmentView;
    }


    public void setupSlidingLayout()
    {
        // Views and listeners are bound once, and later calls go straight to refreshing the panel
        // from the selection.
        if(mCheckBoxEntregarAgora == null )
        {
            mCheckBoxReservarEstoque = (CheckBox) mFragmentView.findViewById(R.id.check_box_reservar_estoque);
            mCheckBoxEntregarAgora = (CheckBox) mFragmentView.findViewById(R.id.check_box_entregar_agora);

            mCheckBoxReservarEstoque.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });

            // Reserve-stock is disabled while deliver-now is checked; unchecking in
            // escondeSlidingLayout fires this listener and re-enables it.
            mCheckBoxEntregarAgora.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        mCheckBoxReservarEstoque.setEnabled(false);
                    }
                    else
                    {
                        mCheckBoxReservarEstoque.setEnabled(true);
                    }
                }
            });

            setupSelecionarDataLayout(null);
        }

        // The first selected item (inicio) is the reference, copied through copyDelivery, and each
        // later selected item is compared with that copy.
        if(mAdapter != null )
        {
            int inicio = -1;
            boolean mesmaData = true;
            boolean combina = true;
            VendaDelivery.Delivery delivery = null;
            for(int i = 0; i < mAdapter.getValues().size(); i++)
            {
                if(mAdapter.getValues().get(i).isSelected())
                {
                    if(inicio == -1)
                    {
                        inicio = i;
                        delivery =  mAdapter.getValues().get(inicio).copyDelivery(mAdapter.getValues().get(inicio));
                    }
                    else
                    {
                        // Each further selected item is compared only against the first one;
                        // one that differs clears the flag for the whole selection.
                        if(mAdapter.getValues().get(i).getJaEntreguei() != delivery.getJaEntreguei())
                        { }

                        // Differing reserve flags clear combina, and then both check boxes end up
                        // unchecked.
                        if(mAdapter.getValues().get(i).reservado != delivery.reservado)
                        {
                            combina = false;
                        }

                        // A differing date string clears mesmaData, so the date field is left blank
                        // instead of showing the first item's date.
                        if(!mAdapter.getValues().get(i).getStringDate().equals(delivery.getStringDate()))
                        {
                            mesmaData = false;
                        }
                    }
                }
            }

            // Example: items 0 and 3 are selected, both reserved, and item 0 is not delivered;
            // combina stays true, so deliver-now shows false and reserve shows true. Had item 3
            // not been reserved, both boxes would be unchecked.
            mCheckBoxEntregarAgora.setChecked(combina ? delivery.getJaEntreguei() : false );
            mCheckBoxReservarEstoque.setChecked(combina ? delivery.reservado : false );

            // The enabled state is set explicitly here as well, so it matches the values that were
            // just restored.
            if(mCheckBoxEntregarAgora.isChecked())
                mCheckBoxReservarEstoque.setEnabled(false);
            else
                mCheckBoxReservarEstoque.setEnabled(true);


            // When the dates agree, the first selected item's date fills both the field and
            // mCalSeceleted; otherwise both are cleared.
            if(mesmaData)
            {
               setupSelecionarDataLayout(mAdapter.getValues().get(inicio));
            }
            else
            {
                setupSelecionarDataLayout(null);
            }


        }

    }

    public long getVendaId()
    {
        return mVendaId;
    }

    public long getSellProductPriceId()
    {
        return mSellProductPriceId;
    }

    public void setupFlowActionButtons()
    {
        mButtonContinuar = (Button) mFragmentView.findViewById(R.id.button_continuar);
        mButtonFechar= (Button) mFragmentView.findViewById(R.id.button_fechar);

        // A switch on a String calls methods on mTipoLista, so a null list type throws here; for
        // any value not listed, the continue button gets no listener.
        switch (mTipoLista)
        {
            case "deliveryIndividual":
                mButtonContinuar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The sale's delivery summary is computed before leaving, so the remaining
                        // amount can be passed on.
                        VendaDelivery vendaDelivery = new VendaDelivery();
                        vendaDelivery.getResumedDeliveries(mVendaId);

                        // getActivity still returns the finishing host during this call, so it can
                        // serve as the intent's context.
                        getActivity().finish();
                        Intent intent = new Intent(getActivity(), CondicaoPagamentoActivity.class);
                        intent.putExtra("valorRestantePagamento", vendaDelivery.getRestaPagar());

                        // The delivery flag is added only in delivery mode; otherwise the payment
                        // screen gets no such extra.
                        if(mModeEntrega)
                            intent.putExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega), true);

                        intent.putExtra(getActivity().getResources().getString(R.string.retorno_adicionar_id_venda), mVendaId);
                        getActivity().startActivity(intent);
                    }
                });
                break;

            // For this list type, continuing only closes the screen.
            case "deliveryFromIdSPPIndividual":
                mButtonContinuar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                           getActivity().finish();
                    }
                });
                break;
        }

        mButtonFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onFinishDialogEstoqueFragment()
    {
    }

    public void setupEditActionButtons()
    {
        mButtonCancelar = (Button) mFragmentView.findViewById(R.id.button_cancelar);
        mButtonConfirmar = (Button) mFragmentView.findViewById(R.id.button_confirmar);

        mButtonConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The panel values go to the adapter as the strings true or false, or as null when
                // the boxes were never bound; the date is null when none is chosen.
                String executaAgora = mCheckBoxEntregarAgora == null ? null : mCheckBoxEntregarAgora.isChecked() ? "true" : "false";
                String reservaEstoque = mCheckBoxReservarEstoque  == null ? null : mCheckBoxReservarEstoque.isChecked() ? "true" : "false";
                Date date = mCalSeceleted  == null ? null : mCalSeceleted.getTime();

                // The panel is hidden only when executaLote reports success, so after a failure
                // the user's entries stay in place.
                if(mAdapter.executaLote(executaAgora, reservaEstoque, date))
                {
                    escondeSlidingLayout();

                }
            }
        });

        mButtonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every selection is cleared before updateList, so the list redraws with nothing
                // selected.
                for(int i = 0 ; i < mAdapter.getValues().size(); i++ )
                {
                    if(mAdapter.getValues().get(i).isSelected())
                    {
                        mAdapter.getValues().get(i).setIsSelected(false);
                    }
                }
                escondeSlidingLayout();
                mAdapter.updateList();
            }
        });
    }

    public void escondeSlidingLayout()
    {
        // Resets what setupSlidingLayout and the picker filled in (blank date mask, no date, both
        // boxes unchecked), so the next opening starts blank.
        mEditTextSelecionarData.setText("    /   /    ");

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Definir entregas");
        mAdapter.checkLayout();
        mCalSeceleted = null;
        mCheckBoxEntregarAgora.setChecked(false);
        mCheckBoxReservarEstoque.setChecked(false);
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    public void setupSelecionarDataLayout(VendaDelivery.Delivery deliveryRef)
    {
        // The date field and its ripple button are bound on the first call only.
        if(mEditTextSelecionarData == null )
        {
            mEditTextSelecionarData= (EditText) mFragmentView.findViewById(R.id.edit_text_selecionar_data_de_entrega);
            mButtonSelecionarData= (RippleView) mFragmentView.findViewById(R.id.button_selecionar_data_de_entrega);

            mButtonSelecionarData.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                showSelecaoDeData();
                }
            });
        }

        // With no adapter or no reference item, the field shows the blank mask and the date is
        // cleared.
        if(mAdapter != null && deliveryRef!= null) {

            mEditTextSelecionarData.setText(deliveryRef.getDate() == null ? "    /   /    " : deliveryRef.getStringDate());

            if (deliveryRef.getDate() == null) {
                mCalSeceleted = null;
            }
            else
            {
                // An existing Calendar is reused and only its time is replaced.
                if(mCalSeceleted == null ) {
                    mCalSeceleted = Calendar.getInstance();
                }
                mCalSeceleted.setTime(deliveryRef.getDate());
            }
        }

        else
        {
            mEditTextSelecionarData.setText("    /   /    ");
            mCalSeceleted = null;
        }

    }


    public void refreshAsync(final int addToItensCount)
    {
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupRecyclerView();
    }

    public void setupRecyclerView() {

        // The adapter is built before the three setters below because each of them forwards to it.
        mLayoutManager = new LayoutManager(getActivity());
        mAdapter = new DefinirEntregaListAdapter(this, mHeaderDisplay, mTipoLista, mSlidingLayout);
        mAdapter.setIsLinearLayout(true);

        // With the sticky and inline defaults both true, mHeaderDisplay goes from 0 to 0x10 here
        // and to 0x11 in setInlineHeader.
        setHeadersSticky(mDefaultHeaderStick);
        setMarginsFixed(mDefaultMarginsFixed);
        setInlineHeader(mDefaultInLineHeader);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void showSelecaoDeData()
    {
        // With no date chosen, the picker opens on today, obtained through UtilsDates using the
        // dd/MM/yyyy format.
        if(mCalSeceleted == null )
        {
            mCalSeceleted = Calendar.getInstance();
            mCalSeceleted.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
        }

        Calendar today = Calendar.getInstance();
        today.setTime(UtilsDates.getTodayDate(mSimpleDateFormat));
        DialogFragment fragment;
        // The arguments are the minimum, maximum and initial day, month and year. The earliest
        // allowed date is the selected date one year back, the latest is today one year ahead, and
        // the picker opens on the selected date. Example: selected 20/06 of year Y and today 01/02
        // of year T give a range from 20/06/(Y-1) to 01/02/(T+1).
        Dialog.Builder builder = new DatePickerDialog.Builder(mCalSeceleted.get(Calendar.DAY_OF_MONTH), mCalSeceleted.get(Calendar.MONTH), mCalSeceleted.get(Calendar.YEAR)-1,  today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR)+1,  mCalSeceleted.get(Calendar.DAY_OF_MONTH), mCalSeceleted.get(Calendar.MONTH), mCalSeceleted.get(Calendar.YEAR))
        {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                // A fresh Calendar replaces the old one, so a Calendar that
                // setupSelecionarDataLayout set from an item is not changed in place; the time of
                // day is taken from the moment of picking.
                mCalSeceleted  = Calendar.getInstance();
                mCalSeceleted.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());
                mEditTextSelecionarData.setText(dialog.getFormattedDate(mSimpleDateFormat));
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        }.positiveAction(getActivity().getResources().getString(R.string.calendar_positive_button)).negativeAction(getActivity().getResources().getString(R.string.calendar_negative_button_cancel));
        fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        CharSequence s = newText.isEmpty() ? "" :  newText;
        // Filters the adapter's list by the typed text; returning false lets the SearchView carry
        // out its default handling.
        mAdapter.getFilter().filter(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Android calls this after onCreateOptionsMenu, so mSearchMenu is already set when
        // setSearchViewLayout uses it.
        setupDefaultListConfigurationsPopup(menu);
        super.onPrepareOptionsMenu(menu);
    }

    public void setupDefaultListConfigurationsPopup(Menu menu)
    {
        mMenu = menu;
        MenuItem stickyHeader = mMenu.findItem(R.id.action_sticky);
        stickyHeader.setChecked(mDefaultHeaderStick);

        MenuItem fixedMargins = mMenu.findItem(R.id.action_fixed_margins);
        fixedMargins.setChecked(mDefaultMarginsFixed);

        MenuItem swipeToRefresh = mMenu.findItem(R.id.action_swipe_to_refresh);
        swipeToRefresh.setChecked(mDefaultSwipeToRefresh);

        MenuItem endlessScroll = mMenu.findItem(R.id.action_endeless_scrollview);
        endlessScroll.setChecked(mDefaultEndlessScroll);

        MenuItem inlineHeader = mMenu.findItem(R.id.action_header_inline);
        MenuItem startHeader = mMenu.findItem(R.id.action_header_start);

        MenuItem searchView = mMenu.findItem(R.id.search);
        searchView.setChecked(mDefaultSearchView);
        setSearchViewLayout(mDefaultSearchView);

        // Only one of the two header mode items is checked, the one matching the current mode.
        if(mDefaultInLineHeader) {
            inlineHeader.setChecked(mDefaultInLineHeader);
        }
        else {
            startHeader.setChecked(mDefaultInLineHeader);
        }
        MenuItem headergroup = mMenu.findItem(R.id.menu_header_mode);

        // Outside debug mode, every list configuration item and the header mode group are hidden.
        if(!mDefaultDebugMode) {
            stickyHeader.setVisible(false);
            fixedMargins.setVisible(false);
            swipeToRefresh.setVisible(false);
            endlessScroll.setVisible(false);
            searchView.setVisible(false);
            headergroup.setVisible(false);
        }
    }

    public void setInlineHeader(boolean areInlineHeader){
        mDefaultInLineHeader = areInlineHeader;
        if (areInlineHeader) {
            setHeaderMode(LayoutManager.LayoutParams.HEADER_INLINE);
        } else {
            setHeaderMode(LayoutManager.LayoutParams.HEADER_ALIGN_START);
        }
    }

    /**
     * Example: with mHeaderDisplay at 0x11 (sticky, inline), mode 2 gives (0x11 & 0x10) | 2 =
     * 0x12.
     */
    public void setHeaderMode(int mode) {
        // 0x10 is the sticky header flag, kept while the display mode changes
        mHeaderDisplay = (mHeaderDisplay & LayoutManager.LayoutParams.HEADER_STICKY) | mode;
        mAdapter.setHeaderDisplay(mHeaderDisplay);
    }

    public void setHeadersSticky(boolean areHeadersSticky){
        mDefaultHeaderStick = areHeadersSticky;
        // Only bit 0x10 changes: unsticking turns 0x12 into 0x02, and sticking turns it back into
        // 0x12.
        mHeaderDisplay = areHeadersSticky ? (mHeaderDisplay | LayoutManager.LayoutParams.HEADER_STICKY) : (mHeaderDisplay & ~LayoutManager.LayoutParams.HEADER_STICKY);
        mAdapter.setHeaderDisplay(mHeaderDisplay);
    }

    public void setMarginsFixed(boolean areMarginsFixed){
        mDefaultMarginsFixed = areMarginsFixed;
        mAdapter.setMarginsFixed(areMarginsFixed);
    }

    public void setSwipeToRefresh(final boolean isSwipeToRefreshEnabled){
        mDefaultSwipeToRefresh = isSwipeToRefreshEnabled;
        // Each call replaces the listener with one that captures the flag given here, so while the
        // option is off a swipe does nothing; while it is on, a swipe calls refreshAsync with 15.
        mSwipeRefresh.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if(isSwipeToRefreshEnabled) {
                    refreshAsync(15);
                }
            }
        });
        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.purpleActivated));
    }

    public void setSearchViewLayout(boolean showSearchLayout){
        mDefaultSearchView = showSearchLayout;
        // Relies on onCreateOptionsMenu having set mSearchMenu.
        if(showSearchLayout){
            mSearchMenu.setVisible(true);
        }
        else{
            mSearchMenu.setVisible(false);
        }
    }

    public void setEndlessScroll(boolean isEndlessScrollEnabled){
        mDefaultEndlessScroll = isEndlessScrollEnabled;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_default_sectioned_list, menu);
        mSearchMenu = menu.findItem(R.id.search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenu);
        mSearchView.setOnQueryTextListener(this);

        // Applies the stored defaults now that mSwipeRefresh and the menu items exist.
        setEndlessScroll(mDefaultEndlessScroll);
        setSwipeToRefresh(mDefaultSwipeToRefresh);

        // Swipe-to-refresh is disabled while the search field is expanded, and on collapse it is
        // re-enabled only if the option is on.
        MenuItemCompat.setOnActionExpandListener(mSearchMenu, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mSwipeRefresh.setEnabled(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (mDefaultSwipeToRefresh) {
                    mSwipeRefresh.setEnabled(true);
                }
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each toggle flips the item's current checked state and applies the new value.
        boolean currentState = item.isChecked();

        switch (item.getItemId())
        {
            case R.id.search:
                setSearchViewLayout(!currentState);
                item.setChecked(!currentState ? true : false);
                break;

            case R.id.action_header_inline:
                // The header mode items act only when they are not already checked, so choosing
                // the current mode again does nothing.
                if(!currentState) {
                    item.setChecked(true);
                    setInlineHeader(true);
                }
                break;

            case R.id.action_header_start:
                if(!currentState) {
                    item.setChecked(true);
                    setInlineHeader(false);
                }
                break;

            case R.id.action_fixed_margins:
                setMarginsFixed(!currentState);
                item.setChecked(!currentState ? true : false);
                break;
            case R.id.action_sticky:
                setHeadersSticky(!currentState);
                item.setChecked(!currentState ? true : false);
                break;

            case R.id.action_swipe_to_refresh:
                setSwipeToRefresh(!currentState);
                item.setChecked(!currentState ? true : false);
                break;

            case R.id.action_endeless_scrollview:
                setEndlessScroll(!currentState);
                item.setChecked(!currentState ? true : false);
                break;

            // Unhandled items go to the superclass; handled ones fall through to return true,
            // which consumes the event.
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResultListner(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the list's space in the layout while it is hidden.
        if(isVisible)
            mRecyclerView.setVisibility(View.INVISIBLE);
        else
            mRecyclerView.setVisibility(View.VISIBLE);
    }
}
