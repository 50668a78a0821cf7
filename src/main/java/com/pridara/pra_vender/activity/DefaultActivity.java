package com.pridara.pra_vender.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pridara.pra_vender.R;

/**
 * Base for the single-fragment screens: a toolbar used as the support action bar, titled by
 * setToolbarTitle(), and the fragment from setFragmentActivity() in frame_layout.
 */
public abstract class DefaultActivity extends UpdateActivity {

    private Toolbar toolbar;

    public abstract String setToolbarTitle();

    public abstract Fragment setFragmentActivity();

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Layout holding a Toolbar with id toolbar and a FrameLayout with id frame_layout.
     */
    protected int getLayoutResource() {
        return R.layout.activity_menu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        // The toolbar must be the action bar before the fragment is created: the fragments
        // colour it (UtilColor) and set titles through getSupportActionBar().
        setupToolbar();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_layout, setFragmentActivity())
                    .commit();
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(setToolbarTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves the screen like the back key does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
