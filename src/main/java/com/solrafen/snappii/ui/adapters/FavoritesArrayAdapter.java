/*
 * Lists favorite businesses with alternating row colors, showing each name and either its first
 * address or its URL. Rows reuse views through a ViewHolder stored in the row tag. In deleting
 * mode each row shows a remove icon; tapping it removes the business from the list, rewrites the
 * whole "favorites" preferences store as bizcount plus biz0..bizN-1 JSON entries, and refreshes
 * the list. setDeletingMode only changes the flag, so the icon appears or hides only when rows are
 * next bound.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.utils.PreferencesDelegate;

import java.util.List;

public class FavoritesArrayAdapter extends ArrayAdapter<Business> {
    @SuppressWarnings("unused")
    private static final String TAG = FavoritesArrayAdapter.class.getName();
    private final Context context;
    /**
     * Same list object handed to the superclass constructor, so removals here change the rows the
     * adapter shows.
     */
    private final List<Business> values;
    private boolean deletingMode = false;

    private Config config;

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        TextView txtTitle;
        TextView txtAddress;
        ImageView imgRemove;
    }

    public FavoritesArrayAdapter(Context context, List<Business> values) {
        super(context, R.layout.favorites_row_layout, values);
        this.context = context;
        this.values = values;
        config = SnappiiApplication.getConfig();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reuse views
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.favorites_row_layout, parent, false);

            // configure view holder
            holder = new ViewHolder();
            holder.txtTitle = (TextView) rowView.findViewById(R.id.favorites_item_title);
            // Text colors come from the app config and are set once per inflated row, since they
            // don't vary by position.
            holder.txtTitle.setTextColor(config.getListHeaderColor().toColor());
            holder.txtAddress = (TextView) rowView.findViewById(R.id.favorites_item_address);
            holder.txtAddress.setTextColor(config.getListTextColor().toColor());

            holder.imgRemove = (ImageView) rowView.findViewById(R.id.img_remove);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Change background color
        if (position % 2 == 0) {
            // Even positions use the list background and odd ones the alternate, e.g. row 0 plain,
            // row 1 alternate, row 2 plain.
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));
        } else {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
        }

        Business biz = values.get(position);

        holder.txtTitle.setText(biz.getName());

        // With no address, the URL fills the second line instead.
        if (biz.getAddresses().size() > 0) {
            String address = ((Address) biz.getAddresses().get(0)).toString();
            holder.txtAddress.setText(address);
        } else {
            holder.txtAddress.setText(biz.getUrl());
        }

        // remember the row position for the remove button
        holder.imgRemove.setTag(position);

        // Visibility is set on every bind because a recycled row keeps whatever state it last had.
        if (deletingMode) {
            holder.imgRemove.setVisibility(View.VISIBLE);
        } else {
            holder.imgRemove.setVisibility(View.GONE);
        }

        holder.imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Remove item at position
                int i;
                // The tag holds the Integer position set at bind time; its string form is parsed
                // back here.
                int position = Integer.parseInt(v.getTag().toString());

                SharedPreferences settings =  PreferencesDelegate.getSharedPreferences("favorites");
                SharedPreferences.Editor editor = settings.edit();

                // Every existing slot is cleared before the list shrinks, or the old last key
                // would be left behind. E.g. with 3 favorites, biz0 to biz2 are removed, item 1 is
                // dropped, then bizcount=2 and biz0, biz1 are written again with the shifted
                // entries.
                for (i = 0; i < values.size(); i++) {
                    editor.remove("biz" + i);
                }

                values.remove(position);

                editor.putInt("bizcount", values.size());

                for (i = 0; i < values.size(); i++) {
                    editor.putString("biz" + i, values.get(i).getJson());
                }

                // apply writes in the background; the in-memory list is already updated.
                editor.apply();

                // Rebinding refreshes the tags, so each remove icon points to its new position.
                notifyDataSetChanged();
            }
        });

        return rowView;
    }

    public void setDeletingMode(boolean deleting) {
        deletingMode = deleting;
    }

    public boolean isDeletingMode() {
        return deletingMode;
    }
}
