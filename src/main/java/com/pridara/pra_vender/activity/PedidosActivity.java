package com.pridara.pra_vender.activity;

import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.fragments.PedidosListaFragment;

/**
 * Orders list: sticky inline headers, one column, unsent orders (mode 0).
 */
public class PedidosActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return "Pedidos";
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return PedidosListaFragment.newInstance(true, false, true, false, false, true, false, 0);
    }
}
