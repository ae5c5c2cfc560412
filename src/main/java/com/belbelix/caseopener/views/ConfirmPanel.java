/*
 * A compound panel that shows one inventory item and offers confirm and sell actions. Construction
 * inflates its layout into the panel and caches the child views. inject then fills in the image,
 * state text, name, tinted spinning stars and sell price, and it remembers the item.
 * setConfirmListener wires both buttons to one callback, and a sell click passes along whichever
 * item inject stored last.
 */
package com.belbelix.caseopener.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Inventory;
import com.squareup.picasso.Picasso;

public class ConfirmPanel extends LinearLayout {

    /**
     * Callback for the panel's two buttons. onSell receives the item last given to inject, or null
     * if inject has not run yet.
     */
    public interface OnConfirmListener {
        void onConfirm(ConfirmPanel panel);

        void onSell(ConfirmPanel panel, Inventory inventory);
    }

    private ImageView backStar1;
    private ImageView backStar2;
    private ImageView gunImage;
    private TextView gunState;
    private TextView gunName;
    private TextView confirmButton;
    private TextView sellButton;

    /**
     * Set only by inject and read when the sell button is clicked, so a click reports the most
     * recently shown item.
     */
    private Inventory curInventory;

    public ConfirmPanel(Context context) {
        super(context);
        init();
    }

    public ConfirmPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfirmPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Attaches the inflated children to this panel, so the lookups below search its own
        // layout.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_panel, this, true);

        backStar1 = (ImageView) findViewById(R.id.back_star1);
        backStar2 = (ImageView) findViewById(R.id.back_star2);
        gunImage = (ImageView) findViewById(R.id.gun_image);
        gunState = (TextView) findViewById(R.id.gun_state);
        gunName = (TextView) findViewById(R.id.gun_name);
        confirmButton = (TextView) findViewById(R.id.button_confirm);
        sellButton = (TextView) findViewById(R.id.button_sell);
    }

    public void setConfirmListener(final OnConfirmListener listener) {
        // A null listener hides the confirm button and removes both click handlers. The sell
        // button stays visible either way.
        confirmButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        confirmButton.setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(ConfirmPanel.this);
            }
        });
        sellButton.setOnClickListener(listener != null ? new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSell(ConfirmPanel.this, curInventory);
            }
        } : null);
    }

    public void inject(Inventory inventory) {
        curInventory = inventory;
        Picasso.with(getContext()).load("file:///android_asset/guns/" + inventory.getType().image).into(gunImage);
        // Stat-track items get the localized marker and a space in front of the state name.
        String prefix = inventory.isStatTrack ? getContext().getString(R.string.is_stat_track) + " " : "";
        gunState.setText(prefix + getContext().getString(inventory.state.name));
        gunName.setText(inventory.getType().name);
        int color1 = getResources().getColor(inventory.getType().quality.color1);
        int color2 = getResources().getColor(inventory.getType().quality.color2);
        // The two stars take the quality colors crosswise: star 1 gets color2 and star 2 gets
        // color1. SRC_ATOP recolors only the star's drawn pixels and keeps its shape.
        backStar1.setColorFilter(color2, PorterDuff.Mode.SRC_ATOP);
        backStar2.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);

        // Each call restarts both rotation animations from their beginning.
        backStar1.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_p));
        backStar2.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_n));


        // Formats the price with two decimals in the default locale, so 3.5 becomes "3.50", then
        // inserts it into the sell label string.
        String price = String.format("%.2f", curInventory.price);
        sellButton.setText(getContext().getString(R.string.button_sell, price));
    }
}
