package com.pridara.pra_vender.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.fragments.VendasListaFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Sales list: sticky inline date headers, one column; tabs for open sales (sell mode) and closed
 * ones, and a button for a new sale.
 */
public class VendasActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return "Vendas";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_list_tabs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTabs(new String[]{"Abertas", "Fechadas"}, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No sale id: VendasCatalogoFragment makes a new sale in the initial-sale flow
                // (items, then "Continuar" to DefinirEntregaActivity, which posts false).
                EventBus.getDefault().postSticky(true);
                startActivity(new Intent(VendasActivity.this, VendasCatalogoActivity.class));
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return VendasListaFragment.newInstance(true, false, true, false, false, true, false, getSelectedTab() == 0);
    }
}
