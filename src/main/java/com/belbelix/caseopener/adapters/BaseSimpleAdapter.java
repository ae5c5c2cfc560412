/*
 * Base for ArrayAdapters that inflate one fixed layout per row and bind it through a holder kept
 * in the row's tag. Subclasses supply only createHolder and the holder's inject.
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.List;

public abstract class BaseSimpleAdapter<T> extends ArrayAdapter<T> {
	private final int layout;
	private List<T> items;
	
	public BaseSimpleAdapter(Context context, int layout, List<T> items) {
		// Resource id 0 is passed because getView is overridden and inflates the layout itself.
		super(context, 0, items);
		this.layout = layout;
		this.items = items;
	}
	
	public BaseSimpleAdapter(Context context, int layout, T[] values) {
		super(context, 0, values);
		this.layout = layout;
		this.items = Arrays.asList(values);
	}
	
	public List<T> getItems() {
		return items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseHolder<T> holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder made for it, so findViewById runs only
			// when a row is first inflated.
			holder = (BaseHolder<T>) convertView.getTag();
		}
		holder.inject(getItem(position));
		return convertView;
	}
	
	protected abstract BaseHolder<T> createHolder(View root);
	
	public interface BaseHolder<T> {
		void inject(T item);
	}
}
