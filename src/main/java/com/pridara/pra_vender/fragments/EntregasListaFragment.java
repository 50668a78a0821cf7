/*
 * Shows the deliveries of a single Entregas.State in a sectioned RecyclerView driven by the
 * SuperSLIM LayoutManager. newInstance packs seven layout flags and a mode int into the arguments.
 * onCreate copies them into fields and starts the delivery tutorial. Each onResume rebuilds the
 * layout manager and adapter through setupRecyclerView and reapplies the fields through setters,
 * which update the field and push the value to the adapter or the views. The options menu shows
 * these same fields as checkable items, hidden unless debug mode is on, and its taps call the same
 * setters. Search text is passed to the adapter's filter.
 */
package com.pridara.pra_vender.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.Entregas;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.adapter.EntregasListAdapter;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.helpshift.Helpshift;
import com.tonicartos.superslim.LayoutManager;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class EntregasListaFragment extends DefaultFragment implements OnFragmentListner, SearchView.OnQueryTextListener {

    /**
     * Keys of the argument bundle. newInstance writes them and onCreate reads them.
     */
    private static final String KEY_HEADER_STICK = "key_header_stick";
    private static final String KEY_MARGINS_FIXED = "key_margins_fixed";
    private static final String KEY_IN_LINE_HEADER = "key_in_line_header";
    private static final String KEY_SWIPE_TO_REFRESH = "key_swipe_to_refresh";
    private static final String KEY_ENDLESS_SCROLL = "key_endless_scroll";
    private static final String KEY_DEFAULT_LINEAR_LAYOUT = "key_default_linear_layout";
    private static final String KEY_DEFAULT_DEBUG_MODE = "key_default_debug_mode";
    private static final String KEY_MODE_ENTREGA = "key_mode_entrega";

    private Random mRng = new Random();
    private View mFragmentView;
    private RecyclerView mRecyclerView;
    private LayoutManager mLayoutManager;
    private EntregasListAdapter mAdapter;
    private SearchView mSearchView;
    private MenuItem mSearchMenu;
    private SwipeRefreshLayout mSwipeRefresh;
    private boolean mDefaultHeaderStick;
    private boolean mDefaultMarginsFixed;
    private boolean mDefaultInLineHeader;
    private boolean mDefaultEndlessScroll;
    private boolean mDefaultSwipeToRefresh;
    private boolean mDefaultLinearLayout;
    private boolean mDefaultDebugMode;
    /**
     * Holds an Entregas.State ordinal. Any value that matches neither agendada nor pendente
     * selects fechada.
     */
    private int mDefaultEntregaMode;
    /**
     * Bit field that combines the sticky-header bit with the alignment mode. It is never reset, so
     * each resume builds the new adapter with the previous value before the setters recompute it.
     */
    private int mHeaderDisplay;
    private Menu mMenu;
    private Toast mToast = null;

    public static final EntregasListaFragment newInstance(boolean defaultHeaderStick,
                                                          boolean defaultMarginsFixed,
                                                          boolean defaultInLineHeader,
                                                          boolean defaultSwipeToRefresh,
                                                          boolean defaultEndlessScroll,
                                                          boolean defaultLinearLayout,
                                                          boolean defaultDebugMode,
                                                          int defaultEntregaMode) {
        EntregasListaFragment fragment = new EntregasListaFragment();
        // The capacity of 8 matches the eight entries put below.
        Bundle args = new Bundle(8);
        args.putBoolean(KEY_HEADER_STICK, defaultHeaderStick);
        args.putBoolean(KEY_MARGINS_FIXED, defaultMarginsFixed);
        args.putBoolean(KEY_IN_LINE_HEADER, defaultInLineHeader);
        args.putBoolean(KEY_SWIPE_TO_REFRESH, defaultSwipeToRefresh);
        args.putBoolean(KEY_ENDLESS_SCROLL, defaultEndlessScroll);
        args.putBoolean(KEY_DEFAULT_LINEAR_LAYOUT, defaultLinearLayout);
        args.putBoolean(KEY_DEFAULT_DEBUG_MODE, defaultDebugMode);
        args.putInt(KEY_MODE_ENTREGA, defaultEntregaMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.bncProtect(getActivity().getApplicationContext());
        // The fragment must be created through newInstance. Otherwise getArguments() returns null
        // and these reads throw.
        mDefaultHeaderStick = getArguments().getBoolean(KEY_HEADER_STICK);
        mDefaultMarginsFixed = getArguments().getBoolean(KEY_MARGINS_FIXED);
        mDefaultInLineHeader = getArguments().getBoolean(KEY_IN_LINE_HEADER);
        mDefaultSwipeToRefresh = getArguments().getBoolean(KEY_SWIPE_TO_REFRESH);
        mDefaultEndlessScroll = getArguments().getBoolean(KEY_ENDLESS_SCROLL);
        mDefaultLinearLayout = getArguments().getBoolean(KEY_DEFAULT_LINEAR_LAYOUT);
        mDefaultDebugMode = getArguments().getBoolean(KEY_DEFAULT_DEBUG_MODE);
        mDefaultEntregaMode = getArguments().getInt(KEY_MODE_ENTREGA);
        // Set before the call below, which reads it for both the preference check and the video
        // lookup.
        mKeyPreferenceVideoTutorial = getActivity().getResources().
                getString(R.string.preferences_video_tutorial_entrega);
        // false is passed to the player under "video_two_option_dialog".
        startTutorialVideoYoutube(getActivity(), false);
        setupColor();
    }

    /**
     * Empty hook that subclasses may override. It is called at the end of onCreate, before any
     * view exists.
     */
    public void setupColor() {
        // implements with polymorphism
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);
        mFragmentView = inflater.inflate(R.layout.fragment_list_default, container, false);
        mRecyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recycler_view);
        mSwipeRefresh = (SwipeRefreshLayout) mFragmentView.findViewById(R.id.swipeContainer);
        return mFragmentView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
        // Runs on every resume, so a new adapter replaces the old one and any search filter
        // applied to the old adapter is lost.
        setupRecyclerView();
    }

    /**
     * Ponto chave de implementacao da view
     */
    public void setupRecyclerView() {
        mLayoutManager = new LayoutManager(getActivity());
        List<Entregas.Entrega> entregas;
        // For example, a mode equal to State.pendente.ordinal() loads the pending list, while a
        // mode such as -1 falls through to fechada.
        if (mDefaultEntregaMode == Entregas.State.agendada.ordinal()) {
            entregas = new Entregas(Entregas.State.agendada, 0).getList();
        } else if (mDefaultEntregaMode == Entregas.State.pendente.ordinal()) {
            entregas = new Entregas(Entregas.State.pendente, 0).getList();
        } else {
            entregas = new Entregas(Entregas.State.fechada, 0).getList();
        }
        // The adapter receives the current mHeaderDisplay, and setHeadersSticky and
        // setInlineHeader below then recompute it and push it again.
        mAdapter = new EntregasListAdapter(this, mHeaderDisplay, entregas);
        // These setters dereference mAdapter and mSwipeRefresh, so they must run after the adapter
        // is built and after onCreateView.
        setLinearLayout(mDefaultLinearLayout);
        setHeadersSticky(mDefaultHeaderStick);
        setMarginsFixed(mDefaultMarginsFixed);
        setInlineHeader(mDefaultInLineHeader);
        setSwipeToRefresh(mDefaultSwipeToRefresh);
        setEndlessScroll(mDefaultEndlessScroll);
        // This runs on every resume: the listener added last time is dropped first.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Hides the keyboard as soon as the user drags or flings the list.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    UtilViews.hideSoftKeyboard(getActivity());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Swipe is enabled when either flag is on. This is only checked on scroll, so a
                // menu toggle takes effect at the next scroll event.
                if (!mDefaultSwipeToRefresh && !mDefaultEndlessScroll) {
                    mSwipeRefresh.setEnabled(false);
                } else {
                    mSwipeRefresh.setEnabled(true);
                }
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void setSwipeToRefresh(final boolean isSwipeToRefreshEnabled) {
        mDefaultSwipeToRefresh = isSwipeToRefreshEnabled;
        // Each call replaces the listener, and the listener captures this call's argument. When
        // false, a pull does nothing.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isSwipeToRefreshEnabled) {
                    refreshAsync(0);
                }
            }
        });
        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.purple));
    }

    public void setLinearLayout(boolean isLinearLayout) {
        mAdapter.setIsLinearLayout(isLinearLayout);
    }

    public void setEndlessScroll(boolean isEndlessScrollEnabled) {
        mDefaultEndlessScroll = isEndlessScrollEnabled;
    }

    public void refreshAsync(int addToItensCount) {
        mSwipeRefresh.setRefreshing(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu before inflating, so only the items from
        // menu_list_tutorial remain.
        menu.clear();
        inflater.inflate(R.menu.menu_list_tutorial, menu);
        mSearchMenu = menu.findItem(R.id.search);
        mSearchView = (SearchView) mSearchMenu.getActionView();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint("Pesquise aqui...");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextChange(String searchFilter) {
        if (searchFilter.isEmpty()) {
            searchFilter = "";
        }
        // Every text change refilters the adapter, and an empty string is passed through as well.
        mAdapter.getFilter().filter(searchFilter);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the checkmarks are re-synced from the current
        // fields.
        setupDefaultListConfigurationsPopup(menu);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * configura o menu popup
     */
    public void setupDefaultListConfigurationsPopup(Menu menu) {
        mMenu = menu;
        MenuItem sticky = mMenu.findItem(R.id.action_sticky);
        sticky.setChecked(mDefaultHeaderStick);
        MenuItem fixedMargins = mMenu.findItem(R.id.action_fixed_margins);
        fixedMargins.setChecked(mDefaultMarginsFixed);
        MenuItem pullToRefresh = mMenu.findItem(R.id.action_swipe_to_refresh);
        pullToRefresh.setChecked(mDefaultSwipeToRefresh);
        MenuItem endlessScroll = mMenu.findItem(R.id.action_endeless_scrollview);
        endlessScroll.setChecked(mDefaultEndlessScroll);
        MenuItem inlineHeader = mMenu.findItem(R.id.action_header_inline);
        MenuItem startHeader = menu.findItem(R.id.action_header_start);
        // Only the item for the current alignment is explicitly checked.
        if (mDefaultInLineHeader) {
            inlineHeader.setChecked(mDefaultInLineHeader);
        } else {
            startHeader.setChecked(!mDefaultInLineHeader);
        }
        MenuItem headergroup = mMenu.findItem(R.id.menu_header_mode);
        // Outside debug mode the four layout toggles and the header-mode group are hidden.
        if (!mDefaultDebugMode) {
            sticky.setVisible(false);
            fixedMargins.setVisible(false);
            pullToRefresh.setVisible(false);
            endlessScroll.setVisible(false);
            headergroup.setVisible(false);
        }
    }

    /**
     * Ativa ou desativa os sub cabecalhos inline
     */
    public void setInlineHeader(final boolean areInlineHeader) {
        mDefaultInLineHeader = areInlineHeader;
        if (areInlineHeader) {
            setHeaderMode(LayoutManager.LayoutParams.HEADER_INLINE);
        } else {
            setHeaderMode(LayoutManager.LayoutParams.HEADER_ALIGN_START);
        }
    }

    public void setHeaderMode(final int mode) {
        // mantem o bit de cabecalho fixo (0x10) e troca o modo de alinhamento
        mHeaderDisplay = (mHeaderDisplay & LayoutManager.LayoutParams.HEADER_STICKY) | mode;
        mAdapter.setHeaderDisplay(mHeaderDisplay);
    }

    public void setHeadersSticky(final boolean areHeadersSticky) {
        mDefaultHeaderStick = areHeadersSticky;
        // Sets or clears only the sticky bit and leaves the alignment bits alone, so this and
        // setHeaderMode can run in either order.
        mHeaderDisplay = areHeadersSticky ? mHeaderDisplay | LayoutManager.LayoutParams.HEADER_STICKY : mHeaderDisplay
                & ~LayoutManager.LayoutParams.HEADER_STICKY;
        mAdapter.setHeaderDisplay(mHeaderDisplay);
    }

    public void setMarginsFixed(final boolean areMarginsFixed) {
        mDefaultMarginsFixed = areMarginsFixed;
        mAdapter.setMarginsFixed(areMarginsFixed);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the state before the tap, and each toggle below applies its negation.
        final boolean checked = item.isChecked();
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.ajuda:
                final HashMap customMetadata = new HashMap<>();
                // The "tela" entry tells Helpshift which screen opened the FAQ.
                customMetadata.put("tela", "EntregasListaFragment");
                Helpshift.showFAQs(getActivity(), customMetadata);
                break;
            case R.id.assistir_video_tutorial:
                startTutorialFromOverflowMenuVideoYoutube(getActivity());
                break;
            case R.id.action_header_inline:
                // Tapping the already-checked alignment item does nothing. Otherwise it is checked
                // and the mode is switched.
                if (!checked) {
                    item.setChecked(true);
                    setInlineHeader(true);
                }
                break;
            case R.id.action_header_start:
                if (!checked) {
                    item.setChecked(true);
                    setInlineHeader(false);
                }
                break;
            case R.id.action_fixed_margins:
                // Applies the flipped value at once and flips the checkmark to match. Swipe and
                // endless changes only reach the SwipeRefreshLayout at the next onScrolled.
                setMarginsFixed(!checked);
                item.setChecked(!checked ? true : false);
                break;
            case R.id.action_sticky:
                setHeadersSticky(!checked);
                item.setChecked(!checked ? true : false);
                break;
            case R.id.action_swipe_to_refresh:
                setSwipeToRefresh(!checked);
                item.setChecked(!checked ? true : false);
                break;
            case R.id.action_endeless_scrollview:
                setEndlessScroll(!checked);
                item.setChecked(!checked ? true : false);
                break;
            default:
                // Ids not handled here go to the superclass, and its result is returned.
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onResultListner(boolean result) {
        // true hides the list with INVISIBLE, which keeps its layout space, and false shows it
        // again.
        if (result) {
            mRecyclerView.setVisibility(View.INVISIBLE);

        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
