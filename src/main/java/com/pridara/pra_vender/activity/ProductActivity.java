package com.pridara.pra_vender.activity;

import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.fragments.ProductFragment;

/**
 * Product screen; ProductFragment reads the product and its mode flags from the intent.
 */
public class ProductActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return "Produto";
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return new ProductFragment();
    }
}
