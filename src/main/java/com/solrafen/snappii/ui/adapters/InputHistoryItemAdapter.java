/*
 * Shows a list of strings as history rows, each with its text and a delete button. getView builds
 * or reuses the row through createViewFromResource, then wires the row's delete button to report
 * the row position to the listener given to setOnRemoveItemListener. The adapter never removes the
 * item itself; the listener gets the adapter and the position and decides what to do.
 * isItemSatisfyFilter tells whether an item matches a filter by case-insensitive substring.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solrafen.snappii.R;

import java.util.List;

public class InputHistoryItemAdapter extends FilteredItemsAdapterBase<String>{

	private LayoutInflater inflater; 
	private int layoutResource;
	/**
	 * Zero means the whole inflated row is cast to the TextView; the constructor sets a real id,
	 * so the lookup branch is the one used.
	 */
	private int textViewFieldId = 0;
	private onRemoveItemListener onRemoveItemListener;
	
	public static interface onRemoveItemListener {
		public void itemRemoved(InputHistoryItemAdapter adapter, int position);
	}

	
	public InputHistoryItemAdapter(Context context, List<String> items){
		super(context, items);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		layoutResource = R.layout.history_item_layout;
		textViewFieldId = R.id.hist_item_text;

	}


	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = createViewFromResource(position, convertView, parent);
		
		ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_history_item);
		// A fresh click listener is set on every call, replacing the one left on a reused row, so
		// the captured position always matches the row now shown. The listener field is read at
		// click time, so one set after the row was built still gets the click.
		deleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (onRemoveItemListener != null) {
					onRemoveItemListener.itemRemoved(InputHistoryItemAdapter.this, position);
				}				
			}
		});
		
		return view;
	}


	private View createViewFromResource(int position, View convertView, ViewGroup parent) {
		View view;
		TextView text;

		if (convertView == null) {
			view = inflater.inflate(layoutResource, parent, false);
		} else {
			view = convertView;
		}

		try {
			// A row that is not a TextView, or a field id pointing at another view type, ends in
			// IllegalStateException rather than a bare cast error.
			if (textViewFieldId == 0) {
				//  If no custom field is assigned, assume the whole resource is a TextView
				text = (TextView) view;
			} else {
				//  Otherwise, find the TextView field within the layout
				text = (TextView) view.findViewById(textViewFieldId);
			}
		} catch (ClassCastException e) {
			Log.e("InputHistoryItemAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException(
					"InputHistoryItemAdapter requires the resource ID to be a TextView", e);
		}

		text.setText(getItem(position).toString());

		return view;
	}


	@Override
	public boolean isItemSatisfyFilter(String item, String filter) {
		// Both sides are lowercased, so "pizza" matches "Pizza Place" and an empty filter matches
		// every item; a null item or filter throws NullPointerException.
		return item.toLowerCase().contains(filter.toLowerCase());		
	}


	public void setOnRemoveItemListener(onRemoveItemListener onRemoveItemListener) {
		this.onRemoveItemListener = onRemoveItemListener;
	}
}
