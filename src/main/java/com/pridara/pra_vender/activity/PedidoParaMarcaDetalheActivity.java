/*
 * Brand-order detail screen whose title comes from the pedidos_previsao_pagamento string; it
 * returns a new PedidoParaMarcaDetalheFragment and calls AppCore.bncProtect on every resume after
 * super.onResume.
 */
package com.pridara.pra_vender.activity;

import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.fragments.PedidoParaMarcaDetalheFragment;

public class PedidoParaMarcaDetalheActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return getResources().getString(R.string.title_activity_pedidos_previsao_pagamento);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return new PedidoParaMarcaDetalheFragment();
    }
}
