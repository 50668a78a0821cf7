/*
 * Shows the stock list with totals of units and estimated value, and lets the user filter the list
 * from a search field in the toolbar. onCreate runs database checks and the tutorial prompt each
 * time the fragment is created. Each onResume builds a new Inventories snapshot, and both the
 * bottom totals and a new EstoqueListAdapter read from it. Text typed in the SearchView goes to
 * the adapter's filter, and onResultListner hides or shows the list depending on whether anything
 * matched. If the totals cannot be computed, the info bar is hidden instead.
 */
package com.pridara.pra_vender.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.Inventories;
import com.pridara.pra_vender.Utils.Inventory;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.adapter.EstoqueListAdapter;
import com.pridara.pra_vender.database.dal.updateDatabaseVersion;
import com.pridara.pra_vender.interfaces.OnFragmentListner;
import com.helpshift.Helpshift;

import java.util.HashMap;
import java.util.List;

public class EstoqueListFragment extends DefaultFragment implements SearchView.OnQueryTextListener, OnFragmentListner {
    public static int REQUEST_PRODUCT_FOR_INVENTORY = 2364;
    private View mFragmentView;
    private RecyclerView mRecyclerView;
    private EstoqueListAdapter mAdapter;
    private TextView mTextViewQuantidadeNoEstoque;
    private TextView mTextViewValorEstimadoEstoque;
    private LinearLayout mLL_info_estoque;
    private FloatingActionButton mFloatingActionButton;
    private SearchView mSearchView;
    private MenuItem mSearchMenu;
    /**
     * Null until the first resume or the first setupBottomLayout call; replaced by a new snapshot
     * on every resume.
     */
    private Inventories inventories = null;

    public EstoqueListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.bncProtect(getActivity().getApplicationContext());
        // Without this, onCreateOptionsMenu is not called and the search and help items never
        // appear.
        setHasOptionsMenu(true);
        // Assigns the base class's tutorial preference key for this screen before the tutorial
        // call.
        mKeyPreferenceVideoTutorial = getActivity().getResources().getString(R.string.preferences_video_tutorial_estoque);
        startTutorialVideoYoutube(getActivity(), false);
        // Both database checks run each time the fragment is created, before any view exists.
        AppCore.dal().verifyProductSearch();
        updateDatabaseVersion.acertaInventoryProductCodeDuplicado();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mFragmentView = inflater.inflate(
                R.layout.fragment_list_estoque, container, false);

        mRecyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recycler_view);
        mTextViewQuantidadeNoEstoque = (TextView) mFragmentView.findViewById(R.id.text_view_quantidade_no_estoque);
        mTextViewValorEstimadoEstoque = (TextView) mFragmentView.findViewById(R.id.text_view_valor_estimado_estoque);
        mLL_info_estoque = (LinearLayout) mFragmentView.findViewById(R.id.linear_layout_info_estoque);
        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
        try {
            // Inventories is rebuilt on each resume so totals and list reflect changes made
            // elsewhere. If the constructor fails, the error is logged and the screen is closed
            // rather than showing a stale or missing list.
            inventories = new Inventories();
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
            getActivity().finish();
            return;
        }
        // Totals are filled before the list, so both read the same new snapshot.
        setupBottomLayout();
        setupRecyclerView();
    }

    /**
     * This method is public and builds the snapshot itself if it is called before any resume.
     */
    public void setupBottomLayout() {
        // Setup bottom view info
        try {
            // If the constructor fails here, inventories stays null. The next block then throws on
            // the null reference, and its catch handles that by hiding the info bar.
            if (inventories == null)
                inventories = new Inventories();
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
        }
        try {
            mTextViewQuantidadeNoEstoque.setText(inventories.getTotalAmount() + " un.");
            // The unit count gets an " un." suffix; the value is turned into text, formatted as
            // money and prefixed with "R$ ".
            mTextViewValorEstimadoEstoque.setText("R$ " + UtilCore.formatStringToMoney("" + inventories.getTotalValue()));
        } catch (Exception e) {
            UtilCore.crashlyticsLogException(e);
            // Fallback when the totals fail: the info bar is hidden, and any error here is only
            // logged, so the screen still opens.
            try {
                mLL_info_estoque.setVisibility(View.GONE);
                mFloatingActionButton = (FloatingActionButton) mFragmentView.findViewById(R.id.fab);
                mFloatingActionButton.setBottom(R.dimen.fab_margin);
            } catch (Exception ex) {
                UtilCore.crashlyticsLogException(ex);
            }
        }
    }

    private void setupRecyclerView() {
        // The layout manager and adapter are set again on each resume.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The keyboard is hidden as soon as the user starts scrolling or flinging the list. The
        // listener of an earlier resume is dropped first.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    UtilViews.hideSoftKeyboard(getActivity());
                }
            }
        });
        // A new adapter is built over the fresh list and starts without any filter applied to the
        // previous adapter.
        List<Inventory> list = inventories.getInventories();
        mAdapter = new EstoqueListAdapter(this, list);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu so that only the items from menu_estoque show.
        menu.clear();
        inflater.inflate(R.menu.menu_estoque, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchMenu = menu.findItem(R.id.search);
        mSearchView = (SearchView) mSearchMenu.getActionView();
        // Ties the field to the activity's searchable configuration; typed text still reaches this
        // fragment through the query text listener.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint("Pesquise aqui...");
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.ajuda:
                // The "tela" metadata tags the help request with this screen's name.
                HashMap customMetadata = new HashMap<>();
                customMetadata.put("tela", "EstoqueListFragment");
                Helpshift.showFAQs(getActivity(), customMetadata);
                break;
            case R.id.assistir_video_tutorial:
                startTutorialFromOverflowMenuVideoYoutube(getActivity());
                break;
            default:
                // Items not handled here go to the base class.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Each change in the search text filters the adapter, and clearing the field filters with an
     * empty string. Returning false keeps the SearchView's default handling.
     */
    public boolean onQueryTextChange(String search) {
        if (search.isEmpty())
            ((EstoqueListAdapter) mRecyclerView.getAdapter()).getFilter().filter("");
        else
            ((EstoqueListAdapter) mRecyclerView.getAdapter()).getFilter().filter(search);
        return false;
    }

    /**
     * Filtering already happens while typing, so submit does nothing here; returning false lets
     * the SearchView run its default submit action.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onResultListner(boolean noResults) {
        // The adapter passes true when the filter matched nothing, and the list is then hidden.
        if (noResults)
            mRecyclerView.setVisibility(View.INVISIBLE);
        else
            mRecyclerView.setVisibility(View.VISIBLE);
    }
}
