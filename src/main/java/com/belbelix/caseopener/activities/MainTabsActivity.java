/*
 * Runs a swipeable tab screen: a ViewPager with four fixed pages (cases, inventory, contracts and
 * info), whose tabs are drawn by SlidingTabLayout. TabAdapter creates the pages and keeps a map
 * from position to live fragment, updated in instantiateItem and destroyItem, so the activity can
 * reach the page shown at a position. Selecting page 1 asks that inventory fragment to refresh.
 */
package com.belbelix.caseopener.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.fragments.CasesFragment;
import com.belbelix.caseopener.fragments.ContractsFragment;
import com.belbelix.caseopener.fragments.DetailCaseFragment;
import com.belbelix.caseopener.fragments.InfoFragment;
import com.belbelix.caseopener.fragments.InventoryFragment;
import com.belbelix.caseopener.views.tabs.SlidingTabLayout;

import java.util.HashMap;
import java.util.Map;

public class MainTabsActivity extends BaseMainActivity
        implements View.OnClickListener {

    private ViewPager viewPager;
    private TabAdapter tabAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabs);

        tabAdapter = new TabAdapter(getFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(tabAdapter);
        SlidingTabLayout tabsRootLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabsRootLayout.setCustomTabView(R.layout.layout_tab, R.id.text);
        tabsRootLayout.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 1 is InventoryFragment in getItem; the cast depends on that order. The
                // lookup uses the adapter's map because the live fragment may not be the one
                // getItem just built.
                if (position == 1) {
                    InventoryFragment inventory = (InventoryFragment) tabAdapter.getCurFragment(position);
                    inventory.updateInventory();
                }
            }
        });

        // Runs after setContentView, so the base views can be found in this layout.
        initBaseViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static class TabAdapter extends FragmentPagerAdapter {

        /**
         * Holds only the fragments currently instantiated, keyed by page position.
         */
        private final Map<Integer, Fragment> fragmentMap = new HashMap<>();

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getCurFragment(int position) {
            return fragmentMap.get(position);
        }

        @Override
        public int getCount() {
            // Four pages match cases 0 to 3 in getItem and getPageTitle, so their default branches
            // are never reached.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new CasesFragment();
                case 1:
                    return new InventoryFragment();
                case 2:
                    return new ContractsFragment();
                case 3:
                    return new InfoFragment();
                default:
                    return DetailCaseFragment.newInstance(1L);
            }
        }

        @Override
        public Fragment instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may hand back a fragment the FragmentManager already holds
            // instead of calling getItem, so the map records the fragment that is actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentMap.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the page is detached, so getCurFragment returns null for
            // pages that are not live.
            fragmentMap.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The static nested class has no activity, so titles are read through the application
            // context.
            switch (position) {
                case 0:
                    return CasesApp.getAppContext().getString(R.string.tabs_cases);
                case 1:
                    return CasesApp.getAppContext().getString(R.string.tabs_inventory);
                case 2:
                    return CasesApp.getAppContext().getString(R.string.tabs_contracts);
                case 3:
                    return CasesApp.getAppContext().getString(R.string.tabs_info);
                default:
                    return "";
            }
        }
    }
}
