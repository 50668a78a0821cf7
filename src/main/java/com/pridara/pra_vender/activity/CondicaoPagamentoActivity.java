package com.pridara.pra_vender.activity;

import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.fragments.CondicaoPagamentoFragment;

/**
 * Adds, edits or removes a payment of a sale; CondicaoPagamentoFragment reads the ids from the intent.
 */
public class CondicaoPagamentoActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return "Pagamento";
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return new CondicaoPagamentoFragment();
    }
}
