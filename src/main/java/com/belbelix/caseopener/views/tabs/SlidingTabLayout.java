/*
 * Builds one tab view per ViewPager page inside a horizontal LinearLayout in this scroll view, and
 * keeps tabs and pager in step both ways. Clicking a tab sets the pager's current page, and the
 * page-change listener marks the matching tab selected and scrolls it into view. setCustomTabView
 * must come before setViewPager, because tabs are inflated from the stored layout and text view
 * ids. The pager must already have its adapter. Each tab gets zero width and weight 1, and
 * setFillViewport stretches the strip, so tabs share the width equally when they fit.
 */
package com.belbelix.caseopener.views.tabs;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one for each page of a ViewPager
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        // The strip is this scroll view's only child; every tab is added to it.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed, so the strip always has exactly one tab per page of the given
        // pager's adapter.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            ((TextView) tabView.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the strip's width evenly: with three pages on a
            // 900-pixel strip, each tab is 300 pixels wide.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Marks the pager's starting page, since the listener only fires on later page changes.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // getChildAt returns null for a position with no tab, for example when the adapter has no
        // pages, hence the check.
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Scrolls so the selected tab's left edge reaches the start of the view, limited by
            // how far the strip can scroll.
            smoothScrollTo(selected.getLeft(), 0);
        }
    }
}
