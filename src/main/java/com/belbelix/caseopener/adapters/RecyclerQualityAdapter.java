/*
 * Shows a row of gun quality icons with one highlighted as selected. The icons are the GunQuality
 * constants in declaration order, minus the last few. A tap selects that item, redraws the list
 * and reports the position to the listener; tapping the selected item does nothing.
 */
package com.belbelix.caseopener.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.types.GunQuality;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

public class RecyclerQualityAdapter extends RecyclerView.Adapter<RecyclerQualityAdapter.Holder> {
	private GunQuality[] values;
	private OnItemClickListener listener;
	/**
	 * Position of the highlighted item, not a quality; both constructors overwrite the initial 2.
	 */
	private int selectedItem = 2;
	
	public RecyclerQualityAdapter(int selectedPosition) {
		this.selectedItem = selectedPosition;
		// Keeps every constant but the last two, so 8 constants give 6 items.
		values = Arrays.copyOf(GunQuality.values(), GunQuality.values().length - 2);
	}
	
	public RecyclerQualityAdapter(int selectedPosition, int peelCount) {
		this.selectedItem = selectedPosition;
		// peelCount must be between 0 and the number of constants. A larger value gives
		// Arrays.copyOf a negative length, and it throws NegativeArraySizeException.
		values = Arrays.copyOf(GunQuality.values(), GunQuality.values().length - peelCount);
	}
	
	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_quality_item, parent, false));
	}
	
	@Override
	public void onBindViewHolder(Holder holder, int position) {
		holder.inject(values[position], position == selectedItem);
	}
	
	@Override
	public int getItemCount() {
		return values.length;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
	
	public void setSelectedItem(int pos) {
		selectedItem = pos;
		notifyDataSetChanged();
	}
	
	public void release() {
		listener = null;
	}
	
	public int getSelectedItem() {
		return selectedItem;
	}
	
	public interface OnItemClickListener {
		void onClicked(int pos);
	}
	
	public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView image;
		
		Holder(View root) {
			super(root);
			image = (ImageView) root.findViewById(R.id.image);
			root.setOnClickListener(this);
		}
		
		void inject(GunQuality quality, boolean isSelected) {
			// Resource 0 clears the background, so a reused holder loses any old highlight.
			itemView.setBackgroundResource(isSelected ? R.drawable.selected_item_background : 0);
			// Icons are scaled to fit within 150 by 150 pixels, keeping their aspect ratio.
			Picasso.with(itemView.getContext()).load("file:///android_asset/qualities/" + quality.icon).resize(150, 150).centerInside().into(image);
		}
		
		@Override
		public void onClick(View v) {
			int pos = getAdapterPosition();
			if (pos != selectedItem) {
				setSelectedItem(pos);
				if (listener != null) {
					listener.onClicked(pos);
				}
			}
		}
	}
	
}
