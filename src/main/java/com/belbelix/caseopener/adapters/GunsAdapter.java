/*
 * Grid adapter for gun types. Each cell shows the gun image from the guns asset folder and its
 * name on a background coloured by quality.
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.types.GunQuality;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GunsAdapter extends BaseSimpleAdapter<GunType> {
	protected static final String TAG = "TAG_" + GunsAdapter.class.getSimpleName();
	
	public GunsAdapter(Context context, List<GunType> objects) {
		super(context, R.layout.layout_grid_gun_item, objects);
	}
	
	@Override
	protected BaseHolder<GunType> createHolder(View root) {
		return new Holder(root);
	}
	
	public static class Holder implements BaseHolder<GunType> {
		ImageView image;
		TextView title;
		
		Holder(View root) {
			image = (ImageView) root.findViewById(R.id.image);
			title = (TextView) root.findViewById(R.id.text);
		}
		
		@Override
		public void inject(GunType item) {
			Picasso.with(image.getContext()).load("file:///android_asset/guns/" + item.image).into(image);
			// Splits the name at " | ", so "A | B" shows as A above B.
			title.setText(item.name.replace(" | ", "\n"));
			// WHITE quality takes its second colour resource; every other quality takes its first.
			if (item.quality == GunQuality.WHITE) {
				title.setBackgroundResource(item.quality.color2);
			} else {
				title.setBackgroundResource(item.quality.color1);
			}
		}
	}
	
}
