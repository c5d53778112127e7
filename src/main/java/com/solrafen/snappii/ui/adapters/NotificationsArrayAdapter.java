/*
 * Shows SDealValue items as notification rows with text and an image. Styling that does not depend
 * on the item, namely header colour, typeface and a minimum height, is applied once when a row is
 * inflated. The alternating background, the text and the image are set on every call, because with
 * a single view type a recycled row can land at a position of either parity.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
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
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SDealValue;

import java.util.List;

public class NotificationsArrayAdapter extends ArrayAdapter<SDealValue> {
    private final Context context;
    private Config config;

    public NotificationsArrayAdapter(Context context, List<SDealValue> values) {
        super(context, R.layout.notification_row_layout, values);

        this.context = context;

        config = SnappiiApplication.getConfig();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        TextView txtName;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.notification_row_layout, parent, false);

            txtName = (TextView) rowView.findViewById(R.id.notification_item_title);

            txtName.setTextColor(config.getListHeaderColor().toColor());
            txtName.setTypeface(StylingUtils.getAppTypeFace());
            // The 60-pixel base height is scaled by the config's vertical scale, so a scale of 1.5
            // gives 90 pixels.
            rowView.setMinimumHeight((int) Math.round(60 * config.getScaleY()));
        } else {
            // A reused row already carries its colour, typeface and height, so only the title view
            // is looked up.
            txtName = (TextView) rowView.findViewById(R.id.notification_item_title);
        }

        if ((position % 2) == 0) {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));
        } else {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
        }

        // Items come from the list given to the constructor through ArrayAdapter's own storage.
        SDealValue dr = getItem(position);
        txtName.setText(dr.getNotificationText());

        ImageView img = (ImageView) rowView.findViewById(R.id.img_notification_icon);
        SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(dr.getNotificationImage(), img);

        return rowView;
    }

}
