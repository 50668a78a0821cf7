package com.pridara.pra_vender.activity;

import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.fragments.VendasCatalogoFragment;

/**
 * Sale edit screen; VendasCatalogoFragment reads the sale id and delivery flag from the intent.
 */
public class VendasCatalogoActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return "Venda";
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return new VendasCatalogoFragment();
    }
}
