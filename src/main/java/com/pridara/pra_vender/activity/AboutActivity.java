/*
 * Shows an about screen under a toolbar titled "Sobre", with DefaultActivity putting the
 * AboutFragment from setFragmentActivity into its frame. The fragment builds a centred TextView in
 * code, so it needs no layout resource.
 */
package com.pridara.pra_vender.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridara.pra_vender.Application.AppCore;
import com.pridara.pra_vender.BuildConfig;

/**
 * About screen: the app name and version, in a TextView built in code.
 */
public class AboutActivity extends DefaultActivity{

    @Override
    public String setToolbarTitle() {
        return "Sobre";
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, after the base class's onResume, and is passed the application
        // rather than the activity.
        AppCore.bncProtect(getApplication());
    }

    @Override
    public Fragment setFragmentActivity() {
        return new AboutFragment();
    }

    public static class AboutFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView textView = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(18);
            // The label comes from the package manager, so it follows the manifest's application
            // label, and the build's VERSION_NAME goes on a second line.
            textView.setText(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager())
                    + "\nVersão " + BuildConfig.VERSION_NAME);
            return textView;
        }
    }
}
