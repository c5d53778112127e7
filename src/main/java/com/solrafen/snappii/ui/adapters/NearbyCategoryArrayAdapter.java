/*
 * Shows categories as rows with a name and an icon, reusing rows the list passes back. Every call
 * resets the alternating background, typeface, header colour, name and icon fetch, so a recycled
 * row never keeps values from the category it showed before. Colours come from the application
 * config and icons go to the shared DrawableManager.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.utils.StylingUtils;

import java.util.List;

public class NearbyCategoryArrayAdapter extends ArrayAdapter<Category> {
    private final Context context;
    private final List<Category> values;
    private Config config;

    public NearbyCategoryArrayAdapter(Context context, List<Category> values) {
        super(context, R.layout.nearby_category_row_layout, values);

        this.context = context;
        this.values = values;

        config = SnappiiApplication.getConfig();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // A recycled row is reused as is; only a missing one is inflated.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.nearby_category_row_layout, parent, false);
        }

        // The background is set on every call because a single view type lets a row recycled from
        // an odd position land on an even one.
        if ((position % 2) == 0) {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));
        } else {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
        }

        Typeface appTypeFace = StylingUtils.getAppTypeFace();
        TextView textView = (TextView) rowView.findViewById(R.id.nearby_category_name);
        textView.setTypeface(appTypeFace);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.nearby_category_icon);

        textView.setText(values.get(position).getName());
        textView.setTextColor(config.getListHeaderColor().toColor());

        // The icon is passed to the DrawableManager without a blank check, and the manager fills
        // imageView.
        String icon = values.get(position).getIcon();

        DrawableManager dm = SnappiiApplication.getInstance().getDrawableManager();
        dm.fetchDrawableOnThread(icon, imageView);

        return rowView;
    }

}
