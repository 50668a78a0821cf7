/*
 * Catalog screen that hosts a ProductListFragment and closes itself when an activity it started
 * reports success under one of three known request codes.
 */
package com.pridara.pra_vender.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.fragments.EstoqueListFragment;
import com.pridara.pra_vender.fragments.PedidoParaMarcaFragment;
import com.pridara.pra_vender.fragments.ProductListFragment;

public class ProductListActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return getResources().getString(R.string.title_activity_catalog);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return new ProductListFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results, and OK results with any other request code, leave the screen open.
        if (resultCode == RESULT_OK){

            // All three branches finish the activity; the codes come from ProductListFragment,
            // EstoqueListFragment and PedidoParaMarcaFragment, so a successful result from any of
            // those flows closes the catalog.
            if(requestCode == ProductListFragment.REQUEST_PRODUCT_FOR_SALE){
                finish();
            }else if(requestCode == EstoqueListFragment.REQUEST_PRODUCT_FOR_INVENTORY){
                finish();
            }else if(requestCode == PedidoParaMarcaFragment.REQUEST_PEDIDO_PRODUTO){
                finish();
            }

        }
    }
}
