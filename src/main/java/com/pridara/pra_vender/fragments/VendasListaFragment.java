/*
 * Shows a searchable list of sales in a RecyclerView with a sectioned LayoutManager: open sales
 * when the sell-mode flag is set, closed sales otherwise. newInstance packs eight flags into the
 * arguments, onCreate copies them into fields, and onCreateView finds the views. Each onResume
 * then rebuilds the layout manager and adapter and pushes every flag through its setter. The
 * options menu mirrors the same fields into checkable items, and choosing an item calls the
 * matching setter, which updates both the field and the adapter. The setters use mAdapter and
 * mSwipeRefresh, so they work only after onCreateView and setupRecyclerView have run.
 */
package com.pridara.pra_vender.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.Utils.Vendas;
import com.pridara.pra_vender.activity.VendasActivity;
import com.pridara.pra_vender.adapter.VendaListAdapter;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.helpshift.Helpshift;
import com.tonicartos.superslim.LayoutManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class VendasListaFragment extends DefaultFragment
        implements OnFragmentListner, SearchView.OnQueryTextListener {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them, so
     * both sides must use the same constants.
     */
    private static final String KEY_HEADER_STICK = "key_header_stick";
    private static final String KEY_MARGINS_FIXED = "key_margins_fixed";
    private static final String KEY_IN_LINE_HEADER = "key_in_line_header";
    private static final String KEY_SWIPE_TO_REFRESH = "key_swipe_to_refresh";
    private static final String KEY_ENDLESS_SCROLL = "key_endless_scroll";
    private static final String KEY_DEFAULT_LINEAR_LAYOUT = "key_default_linear_layout";
    private static final String KEY_DEFAULT_DEBUG_MODE = "key_default_debug_mode";
    private static final String KEY_MODE_SELL = "key_mode_sell";

    private LayoutManager mLayoutManager;
    private Menu mMenu;

    private RecyclerView mRecyclerView;
    private VendaListAdapter mAdapter;

    private Random mRng = new Random();
    /**
     * Bit mask handed to the adapter that combines a header mode with the HEADER_STICKY bit; it is
     * never reset, so it carries over between resumes.
     */
    private int mHeaderDisplay;


    private MenuItem mSearchMenu;
    private SearchView mSearchView;

    private boolean mDefaultHeaderStick;
    private boolean mDefaultMarginsFixed;
    private boolean mDefaultInLineHeader;
    private boolean mDefaultSwipeToRefresh;
    private boolean mDefaultEndlessScroll;

    private SwipeRefreshLayout mSwipeRefresh;
    private boolean mDefaultLinearLayout;
    private View mFragmentView;
    private Toast mToast = null;
    private boolean mDefaultDebugMode;
    private boolean mDefaultSellMode;

    public VendasListaFragment() {
        // Required empty public constructor
    }


    /**
     * The configuration travels in the arguments Bundle rather than in constructor parameters
     * because Android recreates fragments through the empty constructor and restores only the
     * arguments.
     */
    public static final VendasListaFragment newInstance(boolean headerStick,
                                                        boolean marginsFixed,
                                                        boolean inLineHeaders,
                                                        boolean swipeTorefresh,
                                                        boolean endlessScroll,
                                                        boolean defaultLinearLayout,
                                                        boolean defautDebugMode,
                                                        boolean defaultSellMode) {


        final VendasListaFragment f = new VendasListaFragment();
        // Capacity matches the eight flags stored below.
        final Bundle args = new Bundle(8);
        args.putBoolean(KEY_HEADER_STICK, headerStick);
        args.putBoolean(KEY_MARGINS_FIXED, marginsFixed);
        args.putBoolean(KEY_IN_LINE_HEADER, inLineHeaders);
        args.putBoolean(KEY_SWIPE_TO_REFRESH, swipeTorefresh);
        args.putBoolean(KEY_ENDLESS_SCROLL, endlessScroll);
        args.putBoolean(KEY_DEFAULT_LINEAR_LAYOUT, defaultLinearLayout);
        args.putBoolean(KEY_DEFAULT_DEBUG_MODE, defautDebugMode);
        args.putBoolean(KEY_MODE_SELL, defaultSellMode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.bncProtect(getActivity().getApplicationContext());
        // getArguments() is null when the fragment is built with the bare constructor instead of
        // newInstance, and this line would then throw.
        mDefaultHeaderStick = getArguments().getBoolean(KEY_HEADER_STICK);
        mDefaultMarginsFixed = getArguments().getBoolean(KEY_MARGINS_FIXED);
        mDefaultInLineHeader = getArguments().getBoolean(KEY_IN_LINE_HEADER);
        mDefaultSwipeToRefresh = getArguments().getBoolean(KEY_SWIPE_TO_REFRESH);
        mDefaultEndlessScroll = getArguments().getBoolean(KEY_ENDLESS_SCROLL);
        mDefaultLinearLayout = getArguments().getBoolean(KEY_DEFAULT_LINEAR_LAYOUT);
        mDefaultDebugMode = getArguments().getBoolean(KEY_DEFAULT_DEBUG_MODE);
        mDefaultSellMode = getArguments().getBoolean(KEY_MODE_SELL);

        // The preference key is assigned before startTutorialVideoYoutube is called.
        mKeyPreferenceVideoTutorial = getActivity().getResources().getString(R.string.preferences_video_tutorial_vendas);
        startTutorialVideoYoutube(getActivity(), false);

        setupColor();

        AppCore.dal().verifyProductSearch();
    }

    public void setupColor() {
        // The cast requires the host to be a VendasActivity; any other activity raises
        // ClassCastException here.
        VendasActivity navigationActivity = (VendasActivity) getActivity();

        navigationActivity.setTheme(R.style.VendaTheme);
        UtilColor.setupActivityColor(navigationActivity, navigationActivity.getToolbar());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call the framework never invokes onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mFragmentView = inflater.inflate(R.layout.fragment_list_default, container, false);
        mRecyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recycler_view);
        mSwipeRefresh = (SwipeRefreshLayout) mFragmentView.findViewById(R.id.swipeContainer);
        return mFragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
        // The list is rebuilt on every resume, so sales changed while the fragment was paused are
        // reloaded.
        setupRecyclerView();
    }

    public void setupRecyclerView() {
        mLayoutManager = new LayoutManager(getActivity());

        List<Vendas.Sell> listVenda;
        // The flag only chooses the data source: true gives getOpenSells and false gives
        // getClosedSells.
        if (mDefaultSellMode) {
            Vendas vendas = new Vendas(0);
            listVenda = vendas.getOpenSells();
        } else {
            Vendas vendas = new Vendas(0);
            listVenda = vendas.getClosedSells();
        }
        // The adapter starts with the mask from the previous resume, and the setters below then
        // bring it in line with the current flags.
        mAdapter = new VendaListAdapter(this, mHeaderDisplay, listVenda);

        // These setters must run after mAdapter exists because each one updates it. Sticky is
        // applied before the header mode because setHeaderMode keeps only the sticky bit of the
        // old mask. For example, sticky=true gives HEADER_STICKY, and inline=true then gives
        // HEADER_INLINE | HEADER_STICKY.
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
                // The keyboard is hidden as soon as the list is dragged or settling, so it does
                // not cover the results while the user scrolls a filtered list.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    UtilViews.hideSoftKeyboard(getActivity());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The flags are read on every scroll event, so a change made from the menu takes
                // effect on the next scroll rather than at once.
                if (mDefaultSwipeToRefresh || mDefaultEndlessScroll) {
                    mSwipeRefresh.setEnabled(true);
                } else {
                    mSwipeRefresh.setEnabled(false);
                }

            }
        });

        // The listener is attached before the adapter, so scrolling caused by the first layout is
        // already handled.
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * Each call replaces the previous refresh listener. The new listener captures the parameter,
     * so a pull calls refreshAsync only if the option was enabled when this listener was set.
     */
    public void setSwipeToRefresh(final boolean isSwipeToRefreshEnabled) {
        mDefaultSwipeToRefresh = isSwipeToRefreshEnabled;
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isSwipeToRefreshEnabled) {
                    refreshAsync(0);
                }
            }
        });
        // Configure the refreshing colors
        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.purple));
    }

    public void setLinearLayout(boolean isLinearLayout) {
        mAdapter.setIsLinearLayout(isLinearLayout);
    }

    public void setEndlessScroll(final boolean isEndlessScrollEnabled) {
        mDefaultEndlessScroll = isEndlessScrollEnabled;
    }

    /**
     * Shows the refreshing spinner on the swipe layout.
     */
    public void refreshAsync(int addToItensCount) {
        mSwipeRefresh.setRefreshing(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first replaces any items already in the menu with this list's own menu.
        menu.clear();
        inflater.inflate(R.menu.menu_list_tutorial, menu);

        mSearchMenu = menu.findItem(R.id.search);

        mSearchView = (SearchView) mSearchMenu.getActionView();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint("Pesquise aqui...");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        String filterField = s.isEmpty() ? "" : s;
        // The filter runs on every keystroke, and an empty query is passed through to the filter
        // like any other text. Returning false leaves the SearchView to its default handling.
        mAdapter.getFilter().filter(filterField);

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting adds nothing, since filtering already happened on each text change, and false
        // lets the SearchView apply its default action.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This runs whenever the menu is about to be shown, so the check marks always reflect the
        // current fields, including changes made through the setters.
        setupDefaultListConfigurationsPopup(menu);
        super.onPrepareOptionsMenu(menu);
    }

    public void setupDefaultListConfigurationsPopup(final Menu menu) {
        // menu.findItem returns null for any id missing from menu_list_tutorial, and the
        // setChecked calls below would then throw.
        mMenu = menu;
        final MenuItem stickItem = mMenu.findItem(R.id.action_sticky);
        stickItem.setChecked(mDefaultHeaderStick);

        final MenuItem fixedmargins = mMenu.findItem(R.id.action_fixed_margins);
        fixedmargins.setChecked(mDefaultMarginsFixed);

        final MenuItem swipetorefresh = mMenu.findItem(R.id.action_swipe_to_refresh);
        swipetorefresh.setChecked(mDefaultSwipeToRefresh);

        final MenuItem endlessScroll = mMenu.findItem(R.id.action_endeless_scrollview);
        endlessScroll.setChecked(mDefaultEndlessScroll);

        final MenuItem headerinline = mMenu.findItem(R.id.action_header_inline);
        final MenuItem headerstart = menu.findItem(R.id.action_header_start);
        if (mDefaultInLineHeader) {
            headerinline.setChecked(mDefaultInLineHeader);
        } else {
            headerstart.setChecked(mDefaultInLineHeader);
        }

        final MenuItem headergroup = mMenu.findItem(R.id.menu_header_mode);
        // Outside debug mode the four list-option toggles and the header-mode group are hidden,
        // while their current values still apply to the list.
        if (!mDefaultDebugMode) {
            stickItem.setVisible(false);
            fixedmargins.setVisible(false);
            swipetorefresh.setVisible(false);
            endlessScroll.setVisible(false);
            headergroup.setVisible(false);
        }
    }

    public void setInlineHeader(boolean areInlineHeader) {
        mDefaultInLineHeader = areInlineHeader;
        // 1 = inline header, 2 = header aligned to start
        if (areInlineHeader) {
            setHeaderMode(LayoutManager.LayoutParams.HEADER_INLINE);
        } else {
            setHeaderMode(LayoutManager.LayoutParams.HEADER_ALIGN_START);
        }
    }

    public void setHeaderMode(int mode) {
        // & binds tighter than |, so this reads mode | (old & HEADER_STICKY): the old mode bits
        // are dropped and only the sticky bit survives. For example, HEADER_ALIGN_START |
        // HEADER_STICKY followed by setHeaderMode(HEADER_INLINE) gives HEADER_INLINE |
        // HEADER_STICKY.
        mHeaderDisplay = mode | mHeaderDisplay & LayoutManager.LayoutParams.HEADER_STICKY;
        mAdapter.setHeaderDisplay(mHeaderDisplay);
    }

    public void setHeadersSticky(boolean areHeadersSticky) {
        mDefaultHeaderStick = areHeadersSticky;
        if (areHeadersSticky) {
            // Sets or clears only the sticky bit and leaves the header mode bits unchanged.
            mHeaderDisplay = mHeaderDisplay | LayoutManager.LayoutParams.HEADER_STICKY;
        } else {
            mHeaderDisplay = mHeaderDisplay & ~LayoutManager.LayoutParams.HEADER_STICKY;
        }
        mAdapter.setHeaderDisplay(mHeaderDisplay);
    }

    public void setMarginsFixed(boolean areMarginsFixed) {
        mDefaultMarginsFixed = areMarginsFixed;
        mAdapter.setMarginsFixed(areMarginsFixed);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the check state before the click, so each toggle below applies its inverse.
        final boolean checked = item.isChecked();
        boolean result = true;
        switch (item.getItemId()) {

            case R.id.ajuda:
                // The metadata tags the FAQ session with the screen it was opened from.
                Map<String, String> customMetadata = new HashMap<>();
                customMetadata.put("tela", "VendasListaFragment");
                Helpshift.showFAQs(getActivity(), customMetadata);
                break;

            case R.id.assistir_video_tutorial:
                startTutorialFromOverflowMenuVideoYoutube(getActivity());
                break;

            case R.id.action_header_inline:
                // These two items behave like radio buttons: choosing the one already checked
                // changes nothing, and the header mode can only change by choosing the other.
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
                // The setter also stores the new value in its field, so onPrepareOptionsMenu shows
                // the same state the next time the menu opens.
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
                // Any id not handled here is passed to the superclass, whose result is returned.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResultListner(final boolean result) {

        // true hides the list and false shows it again. INVISIBLE keeps the list's space in the
        // layout, so the surrounding views do not shift.
        if (result) {
            mRecyclerView.setVisibility(View.INVISIBLE);

        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
