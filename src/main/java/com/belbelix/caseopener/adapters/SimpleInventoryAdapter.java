/*
 * List adapter that keeps a running total of the prices of items added through add and addAll.
 * Each row shows a quality colour mark, the item name and its price, and the list starts empty.
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Inventory;

import java.util.ArrayList;
import java.util.Collection;

public class SimpleInventoryAdapter extends BaseSimpleAdapter<Inventory> {
	private float totalPrice = 0.0f;
	
	public SimpleInventoryAdapter(Context context) {
		super(context, R.layout.layout_jackpot_item, new ArrayList<Inventory>());
	}
	
	public float getTotalPrice() {
		return totalPrice;
	}
	
	@Override
	protected BaseHolder<Inventory> createHolder(View root) {
		return new Holder(root);
	}
	
	@Override
	public void add(Inventory object) {
		super.add(object);
		// totalPrice is the sum of prices passed through add and addAll, so adding 1.25 and then
		// 2.50 gives 3.75.
		this.totalPrice += object.price;
	}
	
	@Override
	public void addAll(Collection<? extends Inventory> collection) {
		super.addAll(collection);
		for (Inventory inventory : collection) {
			this.totalPrice += inventory.price;
		}
	}
	
	public static class Holder implements BaseHolder<Inventory> {
		View mark;
		TextView name;
		TextView price;
		
		public Holder(View root) {
			mark = root.findViewById(R.id.quality_mark);
			name = (TextView) root.findViewById(R.id.item_name);
			price = (TextView) root.findViewById(R.id.item_price);
		}
		
		@Override
		public void inject(Inventory item) {
			mark.setBackgroundResource(item.getType().quality.color1);
			name.setText(item.getType().name);
			// Uses the default locale, so unlike InventoryAdapter the decimal separator follows
			// the device; with a period locale, 3.5 shows as $3.50.
			price.setText(String.format("$%.2f", item.price));
		}
	}
	
	
}
