/*
 * Shows search results as list rows, each giving a result's title and its URL in the colours set
 * in the app config. Each call to getView inflates a fresh row from nearby_row_layout and colours
 * it by row parity.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SearchResult;

public class SearchResultArrayAdapter extends ArrayAdapter<SearchResult> {

	private final Context context;
	private final SearchResult[] values;
	
	private Config config = SnappiiApplication.getConfig();
	
	public SearchResultArrayAdapter(Context context, SearchResult[] values) {
		super(context, R.layout.nearby_row_layout, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The recycled convertView is not reused, so every row on screen is newly inflated and
		// newly styled.
		View rowView = inflater.inflate(R.layout.nearby_row_layout, parent, false);
		
	      // Even positions (0, 2, 4…) take the list background colour and odd positions take the
	      // alternate colour, which stripes the list.
	      if ((position % 2) == 0) {
	    	  rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));
	      } else {
	    	  rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
	      }

		TextView txtTitle =  (TextView) rowView.findViewById(R.id.nearby_item_title);
		txtTitle.setTextColor(config.getListHeaderColor().toColor());
		
		TextView txtAddress = (TextView) rowView.findViewById(R.id.nearby_item_address);
		txtAddress.setTextColor(config.getListTextColor().toColor());
		
		txtTitle.setText(values[position].getTitle());
		// The second text view, whose id is for an address, is filled with the result's URL.
		txtAddress.setText(values[position].getUrl());
		return rowView;
	}
}
