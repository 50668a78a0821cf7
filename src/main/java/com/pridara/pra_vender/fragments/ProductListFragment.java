/*
 * Shows the product catalogue in a paged RecyclerView and lets the user narrow it by typed search
 * text and by a brand filter dialog, with the chosen brands listed in a horizontal strip above the
 * list. Boolean mode flags read from the host activity's intent pick the toolbar theme and are
 * passed to the adapter. Every load goes through loadProductsFromDatabase, which sets the page on
 * Product, runs Product's query and hands Product.listForView to populate. Search text, page and
 * brand filter live in static state on Product, and the brand lists, adapter and flags here are
 * static too, so they outlast a single fragment instance. LoadBrands must run before a query so
 * that Product already holds the brand filter.
 */
package com.pridara.pra_vender.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Common.CommCtrl;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UIProgressDialog;
import com.pridara.pra_vender.Utils.UtilColor;
import com.pridara.pra_vender.Utils.UtilCore;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.activity.ProductListActivity;
import com.pridara.pra_vender.adapter.EndlessRecyclerOnScrollListener;
import com.pridara.pra_vender.adapter.ProductListAdapter;
import com.pridara.pra_vender.database.models.Product;
import com.pridara.pra_vender.procedures.Brands;
import com.helpshift.Helpshift;
import com.rey.material.widget.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tourguide.tourguide.TourGuide;

public class ProductListFragment extends DefaultFragment {

    private boolean isAlreadyOpen;
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private EndlessRecyclerOnScrollListener scrollListener;

    /**
     * Screen modes read from the launching intent; setupColor ranks them when more than one is
     * set, and all four are handed to the adapter.
     */
    private boolean mModeVendasCatalogo;
    private boolean mModeEstoqueCatalogo;
    private boolean mModePedidoCatalogo;
    private boolean mModeEntregaCatalogo;

    private TourGuide mTutorialHandlerSearch;
    private TourGuide mTutorialHandlerFilter;
    private ViewTreeObserver mViewTreeObserver;
    private boolean mTutorialSearchAlreadyShow;
    private boolean mTutorialFilterAlreadyShow;

    private Long mVendaId;
    private long mOrderId;
    /**
     * Public and static so that the static LoadBrands can read it; a value above 0 limits the
     * catalogue to one supplier's brand.
     */
    public static long mOrderIdSupplier;
    private long mOrderProductCodeId;

    /**
     * Static, so it is shared by every instance of this fragment; setupViews empties the previous
     * one before replacing it.
     */
    private static ProductListAdapter mAdapter;
    private static LinearLayout mViewnoResults;
    private FloatingActionButton mRefreshButton;

    private static MenuItem mSearchMenuItem;
    private static MenuItem mFilterMenuItem;
    private View mFragmentView;
    /**
     * Page that the paging listener is set back to when the search text drops to two characters or
     * fewer.
     */
    private static int productsAllPage = 1;

    /**
     * Names of the selected brands offered in the filter dialog; LoadBrands rebuilds it only while
     * it is empty, so ClearFilterBrands is what forces a reload.
     */
    private static List<String> filterBrands  = new ArrayList<>();
    /**
     * One-entry list used as the brand filter in supplier mode.
     */
    private static List<String> filterBrandsTemp  = new ArrayList<>();

    /**
     * Brands ticked in the dialog; being static, they are redrawn in the strip when a new view is
     * created.
     */
    private static List<String> checkedBrands = new ArrayList<>();
    /**
     * True until populate receives a non-empty list; while true, an empty result shows the refresh
     * layout instead of the list.
     */
    private static boolean firstTime = true;
    static Brands brand = new Brands();
    /**
     * Set after brand.Get() runs, so the brand query runs at most once until onCreate or onResume
     * resets it.
     */
    static Boolean hasLoadedAlready = false;

    public static final int REQUEST_PRODUCT_FOR_SALE = 123;
    /**
     * Holds the same names as checkedBrands as keys; it is rebuilt only when the dialog's OK
     * button is pressed.
     */
    private Map<String, Boolean> mMap = new HashMap<String, Boolean>();
    private LinearLayout mScroll = null;
    private HorizontalScrollView mScrollWrapper = null;

    /**
     * After this, the next LoadBrands call with no supplier id rebuilds filterBrands from the
     * brand list.
     */
    public static void ClearFilterBrands(){
        Log.i("Sincro", "ProductListActivity: StandardSetup() hasNewBrand");
        filterBrands.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.bncProtect(getActivity().getApplicationContext());
        setHasOptionsMenu(true);
        // Lets the first LoadBrands of this screen fetch the brands again rather than reuse the
        // cached list.
        hasLoadedAlready = false;
        mActivity = getActivity();

        mKeyPreferenceVideoTutorial = mActivity.getResources().getString(R.string.preferences_video_tutorial_catalogo);
        startTutorialVideoYoutube(mActivity, false);

        // A new screen starts with no search text and treats its first empty result as "no data",
        // which shows the refresh button.
        firstTime = true;
        Product.setTextForSearch("");

        AppCore.dal().verifyProductSearch();

        Intent intent = getActivity().getIntent();
        // Missing extras read as false, so an intent without any of these flags opens the plain
        // catalogue.
        mModeVendasCatalogo = intent.getBooleanExtra(getActivity().getResources().getString(R.string.retorno_adicionar_itens), false);
        mModeEstoqueCatalogo = intent.getBooleanExtra(getActivity().getResources().getString(R.string.selecao_de_produto_estoque), false);
        mModePedidoCatalogo = intent.getBooleanExtra(getActivity().getResources().getString(R.string.selecao_conferencia_itens), false);
        mModeEntregaCatalogo = intent.getBooleanExtra(getActivity().getResources().getString(R.string.catalogo_venda_entrega), false);

        // Missing id extras default to -1; mOrderIdSupplier only counts when it is above 0.
        mVendaId = intent.getLongExtra(getActivity().getResources().getString(R.string.retorno_adicionar_id_venda), -1);
        mOrderId = intent.getLongExtra("orderId", -1);
        mOrderIdSupplier = intent.getLongExtra("orderIdSupplier", -1);
        mOrderProductCodeId = intent.getLongExtra("orderProductCodeId", -1);
        // Runs last because setupColor reads the mode flags set above.
        setupColor();
    }

    /**
     * Casts the host to ProductListActivity, so any other host activity throws ClassCastException
     * here.
     */
    public void setupColor(){
        ProductListActivity productListActivity = ((ProductListActivity)getActivity());
        // The first matching branch wins: order mode beats stock mode, and sales plus delivery
        // beats sales alone. For example, delivery set without sales falls through to
        // CatalogoTheme.
        if(mModePedidoCatalogo) {
            productListActivity.setTheme(R.style.PedidoTheme);
            UtilColor.setupActivityColor(productListActivity, productListActivity.getToolbar());
        }else if(mModeEstoqueCatalogo) {
            productListActivity.setTheme(R.style.EstoqueTheme);
            UtilColor.setupActivityColor(productListActivity, productListActivity.getToolbar());
        }else if (mModeVendasCatalogo && mModeEntregaCatalogo) {
            productListActivity.setTheme(R.style.EntregaTheme);
            UtilColor.setupActivityColor(productListActivity, productListActivity.getToolbar());
        }else if(mModeVendasCatalogo) {
            productListActivity.setTheme(R.style.VendaTheme);
            UtilColor.setupActivityColor(productListActivity, productListActivity.getToolbar());
        }
        else {
            productListActivity.setTheme(R.style.CatalogoTheme);
            UtilColor.setupActivityColor(productListActivity, productListActivity.getToolbar());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_product_list, container, false);
        setupViews(savedInstanceState);

        // The search tutorial is registered only when this stored preference reads true. The
        // listener is then fired once by hand so that it runs without waiting for a real layout
        // pass.
        mTutorialSearchAlreadyShow = UtilCore.readPreferences(getActivity(), getActivity().getResources().getString(R.string.preferences_tutorial_product_list_fragment_search));
        if(mTutorialSearchAlreadyShow) {
            setupTourGuide();
            mViewTreeObserver.dispatchOnGlobalLayout();
        }

        return mFragmentView;
    }

    private void setupViews(Bundle savedInstanceState) {
        // Views and the adapter are built on every view creation, after a state restore too, as
        // the new view needs its adapter and listeners. mAdapter is static, so an earlier
        // instance's adapter is emptied before it is replaced.
        mScrollWrapper = (HorizontalScrollView) mFragmentView.findViewById(R.id.brands_scroll);
        mScroll = (LinearLayout) mFragmentView.findViewById(R.id.scroll_container);
        // Clears the old adapter's rows before it is dropped, since other code may still hold that
        // static reference.
        if(mAdapter != null && mAdapter.getItemCount() > 0){
            mAdapter.clearProducts();
        }

        mAdapter = new ProductListAdapter(mActivity, mModeEntregaCatalogo, mModeVendasCatalogo, mVendaId,
                mModeEstoqueCatalogo, mModePedidoCatalogo, mOrderId, mOrderProductCodeId);

        mRecyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager llm = new LinearLayoutManager(mActivity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any drag or fling hides the keyboard, so it does not cover the list while the
                // user scrolls.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    UtilViews.hideSoftKeyboard(mActivity);
                }
            }
        });

        // Paging listener: each new page requested by the scroll is loaded only while no search
        // text longer than two characters is active.
        scrollListener = new EndlessRecyclerOnScrollListener(llm) {
            public void onLoadMore(int current_page) {
                Log.i("PravenderAPP", String.valueOf(current_page));
                // A search loads all its rows at once (page 0): it has no next page.
                if (Product.textForSearch.length() <= 2) {
                    loadProductsFromDatabase(current_page);
                }
            }
        };
        mRecyclerView.setOnScrollListener(scrollListener);
        // Draws the strip from the brands kept from an earlier instance, then loads the brand
        // filter before the first page so that the query already uses it.
        populateBrandScroll(checkedBrands);
        LoadBrands();
        loadProductsFromDatabase(1);
    }
    
    /**
     * Shows the empty-state panel and the refresh button. Both views are looked up again on every
     * call, so goneRefreshLayout can only hide them after this has run once.
     */
    public void setRefreshLayout(){
        mViewnoResults = (LinearLayout) mFragmentView.findViewById(R.id.noResults);
        mRefreshButton = (FloatingActionButton) mFragmentView.findViewById(R.id.refreshButton);

        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("PravenderAPP", "ProductListActivity: setOnClickListener()");
                // Disabled at once so that repeated taps do not start the reset twice.
                mRefreshButton.setEnabled(false);
                UIProgressDialog progress = new UIProgressDialog(mActivity);
                progress.showProgress();
                // Rebuilds the product search table and sets a forced-sync value in AppData. It
                // then closes the activity, so the list is rebuilt the next time the screen is
                // opened.
                AppCore.dal().createSearchProductTable();
                AppData.setForceSynchro(7);
                progress.dismissProgress();
                try {
                    Toast.makeText(mActivity, "Verifique sua internet e aguarde...", Toast.LENGTH_LONG).show();
                    // finish() runs inside try so that a failure is logged to Crashlytics instead
                    // of crashing the click.
                    mActivity.finish();
                } catch (Exception e) {
                    UtilCore.crashlyticsLogException(e);
                }
            }
        });

        mRefreshButton.setClickable(true);
        mRefreshButton.setVisibility(View.VISIBLE);
        mViewnoResults.setVisibility(View.VISIBLE);
    }
    
    /**
     * The null checks cover the case where setRefreshLayout never ran and the fields were never
     * assigned.
     */
    public void goneRefreshLayout(){

        if(mViewnoResults != null) {
            mViewnoResults.setVisibility(View.GONE);

        }

        if(mRefreshButton != null) {
            mRefreshButton.setClickable(false);
            mRefreshButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
        CommCtrl.Locked();
        // Returning to the screen lets the next LoadBrands run the brand query again.
        hasLoadedAlready = false;
        Log.i("PraVenderAPP", "ProductListActivity: onResume()");
    }
    
    /*
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_product_list, menu);
        Log.i("PraVenderAPP", "ProductListActivity: onCreateOptionsMenu()");

        mSearchMenuItem = menu.findItem(R.id.search);
        mFilterMenuItem = menu.findItem(R.id.filter);

        if (mOrderIdSupplier > 0) {
            mFilterMenuItem.setVisible(false);
        }

        // This hides the filter entry on every path, whatever the supplier check above decided.
        mFilterMenuItem.setVisible(false);

        SearchView mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Opening the search field removes the search tutorial overlay if one is showing.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if (mTutorialHandlerSearch != null){
                        mTutorialHandlerSearch.cleanUp();
                    }
                } catch (Exception e){ e.printStackTrace(); }
            }
        });
        mSearchView.setQueryHint("Pesquise aqui...");
        mSearchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.i("PraVenderAPP", "ProductListActivity: onQueryTextSubmit()");
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i("PraVenderAPP", "ProductListActivity: onQueryTextChange()");

                // Searching starts from the third character; shorter text restores the full list
                if (newText.length() <= 2) {
                    // Below three characters the list returns to normal paging. It reloads from
                    // page 1 only if a search was active, so typing the first two characters does
                    // not requery.
                    scrollListener.currentPage = productsAllPage;
                    if (Product.textForSearch.length() > 0) {
                        Product.setTextForSearch("");
                        LoadBrands();
                        loadProductsFromDatabase(1);
                    }

                } else if (newText.length() > 2) {
                    // Each change of three or more characters sets the new text, reloads the brand
                    // filter and loads page 0, which replaces the list with the search results.
                    Product.setTextForSearch(newText);
                    LoadBrands();
                    loadProductsFromDatabase(0);
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("PraVenderAPP", "ProductListActivity: onOptionsItemSelected(Item: " + item + ")");
        boolean returnValue = true;
        switch (item.getItemId()) {
            // Sends the screen name and mode as Helpshift metadata. Sales mode is checked first,
            // so delivery-plus-sales reports "vendas catalogo", and the plain catalogue sends no
            // "modo" key.
            case R.id.ajuda:
                HashMap customMetadata = new HashMap();
                customMetadata.put("tela", "ProductListFragment");
                if (mModeVendasCatalogo) {
                    customMetadata.put("modo", "vendas catalogo");
                }
                else if (mModeEstoqueCatalogo) {
                    customMetadata.put("modo", "estoque catalogo");
                }
                else if (mModePedidoCatalogo) {
                    customMetadata.put("modo", "pedido catalogo");
                }
                Helpshift.showFAQs(getActivity(), customMetadata);
                break;
            case R.id.assistir_video_tutorial:
                startTutorialFromOverflowMenuVideoYoutube(mActivity);
                break;
            case R.id.passo_a_passo:
                // Resets both tutorial flags to false, then dispatches a global layout pass on the
                // window's decor view.
                UtilCore.saveEditPreferences(getActivity(), getActivity().getResources().getString(R.string.preferences_tutorial_product_list_fragment_filter), false);
                UtilCore.saveEditPreferences(getActivity(), getActivity().getResources().getString(R.string.preferences_tutorial_product_list_fragment_search), false);
                isAlreadyOpen = false;
                this.showTourGuide();
                getActivity().getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
                break;
            // Any exception while clearing the tutorial or building the dialog is printed instead
            // of thrown.
            case R.id.filter:
                try {
                    if (mTutorialHandlerFilter != null){
                        mTutorialHandlerFilter.cleanUp();
                    }
                    showFilterDialog();
                } catch (Exception e){e.printStackTrace(); }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Static reference to the dialog view currently shown; the Clean and OK listeners read their
     * rows from it.
     */
    private static View mDialogView;

    @UiThread
    private void showFilterDialog() {
        Log.i("PraVenderAPP", "ProductListActivity: showFilterDialog()");
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(mActivity);

        mDialogView = mActivity.getLayoutInflater().inflate(R.layout.view_filter_dialog, null);
        mDialogBuilder.setView(mDialogView);

        LinearLayout container = (LinearLayout) mDialogView.findViewById(R.id.brands_container);

        container.removeAllViewsInLayout();
        // Only the length of this array is used; it sets the number of rows to one per entry in
        // filterBrands.
        final String checked[] = new String[ filterBrands.size() ];
        for (int i = 0; i < checked.length; i++) {
            final String brandName = filterBrands.get(i);
            LinearLayout brandWrapper = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.view_brandfilter_item, null).findViewById(R.id.brand_wrapper);
            TextView brand =  (TextView) brandWrapper.findViewById(R.id.brand_text);

            // Each row is 35dp high, converted to pixels for the current screen; at a density of
            // 2.0 this gives 70px.
            int rowHeightDp = 35;
            int rowHeightPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowHeightDp, this.getResources().getDisplayMetrics());

            brandWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeightPixel));
            brand.setText(brandName);

            // A row starts ticked when its brand name is in mMap or in checkedBrands.
            if((!mMap.isEmpty() || checkedBrands.size() > 0) && (mMap.containsKey(brandName) || checkedBrands.contains(brandName))) {
                CheckBox cb = (CheckBox) brandWrapper.findViewById(R.id.brand_checkbox);
                cb.setChecked(true);
            }

            if(brandWrapper.getParent() == null) {
                container.addView(brandWrapper);
            }
        }


        final TextView clean  = (TextView) mDialogView.findViewById(R.id.clean);  
        // Clean only unticks the rows; nothing changes until OK is pressed.
        clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("PraVenderAPP", "ProductListActivity: showFilterDialog() - onClick limpar");
                LinearLayout container = (LinearLayout) mDialogView.findViewById(R.id.brands_container);
                for (int i = 0; i < container.getChildCount(); i++) {
                    CheckBox cb = (CheckBox) container.getChildAt(i).findViewById(R.id.brand_checkbox);
                    cb.setChecked(false);
                }

            }
        });

        mDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.i("PraVenderAPP", "ProductListActivity: showFilterDialog() - onClick cancelar");
            }
        });

        // Rebuilds checkedBrands and mMap from the ticked rows, redraws the strip and clears
        // Product's selection. It then requeries and replaces the list.
        mDialogBuilder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("PraVenderAPP", "ProductListActivity: showFilterDialog() - onClick ok");

                LinearLayout container = (LinearLayout) mDialogView.findViewById(R.id.brands_container);
                TextView tv;
                CheckBox cb;
                String brand;
                checkedBrands.clear();
                mMap = new HashMap<>();
                for (int i = 0; i < container.getChildCount(); i++) {
                    //Pega o text da marca
                    tv = (TextView) container.getChildAt(i).findViewById(R.id.brand_text);
                    brand = tv.getText().toString();
                    //Pega o estado daquela marca
                    cb = (CheckBox) container.getChildAt(i).findViewById(R.id.brand_checkbox);
                    final Boolean checked = cb.isChecked();
                    if (checked) {
                        mMap.put(brand, checked);
                        checkedBrands.add(brand);
                    }
                }
                
                populateBrandScroll( checkedBrands );

                Product.clearSelection();
                // With nothing ticked, the filter falls back to every brand in filterBrands rather
                // than to none.
                Product.setBrandsForFilter(checkedBrands.size() > 0 ? checkedBrands : filterBrands);

                // Queries directly with Product's current page and search text, without going
                // through loadProductsFromDatabase.
                Product.getProducts();
                populate(Product.listForView());

            }
            
        });

        mDialogBuilder.show();
            
    }

    /**
     * Must run on the UI thread because it changes views and the adapter.
     */
    @UiThread
    void populate(List<Product> productsParam) {

        Log.i("PraVenderAPP", "ProductListActivity: populate()");
        // Only the first load treats an empty or null result as missing data: the refresh layout
        // shows and the adapter is left untouched. Later empty results are passed to the adapter
        // like any other list.
        if (firstTime){
            if ( productsParam == null || productsParam.size() == 0 ) {
                setRefreshLayout();
                return;
            }
        }
        // The first non-empty list switches this off for good in this screen, and the refresh
        // layout is hidden from then on.
        firstTime = false;
        goneRefreshLayout();
        Log.i("PraVenderAPP", "ProductListActivity: populate() mAdapter.setProducts(productsParam)");
        mAdapter.setProducts(productsParam);
    }

    /**
     * Page 0 is used for search results and pages from 1 up for normal paging; both run on the
     * calling thread.
     */
    void loadProductsFromDatabase(int page) {

        Log.i("PraVenderAPP", "ProductListActivity: loadProductsFromDatabase()");
        Product.setPage(page);
        Product.getProducts();
        populate (Product.listForView());
    }

   /**
    * Static so that code outside this fragment can refresh the brand filter. It only sets state on
    * Product and never queries products itself.
    */
   public static void LoadBrands() {

        Log.i("PraVenderAPP", "ProductListActivity: LoadBrands() filterBrands.size() = " + filterBrands.size());
        // Supplier mode: the filter becomes just the fantasy name of the brand tied to
        // mOrderIdSupplier, and filterBrands is left alone.
        if (mOrderIdSupplier > 0) {
            Brands brands = new Brands();
            brands.tblBrands.setIdSupplier(mOrderIdSupplier);
            filterBrandsTemp.clear();
            filterBrandsTemp.add(brands.tblBrands.getFantasy_name());
            Product.setBrandsForFilter(filterBrandsTemp);
        }
        else if (filterBrands.size() <= 0) {
            filterBrands.clear();
            // The static brand object caches the query result. Once loaded, later calls reuse
            // brand.list until hasLoadedAlready is reset.
            if (!hasLoadedAlready) {
                brand.Get();
                hasLoadedAlready = true;
            }

            // Only brands whose selected flag is true go into the filter, under their
            // getFantasy_nameMKSpecial name.
            for (Brands.tbl_brands tblBrand : brand.list) {
                if (tblBrand.getSelected())
                    filterBrands.add(tblBrand.getFantasy_nameMKSpecial());
            }

            Product.setBrandsForFilter(filterBrands);
        }

    }

    @UiThread
    public void populateBrandScroll(List<String> brands) {
        Log.i("PraVenderAPP", "ProductListActivity: populateBrandScroll()");

        // An empty list hides the strip; the views left inside mScroll are not removed.
        if (brands.isEmpty()  && mScroll != null) {
            Log.i("PraVenderAPP", "ProductListActivity: populateBrandScroll() if(brands.isEmpty())");
            mScrollWrapper.setVisibility(HorizontalScrollView.GONE);
            mScrollWrapper.invalidate();
            return;
        }
        if    (mScroll != null) {
            Log.i("PraVenderAPP", "ProductListActivity: populateBrandScroll() if(mScroll != null)");
            mScroll.removeAllViews();
            int count = 0;
            for (String brandName: brands) {
                    TextView tv = new TextView(mActivity);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int headerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                    llp.setMargins(0, 0, headerPadding, 0);
                    tv.setLayoutParams(llp);
                    tv.setTextAppearance(mActivity, R.style.ScrollText);
                    tv.setText(brandName);
                    mScroll.addView(tv);
                    // A divider is added after every name except the last. For example, three
                    // brands give five views: A | B | C.
                    if (count + 1 < brands.size()) {
                        TextView divider = new TextView(mActivity);
                        LinearLayout.LayoutParams llpDiv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llpDiv.setMargins(0, 0, headerPadding, 0);
                        divider.setLayoutParams(llpDiv);
                        divider.setTextAppearance(mActivity, R.style.ScrollText);
                        divider.setText("|");
                        mScroll.addView(divider);

                    }
                count++;
            }

            mScrollWrapper.setVisibility(HorizontalScrollView.VISIBLE);

            mScrollWrapper.invalidate();

        }
        return;
    }


    /**
     * Registers a listener that calls showTourGuide after each global layout of the window. Every
     * call adds another listener, and none is ever removed here.
     */
    public void setupTourGuide() {

        mViewTreeObserver = getActivity().getWindow().getDecorView().getViewTreeObserver();
        // A ViewTreeObserver that is no longer alive would throw if a listener were added, so
        // registration is skipped in that case.
        if (mViewTreeObserver.isAlive()) {
            mViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    showTourGuide();
                }
            });
        }

    }

    public void showTourGuide() {

    }

}
