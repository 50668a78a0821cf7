/*
 * Payment screen that gives DefaultActivity its toolbar title and a PagamentoFragment, and calls
 * AppCore.bncProtect both after creation and on every resume.
 */
package com.pridara.pra_vender.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.fragments.PagamentoFragment;

public class PagamentoActivity extends DefaultActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.bncProtect(getApplication());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public String setToolbarTitle() {
        return getResources().getString(R.string.title_activity_pagamento);
    }

    @Override
    public Fragment setFragmentActivity() {
        // Returns a new fragment instance on each call.
        return new PagamentoFragment();
    }
}
