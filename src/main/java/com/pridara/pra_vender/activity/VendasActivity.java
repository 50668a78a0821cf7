package com.pridara.pra_vender.activity;

import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.fragments.VendasListaFragment;

/**
 * Sales list: sticky inline date headers, one column, open sales (sell mode).
 */
public class VendasActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return "Vendas";
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return VendasListaFragment.newInstance(true, false, true, false, false, true, false, true);
    }
}
