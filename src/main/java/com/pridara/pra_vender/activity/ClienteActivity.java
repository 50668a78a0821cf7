package com.pridara.pra_vender.activity;

import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.fragments.ClienteListFragment;

/**
 * Customer list; in picker mode ClienteListFragment returns the chosen customer as the result.
 */
public class ClienteActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return "Clientes";
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return new ClienteListFragment();
    }
}
