/*
 * Shows one of three order lists in a RecyclerView with section headers, picked by the int mode
 * given to newInstance. Settings go from the argument bundle into the mDefault* fields in
 * onCreate; onResume then calls setupRecyclerView, which reloads the shared static Orders, builds
 * a PedidosListAdapter and pushes the header, margin, refresh and layout settings into it. The
 * options menu shows those fields as checkable items, and its setters write changes back to the
 * same fields, so they are applied again on the next resume. Typing in the action bar SearchView
 * filters the adapter, and onResultListner hides or shows the list.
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
import com.pridara.pra_vender.Utils.Orders;
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.activity.PedidosActivity;
import com.pridara.pra_vender.adapter.PedidosListAdapter;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.helpshift.Helpshift;
import com.tonicartos.superslim.LayoutManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Serves as the list's options-menu handler, as the search listener of the SearchView, and as the
 * OnFragmentListner handed to each adapter it creates.
 */
public class PedidosListaFragment extends DefaultFragment implements OnFragmentListner, SearchView.OnQueryTextListener {
    private static final String KEY_ENDLESS_SCROLL = "key_endless_scroll";
    private static final String KEY_SWIPE_TO_REFRESH = "key_swipe_to_refresh";
    private static final String KEY_IN_LINE_HEADER = "key_in_line_header";
    private static final String KEY_HEADER_STICK = "key_header_stick";
    private static final String KEY_MARGINS_FIXED = "key_margins_fixed";
    /**
     * Key for the int list mode (0, 1 or 2) read in onCreate; the string value differs from the
     * constant's name, so match on the constant, not the text.
     */
    private static final String KEY_MODE_PEDIDO = "key_mode_estoque";
    private static final String KEY_DEFAULT_LINEAR_LAYOUT = "key_default_linear_layout";
    private static final String KEY_DEFAULT_DEBUG_MODE = "key_default_debug_mode";

    private RecyclerView mRecyclerView;
    private PedidosListAdapter mAdapter;
    private Toast mToast = null;

    /**
     * Bit flags for the adapter's header display: one header mode bit combined with the optional
     * sticky bit. It starts at 0 and, as an instance field, keeps its value across resumes.
     */
    private int mHeaderDisplay;
    private boolean mDefaultHeaderStick;
    private boolean mDefaultMarginsFixed;
    private boolean mDefaultSwipeToRefresh;
    private boolean mDefaultEndlessScroll;
    private boolean mDefaultInLineHeader;
    private boolean mDefaultLinearLayout;
    private boolean mDefaultDebugMode;
    private int mDefaultPedidoMode;

    private LayoutManager mLayoutManager;
    private Menu mMenu;
    private MenuItem mSearchMenu;
    private SearchView mSearchView;

    private  View mFragmentView;
    private Random mRng = new Random();

    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Static, so every instance of this fragment shares the last Orders loaded by any of them.
     */
    private static Orders mOrders = null;

    /**
     * Instances should come from here: onCreate reads every key with getArguments() and does not
     * check for a null bundle.
     */
    public static final PedidosListaFragment newInstance(boolean isHeadersStick, boolean isMarginsFixed, boolean isInLineHeader, boolean isPullToRefresh, boolean isEndlessScrollView, boolean isDefaultLinearLayout, boolean isDebugMode, int mode) {
        PedidosListaFragment f = new PedidosListaFragment();
        // Sized for the eight entries put below.
        Bundle args = new Bundle(8);

        args.putBoolean(KEY_HEADER_STICK, isHeadersStick);
        args.putBoolean(KEY_MARGINS_FIXED, isMarginsFixed);
        args.putBoolean(KEY_IN_LINE_HEADER, isInLineHeader);
        args.putBoolean(KEY_SWIPE_TO_REFRESH, isPullToRefresh);
        args.putBoolean(KEY_ENDLESS_SCROLL, isEndlessScrollView);
        args.putBoolean(KEY_DEFAULT_LINEAR_LAYOUT, isDefaultLinearLayout);
        args.putBoolean(KEY_DEFAULT_DEBUG_MODE, isDebugMode);
        args.putInt(KEY_MODE_PEDIDO, mode);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called again in onResume, so it runs both on creation and on every return to the screen.
        AppCore.bncProtect(getActivity().getApplicationContext());

        mDefaultHeaderStick = getArguments().getBoolean(KEY_HEADER_STICK);
        mDefaultMarginsFixed = getArguments().getBoolean(KEY_MARGINS_FIXED);
        mDefaultInLineHeader = getArguments().getBoolean(KEY_IN_LINE_HEADER);
        mDefaultSwipeToRefresh = getArguments().getBoolean(KEY_SWIPE_TO_REFRESH);
        mDefaultEndlessScroll = getArguments().getBoolean(KEY_ENDLESS_SCROLL);
        mDefaultLinearLayout = getArguments().getBoolean(KEY_DEFAULT_LINEAR_LAYOUT);
        mDefaultDebugMode = getArguments().getBoolean(KEY_DEFAULT_DEBUG_MODE);
        mDefaultPedidoMode = getArguments().getInt(KEY_MODE_PEDIDO);

        // The preference key field is assigned before the tutorial call on the next line.
        mKeyPreferenceVideoTutorial = getActivity().getResources().getString(R.string.preferences_video_tutorial_pedidos);
        startTutorialVideoYoutube(getActivity(), false);

        setupColor();

        AppCore.dal().verifyProductSearch();

    }

    /**
     * Casts the host to PedidosActivity, so this fragment throws ClassCastException in any other
     * activity.
     */
    private void setupColor(){
        PedidosActivity pedidosActivity = (PedidosActivity) getActivity();

        pedidosActivity.setTheme(R.style.PedidoTheme);

        UtilColor.setupActivityColor(pedidosActivity, pedidosActivity.getToolbar());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        mFragmentView = inflater.inflate(R.layout.fragment_list_default, container, false);


        // Both views are kept in fields because setupRecyclerView, run later from onResume, needs
        // them.
        mRecyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recycler_view);
        mSwipeRefresh = (SwipeRefreshLayout) mFragmentView.findViewById(R.id.swipeContainer);

        return mFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
        setupRecyclerView();
    }

    /**
     * This is called from onResume, so it runs every time the screen comes back. Each call makes a
     * new layout manager and adapter and replaces the scroll listener of the RecyclerView.
     */
    public void setupRecyclerView () {

        // A new layout manager is needed because the RecyclerView is given a new adapter each time
        // as well.
        mLayoutManager = new LayoutManager(getActivity());

        try {
        // A fresh Orders is loaded on every resume, so lists changed in other screens show up.
        // mOrders is static and is shared by every instance of this fragment. If loading throws,
        // the error is logged and the host activity is closed, as below.
        mOrders = new Orders();
            mOrders.cleanEmptyOrders();
         }catch (Exception ex){
            UtilCore.crashlyticsLogException(ex);
            getActivity().finish();
            return;
        }

        try {
            // 0: unsent orders, 1: orders to receive, 2: closed orders
            switch (mDefaultPedidoMode) {
                case 0:
                    mAdapter = new PedidosListAdapter(this, mHeaderDisplay, mOrders.getUnsent());
                    break;
                case 1:
                    mAdapter = new PedidosListAdapter(this, mHeaderDisplay, mOrders.getReceivable());
                    break;
                case 2:
                    mAdapter = new PedidosListAdapter(this, mHeaderDisplay, mOrders.getClosedOrders());
                    break;
            }
        }catch (Exception ex){
            UtilCore.crashlyticsLogException(ex);
            getActivity().finish();
            return;
        }

        // Order matters: setHeadersSticky sets or clears the sticky bit first, then
        // setInlineHeader adds the header mode while keeping that bit. The adapter was built with
        // the previous mHeaderDisplay, so these calls bring it up to date.
        setLinearLayout(mDefaultLinearLayout);
        setHeadersSticky(mDefaultHeaderStick);
        setMarginsFixed(mDefaultMarginsFixed);
        setInlineHeader(mDefaultInLineHeader);
        setSwipeToRefresh(mDefaultSwipeToRefresh);
        setEndlessScroll(mDefaultEndlessScroll);

        // The listener of an earlier resume is dropped before this one is added.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any drag or fling closes the soft keyboard, for example one left open by the
                // search box.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    UtilViews.hideSoftKeyboard(getActivity());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The enabled state of the swipe layout is set again on every scroll event, so a
                // change to either flag takes effect at the next scroll.
                if (mDefaultSwipeToRefresh || mDefaultEndlessScroll)
                    mSwipeRefresh.setEnabled(true);
                else
                    mSwipeRefresh.setEnabled(false);
            }
        });

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void setSwipeToRefresh(final boolean isSwipeToRefreshEnabled) {
        mDefaultSwipeToRefresh = isSwipeToRefreshEnabled;
        // Each call replaces the refresh listener. The listener uses the argument captured when it
        // was made, not the field, so a later write to mDefaultSwipeToRefresh alone does not
        // change it.
        mSwipeRefresh.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh () {
                if (isSwipeToRefreshEnabled)
                    refreshAsync(0);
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
        // Only turns on the refresh spinner; the argument is not read here.
        mSwipeRefresh.setRefreshing(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or other fragments so the menu holds only this
        // fragment's items.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_list_tutorial, menu);

        mSearchMenu = menu.findItem(R.id.search);
        mSearchView = (SearchView) mSearchMenu.getActionView();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint("Pesquise aqui...");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextChange(String searchFilter) {
        searchFilter = searchFilter.isEmpty() ? "" : searchFilter;

        // Every keystroke, including one that empties the box, sends the full query text to the
        // adapter's filter; returning false lets the SearchView do its default handling.
        mAdapter.getFilter().filter(searchFilter);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering has already happened
        // as the text changed.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time before the menu is shown, so the checkmarks always match the current
        // field values.
        setupDefaultListConfigurationsPopup(menu);
        super.onPrepareOptionsMenu(menu);
    }

    public void setupDefaultListConfigurationsPopup(Menu menu) {
        mMenu = menu;
        MenuItem sticky = mMenu.findItem(R.id.action_sticky);
        sticky.setChecked(mDefaultHeaderStick);

        MenuItem fixedMargins = mMenu.findItem(R.id.action_fixed_margins);
        fixedMargins.setChecked(mDefaultMarginsFixed);

        MenuItem pullToRefresh = mMenu.findItem(R.id.action_swipe_to_refresh);
        pullToRefresh.setChecked(mDefaultSwipeToRefresh);

        MenuItem endelessScrollView = mMenu.findItem(R.id.action_endeless_scrollview);
        endelessScrollView.setChecked(mDefaultEndlessScroll);

        MenuItem headerinline = mMenu.findItem(R.id.action_header_inline);
        MenuItem headerStart = menu.findItem(R.id.action_header_start);
        if (mDefaultInLineHeader) {
            headerinline.setChecked(mDefaultInLineHeader);
        } else {
            headerStart.setChecked(mDefaultInLineHeader);
        }

        MenuItem headergroup = mMenu.findItem(R.id.menu_header_mode);

        // Outside debug mode the layout switches stay hidden, although onCreate and
        // setupRecyclerView still apply their argument values.
        if (!mDefaultDebugMode){
            sticky.setVisible(false);
            fixedMargins.setVisible(false);
            pullToRefresh.setVisible(false);
            endelessScrollView.setVisible(false);
            headergroup.setVisible(false);
        }
    }

    public void setInlineHeader(boolean areInlineHeader) {
        mDefaultInLineHeader = areInlineHeader;
        // 1: inline headers, 2: headers at the start
        if (areInlineHeader) {
            setHeaderMode(LayoutManager.LayoutParams.HEADER_INLINE);
        } else {
            setHeaderMode(LayoutManager.LayoutParams.HEADER_ALIGN_START);
        }
    }

    public void setHeaderMode(int mode) {
        // keep only the sticky flag (0x10) and apply the new mode
        mHeaderDisplay = mHeaderDisplay & LayoutManager.LayoutParams.HEADER_STICKY | mode;
        mAdapter.setHeaderDisplay(mHeaderDisplay);
    }

    public void setHeadersSticky(boolean areHeadersSticky) {
        mDefaultHeaderStick = areHeadersSticky;
        // Sets or clears only the sticky bit; the header mode bit is left unchanged.
        mHeaderDisplay = areHeadersSticky ? mHeaderDisplay | LayoutManager.LayoutParams.HEADER_STICKY
                : mHeaderDisplay & ~LayoutManager.LayoutParams.HEADER_STICKY;
        mAdapter.setHeaderDisplay(mHeaderDisplay);
    }

    public void setMarginsFixed(boolean areMarginsFixed) {
        mDefaultMarginsFixed = areMarginsFixed;
        mAdapter.setMarginsFixed(areMarginsFixed);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean checked = item.isChecked();
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.assistir_video_tutorial:
                startTutorialFromOverflowMenuVideoYoutube(getActivity());
                break;

            case R.id.action_header_inline:
                // The two header items act like radio buttons: choosing the one already checked
                // does nothing.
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
                // Checkbox items flip: if sticky was checked, setHeadersSticky(false) runs and the
                // item is unchecked. The setter also updates the field, so the choice survives the
                // next onResume rebuild.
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
            case R.id.ajuda:
                // The "tela" metadata sent to the FAQ screen carries a fixed name string, not this
                // class's name.
                Map<String, String> customMetadata = new HashMap<String, String>();
                customMetadata.put("tela", "ProductListFragment");
                Helpshift.showFAQs(getActivity(), customMetadata);
                break;
            default:
                // Any unhandled item goes to the parent, and its return value becomes the result.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResultListner(boolean show) {
        // INVISIBLE, not GONE, so the list keeps its place in the layout while hidden.
        int visibility = (show? View.INVISIBLE: View.VISIBLE);
        mRecyclerView.setVisibility(visibility);
    }
}
