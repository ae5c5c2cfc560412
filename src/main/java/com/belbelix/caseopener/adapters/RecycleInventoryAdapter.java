/*
 * RecyclerView adapter over a list of inventory items that can report more rows than the list
 * holds, repeating the items, and tracks one selected row. length is the reported row count. add,
 * remove, clear and the one-argument updateInventory reset it to the list size, while the
 * two-argument form and the three-argument constructor set it freely. A click selects the row,
 * redraws everything and notifies the listener. The list given to the constructor is stored as is
 * and changed in place by every mutator.
 */
package com.belbelix.caseopener.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecycleInventoryAdapter extends RecyclerView.Adapter<RecycleInventoryAdapter.Holder> {
	private List<Inventory> guns;
	/**
	 * Row count reported to RecyclerView; it may be larger than guns.size().
	 */
	private int length;
	private OnItemClickListener listener;
	
	private int layoutResId = R.layout.layout_simple_gun_item;
	private boolean isSelectableEnabled = true;
	/**
	 * Adapter position of the highlighted row, or -1 for none.
	 */
	private int selectedPosition = -1;
	
	public RecycleInventoryAdapter(List<Inventory> guns, int length, int layoutResId) {
		this.guns = guns;
		this.length = length;
		this.layoutResId = layoutResId;
	}
	
	public RecycleInventoryAdapter(List<Inventory> guns) {
		this(guns, guns.size(), R.layout.layout_simple_gun_item);
	}
	
	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}
	
	public void setSelectable(boolean selectable) {
		isSelectableEnabled = selectable;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
	
	public List<Inventory> getGuns() {
		return guns;
	}
	
	public void add(Inventory inventory) {
		guns.add(inventory);
		length = guns.size();
		notifyItemInserted(guns.size() - 1);
	}
	
	public Inventory remove(int position) {
		if (position >= 0 && position < guns.size()) {
			Inventory inventory = guns.remove(position);
			length = guns.size();
			// Keeps the selection on the same item. Removing the selected row clears it, and
			// removing a row above it shifts it up by one: with row 5 selected, removing row 2
			// gives 4.
			if (position == selectedPosition) {
				selectedPosition = -1;
			} else if (position < selectedPosition) {
				selectedPosition--;
			}
			notifyItemRemoved(position);
			return inventory;
		}
		return null;
	}
	
	public void clear() {
		guns.clear();
		length = guns.size();
		notifyDataSetChanged();
	}
	
	public void updateInventory(List<Inventory> inventories) {
		guns.clear();
		guns.addAll(inventories);
		length = inventories.size();
		notifyDataSetChanged();
	}
	
	public void updateInventory(List<Inventory> inventories, int length) {
		guns.clear();
		guns.addAll(inventories);
		// Here length may differ from the list size; a larger value makes getItem repeat the
		// items.
		this.length = length;
		notifyDataSetChanged();
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public Inventory getSelectedItem() {
		// selectedPosition is a row position, so in repeating mode this also wraps through
		// getItem.
		return (selectedPosition >= 0) ? getItem(selectedPosition) : null;
	}
	
	public Inventory getItem(int pos) {
		// Wraps the row position: with 3 items and length 30, row 7 maps to 7 % 3 = 1. An empty
		// list makes the modulo throw ArithmeticException.
		return guns.get(pos % guns.size());
	}
	
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		// Rebinds every row, so the old highlight is cleared and the new one is drawn.
		notifyDataSetChanged();
	}
	
	public void release() {
		listener = null;
	}
	
	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
	}
	
	@Override
	public void onBindViewHolder(Holder holder, int position) {
		// positions beyond the list wrap around to repeat its items
		holder.inject(getItem(position), position == selectedPosition);
	}
	
	@Override
	public int getItemCount() {
		return length;
	}
	
	public interface OnItemClickListener {
		void onClicked(int position);
	}
	
	public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView image;
		TextView title;
		View statTrack;
		
		Holder(View root) {
			super(root);
			image = (ImageView) root.findViewById(R.id.image);
			title = (TextView) root.findViewById(R.id.text);
			statTrack = root.findViewById(R.id.stattrack);
			root.setOnClickListener(this);
		}
		
		void inject(Inventory inventory, boolean isSelected) {
			if (inventory == null)
				return;
			Picasso.with(itemView.getContext()).load("file:///android_asset/guns/" + inventory.getType().image).into(image);
			title.setText(inventory.getType().name.replace(" | ", "\n"));
			if (inventory.getType().quality == GunQuality.WHITE) {
				title.setBackgroundResource(inventory.getType().quality.color2);
			} else {
				title.setBackgroundResource(inventory.getType().quality.color1);
			}
			statTrack.setVisibility(inventory.isStatTrack ? View.VISIBLE : View.GONE);
			// The highlight shows only while selection is enabled; the position is still stored
			// when it is off.
			if (isSelected && isSelectableEnabled) {
				itemView.setBackgroundResource(R.drawable.selected_item_background);
			} else {
				itemView.setBackgroundResource(R.drawable.background_shadow);
			}
		}
		
		@Override
		public void onClick(View v) {
			int pos = getAdapterPosition();
			// Tapping the row that is already selected does nothing and does not notify the
			// listener.
			if (pos != selectedPosition) {
				setSelectedPosition(pos);
				if (listener != null) {
					listener.onClicked(pos);
				}
			}
		}
	}
	
}
