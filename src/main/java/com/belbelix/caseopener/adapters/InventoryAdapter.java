/*
 * Grid adapter for owned inventory items that draws each item the way GunsAdapter does, adding the
 * statTrack marker and an optional price. The price toggle lives on the adapter, and the
 * non-static Holder reads it on every bind.
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class InventoryAdapter extends BaseSimpleAdapter<Inventory> {
	private boolean isShowPrice = false;
	
	public InventoryAdapter(Context context, List<Inventory> objects) {
		super(context, R.layout.layout_grid_gun_item, objects);
	}
	
	/**
	 * Affects only rows bound afterwards; call notifyDataSetChanged for rows already on screen to
	 * change.
	 */
	public void setShowPrice(boolean showPrice) {
		isShowPrice = showPrice;
	}
	
	@Override
	protected BaseHolder<Inventory> createHolder(View root) {
		return new Holder(root);
	}
	
	public class Holder implements BaseHolder<Inventory> {
		ImageView image;
		TextView title;
		TextView price;
		View statTrack;
		
		Holder(View root) {
			image = (ImageView) root.findViewById(R.id.image);
			title = (TextView) root.findViewById(R.id.text);
			price = (TextView) root.findViewById(R.id.text_price);
			statTrack = root.findViewById(R.id.stattrack);
		}
		
		@Override
		public void inject(Inventory inventory) {
			Picasso.with(image.getContext()).load("file:///android_asset/guns/" + inventory.getType().image).into(image);
			title.setText(inventory.getType().name.replace(" | ", "\n"));
			if (inventory.getType().quality == GunQuality.WHITE) {
				title.setBackgroundResource(inventory.getType().quality.color2);
			} else {
				title.setBackgroundResource(inventory.getType().quality.color1);
			}
			statTrack.setVisibility(inventory.isStatTrack ? View.VISIBLE : View.GONE);
			if (!isShowPrice) {
				// INVISIBLE, not GONE, keeps the price's space in the layout, so hiding it does
				// not shift the other views.
				price.setVisibility(View.INVISIBLE);
			} else {
				price.setVisibility(View.VISIBLE);
				// A null Locale means no localization, so the decimal point is always a period: a
				// price of 3.5 shows as 3.50$.
				price.setText(String.format((Locale) null, "%.2f$", inventory.price));
			}
		}
	}
	
}
