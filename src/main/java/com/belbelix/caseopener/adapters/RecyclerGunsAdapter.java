/*
 * RecyclerView adapter showing gun types in a fixed layout. It can report more rows than there are
 * guns, so the list repeats. The one-argument constructor uses the list size, and addGun appends
 * and resets the count to the list size. Taps go to the listener as the row's adapter position; no
 * selection is kept.
 */
package com.belbelix.caseopener.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.types.GunQuality;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecyclerGunsAdapter extends RecyclerView.Adapter<RecyclerGunsAdapter.Holder> {
	private List<GunType> guns;
	/**
	 * Row count given to RecyclerView; a value larger than guns.size() makes the items repeat.
	 */
	private int length;
	private OnGunClickListener listener;
	
	public RecyclerGunsAdapter(List<GunType> guns) {
		this(guns, guns.size());
	}
	
	public RecyclerGunsAdapter(List<GunType> guns, int length) {
		this.guns = guns;
		this.length = length;
	}
	
	public void addGun(GunType gunType) {
		guns.add(gunType);
		length = guns.size();
		notifyItemInserted(guns.size() - 1);
	}
	
	public void setOnGunClickListener(OnGunClickListener listener) {
		this.listener = listener;
	}
	
	public void release() {
		// Clears the listener, so the adapter no longer holds a reference to it and later taps
		// reach no one.
		this.listener = null;
	}
	
	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_simple_gun_item, parent, false));
	}
	
	@Override
	public void onBindViewHolder(Holder holder, int position) {
		// positions beyond the list wrap around to repeat its items
		while (position >= guns.size()) {
			position -= guns.size();
		}
		// With 4 guns, position 9 drops to 5 and then to 1. The loop needs a non-empty list
		// whenever length is positive.
		holder.inject(guns.get(position));
	}
	
	@Override
	public int getItemCount() {
		return length;
	}
	
	public interface OnGunClickListener {
		void onClickToPos(int position);
	}
	
	public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView image;
		TextView title;
		
		Holder(View root) {
			super(root);
			image = (ImageView) root.findViewById(R.id.image);
			title = (TextView) root.findViewById(R.id.text);
			root.setOnClickListener(this);
		}
		
		void inject(GunType item) {
			Picasso.with(itemView.getContext()).load("file:///android_asset/guns/" + item.image).into(image);
			title.setText(item.name.replace(" | ", "\n"));
			if (item.quality == GunQuality.WHITE) {
				title.setBackgroundResource(item.quality.color2);
			} else {
				title.setBackgroundResource(item.quality.color1);
			}
		}
		
		@Override
		public void onClick(View v) {
			if (listener != null) {
				// The raw row position is reported, so in repeating mode it can exceed guns.size()
				// and callers must wrap it themselves.
				listener.onClickToPos(getAdapterPosition());
			}
		}
	}
	
}
