package com.pridara.pra_vender.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.pridara.pra_vender.R;

/**
 * Base for the single-fragment screens: a toolbar used as the support action bar, titled by
 * setToolbarTitle(), and the fragment from setFragmentActivity() in frame_layout.
 */
public abstract class DefaultActivity extends UpdateActivity {

    private Toolbar toolbar;
    private TabLayout tabs;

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

    /**
     * For a host whose layout is activity_list_tabs: one tab per title, each putting
     * setFragmentActivity() (which reads getSelectedTab()) in frame_layout, and the button
     * that starts a new item.
     */
    protected void setupTabs(String[] titles, View.OnClickListener newItem) {
        tabs = (TabLayout) findViewById(R.id.tabs);
        for (String title : titles) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_layout, setFragmentActivity())
                        .commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // After a recreation the first tab shows again over the restored list.
                onTabSelected(tab);
            }
        });
        findViewById(R.id.fab).setOnClickListener(newItem);
    }

    /**
     * The selected tab of setupTabs, 0 before it runs.
     */
    protected int getSelectedTab() {
        return tabs == null ? 0 : tabs.getSelectedTabPosition();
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
