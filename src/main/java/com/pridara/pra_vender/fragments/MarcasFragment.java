/*
 * A brand-selection screen whose behaviour is chosen by a string extra on the hosting activity's
 * intent. The extra selects one of four modes: save the selection and go to the menu, return to
 * the product list to filter it, list lead brands that open a web page, or pick one selected brand
 * and return it. onCreate loads the brands and keeps a snapshot. onCreateView sets up the button
 * for the mode, and setupRecyclerView builds the list and adapter. In the two selection modes,
 * each tap re-runs setupSelecaoDeMarcas, which compares the live list with the snapshot to show or
 * hide the button and to set the title.
 */
package com.pridara.pra_vender.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.pridara.pra_vender.API.BrandsSynchro.BrandsDataSynchro;
import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.Application.AppData;
import com.pridara.pra_vender.Common.CommCtrl;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.Utils.UtilViews;
import com.pridara.pra_vender.activity.MenuActivity;
import com.pridara.pra_vender.adapter.MarcasAdapter;
import com.pridara.pra_vender.database.dal.DAL;
import com.pridara.pra_vender.database.models.Brand;
import com.pridara.pra_vender.interfaces.SelecaoDeMarcasAdapterOnTapListener;
import com.pridara.pra_vender.procedures.Brands;

import java.util.ArrayList;
import java.util.List;

public class MarcasFragment extends DefaultFragment {

    /**
     * Same value as Activity.RESULT_OK (-1); it is passed to setResult in the filter and
     * order-brand modes.
     */
    private static final int RESULT_OK = -1;

    private Activity mContext;
    private Button mBtnEnter;

    private String mExtraKey;
    private String mExtraValue;

    private List<Brands.tbl_brands> mListBrands;
    private List<Brands.tbl_brands> mOriginalListBrands;

    private MarcasAdapter mAdapter;
    private RecyclerView recyclerView;

    private Brands mBrands;

    public BrandsDataSynchro mBrandsDataSynchro;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with CommCtrl.Released() in the save handler, which runs only in the
        // MainActivity/MenuFragment mode, just before leaving for MenuActivity.
        CommCtrl.Locked();
        setHasOptionsMenu(true);
        mContext = getActivity();
        AppCore.bncProtect(getActivity().getApplication());
        // The mode comes from the activity's launching intent, not from fragment arguments, under
        // the key stored in R.string.marcas.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            mExtraKey = getResources().getString(R.string.marcas);
            mExtraValue = extras.getString(mExtraKey);
        }
        // The snapshot comes from its own getBrands call, made before setupRecyclerView loads the
        // list the adapter shows; setupSelecaoDeMarcas compares the two to detect a change.
        mOriginalListBrands = getBrands();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCore.bncProtect(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_marcas, container, false);

        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view);
        mBtnEnter = (Button) fragmentView.findViewById(R.id.btnEnter);

        if (mExtraValue.equals("MainActivity") || mExtraValue.equals("MenuFragment")) {
            mBtnEnter.setText(mContext.getResources().getString(R.string.button_save_brands));
            mBtnEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With no connection only a toast is shown; nothing is saved and the screen
                    // stays open.
                    if(!AppCore.verificaConexao()){
                        Toast.makeText(AppData.getContext(), "É necessário uma conexão com a internet", Toast.LENGTH_LONG).show();
                    }else{

                            // mBrands is the instance set by the last getBrands call, in
                            // setupRecyclerView, so Save works on the same list the adapter shows
                            // and the user edited.
                            mBrands.Save();

                            // After saving, the product filter is cleared, the lock is released, a
                            // mandatory server update is flagged and the next-ask value is reset
                            // to 0. Only then is MenuActivity opened and this activity finished.
                            ProductListFragment.ClearFilterBrands();
                            CommCtrl.Released();
                            AppData.setHasUpdateOnServer_Obrigatorio();
                            AppData.setNextUpdateAsk(0);
                            Intent menuIntent = new Intent(getActivity(), MenuActivity.class);
                            startActivity(menuIntent);
                            getActivity().finish();
                    }
                    
                }
            });
        } else if(mExtraValue.equals("ProductListFragment")) {
            mBtnEnter.setText(mContext.getResources().getString(R.string.button_filter_brands));
            mBtnEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent that launched the activity is handed back unchanged as the result
                    // data.
                    Intent intent = getActivity().getIntent();
                    // The screen closes with the result, so the caller applies the filter at once.
                    getActivity().setResult(RESULT_OK, intent);
                    getActivity().finish();
                }
            });
        } else if(mExtraValue.equals("MenuActivity")) {
            try {
                // The tutorial preference key is set before startTutorialVideoYoutube runs. Any
                // exception here, such as a missing support action bar, is swallowed and the rest
                // of the block is skipped.
                mKeyPreferenceVideoTutorial = getActivity().getResources().getString(R.string.preferences_video_tutorial_revendedora);
                startTutorialVideoYoutube(mContext, false);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.deseja_ser_revendedor));
                mBtnEnter.setVisibility(View.GONE);
            } catch (Exception ex) { }

        } else if(mExtraValue.equals("PedidoParaMarcaFragment")) {
            try {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Selecione a marca do pedido");
                // No button in this mode; tapping a row returns the result directly.
                mBtnEnter.setVisibility(View.GONE);
            } catch (Exception ex) { }
        }

        setupRecyclerView(fragmentView);

        return fragmentView;
    }

    private void setupRecyclerView(View view) {

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        switch (mExtraValue) {
            case "MainActivity":
            case "MenuFragment":
                // Reloading replaces mBrands, so the save handler persists this list.
                mListBrands = getBrands();
                mAdapter = new MarcasAdapter(getActivity(), mListBrands);
                mAdapter.setOnTapListener(new SelecaoDeMarcasAdapterOnTapListener() {
                    @Override
                    public void onTapView(int position) {
                        setupSelecaoDeMarcas();
                    }
                });
                // Called once before any tap so the title and button state reflect the stored
                // selection.
                setupSelecaoDeMarcas();
                break;
            case "ProductListFragment":
                // getFilteredBrands removes unselected rows in place from the list that getBrands
                // returns, and mBrands still holds that list. The snapshot is filtered the same
                // way, so setupSelecaoDeMarcas compares the same rows.
                mListBrands = getFilteredBrands(getBrands());
                mOriginalListBrands = getFilteredBrands(mOriginalListBrands);
                mAdapter = new MarcasAdapter(getActivity(), mListBrands);
                mAdapter.setOnTapListener(new SelecaoDeMarcasAdapterOnTapListener() {
                    @Override
                    public void onTapView(int position) {
                        setupSelecaoDeMarcas();
                    }
                });
                setupSelecaoDeMarcas();
                break;
            case "MenuActivity":
                // Lead brands come from a separate Brands instance. setupSelecaoDeMarcas is never
                // called here, so the snapshot is unused and the title set in onCreateView stays.
                Brands brandsLeads = new Brands();
                mListBrands = brandsLeads.GetLeads();
                mAdapter = new MarcasAdapter(getActivity(), mListBrands);
                mAdapter.setOnTapListener(new SelecaoDeMarcasAdapterOnTapListener() {
                    @Override
                    public void onTapView(int position) {
                        // Each tap opens the row's URL through ACTION_VIEW.
                        String url = mListBrands.get(position).getURL();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
                break;
            case "PedidoParaMarcaFragment":
                // A copy is used here, so the loaded list is not shortened. Only selected brands
                // can be picked.
                mListBrands = getFilteredBrandsCopy(getBrands());
                mAdapter = new MarcasAdapter(getActivity(), mListBrands);
                mAdapter.setOnTapListener(new SelecaoDeMarcasAdapterOnTapListener() {
                    @Override
                    public void onTapView(int position) {

                        Brands.tbl_brands selectedBrand = mListBrands.get(position);
                        // A Brand is built from the row: supplier id as its code, fantasy name as
                        // its name. It goes back under the "SelectedBrand" extra and the activity
                        // finishes.
                        Brand realSelectedBrand = new Brand();
                        realSelectedBrand.setCode(String.valueOf(selectedBrand.getId_supplier()));
                        realSelectedBrand.setName(String.valueOf(selectedBrand.getFantasy_name()));

                        Intent data = new Intent();
                        data.putExtra("SelectedBrand", realSelectedBrand);
                        getActivity().setResult(RESULT_OK, data);
                        getActivity().finish();
                    }
                });
                break;
        }
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Counts the selected rows and compares them, index by index, with mOriginalListBrands, the
     * snapshot taken in onCreate. This relies on both lists being in the same order, and on
     * mListBrands being at least as long as the snapshot; for the ProductListFragment list both
     * are filtered to the selected rows.
     */
    public void setupSelecaoDeMarcas() {
        int countBrandChecked = 0;

        boolean isChanged = false;

        // Example: snapshot selected [true,false,false] and live [true,true,false] gives isChanged
        // true and countBrandChecked 2.
        for (int i = 0; i < mOriginalListBrands.size(); i++) {
            if (mListBrands.get(i).getSelected() != mOriginalListBrands.get(i).getSelected()) {
                isChanged = true;
            }
            if (mListBrands.get(i).getSelected()) {
                countBrandChecked++;
            }
        }

        // The first matching branch wins. With getBornNow the button is shown whether or not
        // anything changed, and no flag is written. On a change the button is shown and
        // "NewBrandSelected" is set. Otherwise a visible button is animated out.
        if (AppData.getBornNow()) {
            if (mBtnEnter.getVisibility() == View.GONE) {
                UtilViews.animateIn(mBtnEnter);
            }
        } else if (isChanged) {
            if (mBtnEnter.getVisibility() == View.GONE) {
                UtilViews.animateIn(mBtnEnter);
            }

            /*Flag that the brand selection has changed*/
            AppCore.dal();
            // Written on every tap that leaves a difference; it is never reset here.
            DAL.SetDBInfo("NewBrandSelected", "sim");
        } else if (mBtnEnter.getVisibility() == View.VISIBLE) {
            UtilViews.animateOut(mBtnEnter);
        }

        String marcasSelecionadas;
        // Zero selected uses the fixed title; otherwise the plural resource is given the count
        // both as quantity and as format argument.
        if (countBrandChecked == 0) {
            marcasSelecionadas = getResources().getString(R.string.title_activity_selecao_de_marcass);
        } else {
            marcasSelecionadas = getResources().getQuantityString(R.plurals.selecaoDeMarcas, countBrandChecked, countBrandChecked);
        }
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(marcasSelecionadas);
        } catch (Exception ex) {
            // If the cast or the action-bar call fails, the activity is closed.
            getActivity().finish();
        }
    }

    /**
     * Each call replaces mBrands, so the latest call decides which Brands instance Save later
     * uses. The returned list is that instance's list field itself.
     */
    public List<Brands.tbl_brands> getBrands() {
        mBrands = new Brands();
        mBrands.Get();
        return mBrands.list;
    }

    public List<Brands.tbl_brands> getFilteredBrands(List<Brands.tbl_brands> listBrands) {

        // Removes unselected rows in place. i-- re-checks the index that the next row shifts into.
        // Example: [F,F,T] becomes [F,T] after removing index 0, then [T] after removing index 0
        // again; T is kept.
        for (int i = 0; i < listBrands.size(); i++) {
            if (listBrands.get(i).getSelected() == false) {
                listBrands.remove(i);
                i--;
            }
        }
        return listBrands;

    }

    public List<Brands.tbl_brands> getFilteredBrandsCopy(List<Brands.tbl_brands> listBrands) {

        // A new list holding the same row objects, so the source list keeps its length.
        List<Brands.tbl_brands> list = new ArrayList<>();

        for (Brands.tbl_brands brand : listBrands) {
            if (brand.getSelected()) {
                list.add(brand);
            }
        }
        return list;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The selection menu appears in the save and filter modes. The lead mode gets its own
        // menu, and the order-brand mode gets none.
        if (!mExtraValue.equals("MenuActivity") && !mExtraValue.equals("PedidoParaMarcaFragment")) {
            inflater.inflate(R.menu.menu_selecao_marcas, menu);
        }
        if (mExtraValue.equals("MenuActivity")) {
            inflater.inflate(R.menu.menu_quero_ser_revendedora, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean optionSelected = true;
        switch (item.getItemId()) {
            case R.id.assistir_video_tutorial:
                startTutorialFromOverflowMenuVideoYoutube(getActivity());
                break;
            case R.id.limpar:
                cleanSelectedBrands();
                break;
            default:
                optionSelected = super.onOptionsItemSelected(item);
                break;
        }

        return optionSelected;
    }

    /**
     * Clears every row, pushes the list back to the adapter, then re-runs setupSelecaoDeMarcas so
     * the title and button match zero selected.
     */
    public void cleanSelectedBrands() {
        for (Brands.tbl_brands brand : mListBrands) {
            brand.setSelected(false);
        }
        mAdapter.updateList(mListBrands);
        setupSelecaoDeMarcas();
    }
}
