/*
 * An ImageView whose current image can be tinted with one color over its drawn pixels, using
 * SRC_ATOP.
 */
package com.belbelix.caseopener.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FilteredImageView extends ImageView {
    public FilteredImageView(Context context) {
        super(context);
    }

    public FilteredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilteredImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Acts on the drawable set at the time of the call, so an image must be set first, and an
     * image set later is not tinted.
     */
    public void setFilter(int color) {
        getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
