package com.pridara.pra_vender.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.fragments.PedidosListaFragment;

/**
 * Orders list: sticky inline headers, one column; a tab per mode (0 unsent, 1 to receive,
 * 2 closed) and a button for a new order.
 */
public class PedidosActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return "Pedidos";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_list_tabs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTabs(new String[]{"A pedir", "A receber", "Fechados"}, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No orderId: PedidoParaMarcaFragment starts a new order with its brand selection.
                startActivity(new Intent(PedidosActivity.this, PedidoParaMarcaActivity.class));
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
        return PedidosListaFragment.newInstance(true, false, true, false, false, true, false, getSelectedTab());
    }
}
