/*
 * Lists cases, each with an icon and a name, using the holder pattern without BaseSimpleAdapter.
 * createHolder, inject and getLayoutId are protected hooks, so a subclass can swap the layout or
 * holder while getView keeps its inflate-once, reuse-the-tag flow.
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Case;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CasesAdapter extends ArrayAdapter<Case> {
	
	public CasesAdapter(Context context, List<Case> objects) {
		super(context, 0, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// The layout comes from getLayoutId rather than a constant, so overriding that method
			// changes every newly inflated row.
			convertView = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		inject(holder, position);
		return convertView;
	}
	
	protected Holder createHolder(View root) {
		return new Holder(root);
	}
	
	protected void inject(Holder holder, int position) {
		Case element = getItem(position);
		holder.inject(element);
	}
	
	protected int getLayoutId() {
		return R.layout.layout_case_item;
	}
	
	public static class Holder {
		public ImageView image;
		public TextView title;
		
		protected Holder(View root) {
			image = (ImageView) root.findViewById(R.id.image);
			title = (TextView) root.findViewById(R.id.text);
		}
		
		protected void inject(Case element) {
			// Icons are read from the cases folder of the app's assets; element.icon is the file
			// name inside it.
			Picasso.with(image.getContext()).load("file:///android_asset/cases/" + element.icon).into(image);
			title.setText(element.name);
		}
	}
	
}
