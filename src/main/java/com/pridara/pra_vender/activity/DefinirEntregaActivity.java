/*
 * Delivery planning screen hosting DefinirEntregaListFragment, using its own layout, which must
 * still hold the toolbar and frame_layout that DefaultActivity looks up.
 */
package com.pridara.pra_vender.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.fragments.DefinirEntregaListFragment;

/**
 * Delivery planning screen; the toolbar's clickable toolbar_text stands for the title, so the
 * action bar's own title is hidden.
 */
public class DefinirEntregaActivity extends DefaultActivity{

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_definir_entrega;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come after super.onCreate, because only then is the toolbar the support action
        // bar; the title from setToolbarTitle is still set but stays hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public String setToolbarTitle() {
        return getResources().getString(R.string.title_toolbar_activity_definir_entregas);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        // DefaultActivity adds this fragment only when there is no saved state, so after a
        // recreation the restored fragment is kept.
        return DefinirEntregaListFragment.newInstance(true, false, true, false, false, 1, true, false);
    }
}
