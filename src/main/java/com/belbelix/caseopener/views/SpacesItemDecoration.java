/*
 * Adds equal spacing around every item in a RecyclerView.
 */
package com.belbelix.caseopener.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int columnPx;
    private int rowPx;

    /**
     * Each item gets half the gap on every side, so two neighbours together make the full gap. A
     * gap of 16 gives 8 per side, while 15 gives 7, because integer division drops the remainder.
     */
    public SpacesItemDecoration(int column, int row) {
        this.columnPx = column / 2;
        this.rowPx = row / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = columnPx;
        outRect.right = columnPx;
        outRect.bottom = rowPx;
        outRect.top = rowPx;
    }
}
