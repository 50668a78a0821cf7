/*
 * Brand-order screen that returns the pedidos_para_marca title and a new PedidoParaMarcaFragment,
 * and calls AppCore.bncProtect on every resume after super.onResume.
 */
package com.pridara.pra_vender.activity;

import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.fragments.PedidoParaMarcaFragment;

public class PedidoParaMarcaActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return getResources().getString(R.string.title_activity_pedidos_para_marca);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return new PedidoParaMarcaFragment();
    }
}
