/*
 * Profile screen on DefaultActivity that returns the perfil title string and a new PerfilFragment,
 * and calls AppCore.bncProtect on every resume once super.onResume has run.
 */
package com.pridara.pra_vender.activity;

import android.support.v4.app.Fragment;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.R;
import com.pridara.pra_vender.fragments.PerfilFragment;

public class PerfilActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return getResources().getString(R.string.title_activity_perfil);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppCore.bncProtect(getApplication());
    }
    @Override
    public Fragment setFragmentActivity() {
        return new PerfilFragment();
    }
}
