package com.pridara.pra_vender.activity;

import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.fragments.MarcasFragment;

/**
 * Brand screen; MarcasFragment reads its mode from the R.string.marcas extra and sets the title itself.
 */
public class MarcasActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return getResources().getString(R.string.title_activity_selecao_de_marcass);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return new MarcasFragment();
    }
}
