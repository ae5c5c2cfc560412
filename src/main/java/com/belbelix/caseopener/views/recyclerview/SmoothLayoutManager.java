/*
 * Replaces LinearLayoutManager's smooth scroll with a LinearSmoothScroller that spends 200 ms per
 * inch of travel, eight times the scroller's default of 25. calculateSpeedPerPixel turns this into
 * milliseconds per pixel for the screen density. At 480 dpi that is 200 / 480, about 0.42 ms per
 * pixel, so a 1000-pixel scroll takes about 417 ms.
 */
package com.belbelix.caseopener.views.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * A LinearLayoutManager whose smooth scroll is slow enough for a roulette
 */
public class SmoothLayoutManager extends LinearLayoutManager {
    private static final float MILLISECONDS_PER_INCH = 200f;

    public SmoothLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Direction is left to the layout manager, which knows the orientation and whether
                // the layout is reversed.
                return SmoothLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
