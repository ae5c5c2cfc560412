/*
 * An ImageView that darkens its own image while a finger is down on it and restores the image on
 * release or cancel, giving press feedback.
 */
package com.belbelix.caseopener.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class HImageView extends ImageView implements View.OnTouchListener {

    public HImageView(Context context) {
        super(context);
        init(null, 0);
    }

    public HImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The view registers itself as its own touch listener, so setting another touch listener
        // from outside replaces this feedback.
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no image there is nothing to tint, so the event passes on untouched.
        if (getDrawable() == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // darken the image while it is pressed
                getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getDrawable().clearColorFilter();
                invalidate();
                break;
        }
        // Never consumes the event, so normal click handling still runs after the tint change.
        return false;
    }
}
