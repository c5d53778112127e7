/*
 * Fills the response row layout with Review data: reviewer name, star rating, review text and a
 * formatted date, on alternating list background colors from the app Config. A recycled row is
 * reused when the list supplies one, so every field is written again on each call. Review dates
 * arrive as text in a fixed English pattern and are read as UTC; text that fails to parse leaves
 * the date field empty.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.transferobjects.Review;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReviewArrayAdapter extends ArrayAdapter<Review> {

    /**
     * Month, day and hour take no leading zero, and the hour is on a 12-hour clock with an AM/PM
     * marker; Locale.ENGLISH in getView lets that marker match.
     */
    private static final String REVIEW_DATETIME_FORMAT = "M/d/yyyy h:m:s a";

    private final Context context;
    private final List<Review> values;

    public ReviewArrayAdapter(Context context, List<Review> values) {
        super(context, R.layout.response_item_layout, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetched on each call, so rows drawn after a Config change use the new colors.
        Config config = SnappiiApplication.getConfig();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.response_item_layout, parent, false);
        }

        if (position % 2 == 0) {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));
        } else {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
        }
        TextView txtUser = (TextView)rowView.findViewById(R.id.txt_response_item_user);
        txtUser.setText(values.get(position).getUser().getName());
        txtUser.setTextColor(config.getListHeaderColor().toColor());
        RatingBar itemRating = (RatingBar)rowView.findViewById(R.id.response_item_rating);
        // The rating is text; this parse sits outside the try below, so a non-numeric or null
        // rating throws out of getView.
        itemRating.setRating(Float.parseFloat(values.get(position).getRating()));
        TextView txtReview = (TextView)rowView.findViewById(R.id.txt_response_item_text);
        txtReview.setText(values.get(position).getText());
        txtReview.setTextColor(config.getListTextColor().toColor());
        try {
            // A new formatter per call keeps formatter state from being shared between rows.
            SimpleDateFormat sdf = new SimpleDateFormat(REVIEW_DATETIME_FORMAT, Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // If the text does not match the pattern, parse throws. The catch then clears the
            // date text so a recycled row shows no stale date.
            Date d = sdf.parse(values.get(position).getDate());

            TextView txtDate = (TextView) rowView.findViewById(R.id.txt_response_item_date);
            txtDate.setText(DateTimeUtils.formatDateToLocalString(d, "datetime"));
            // Color is only set when parsing succeeds; the catch below only sets empty text.
            txtDate.setTextColor(config.getListTextColor().toColor());

        } catch (Exception ex) {
            ((TextView) rowView.findViewById(R.id.txt_response_item_date)).setText("");
        }
        return rowView;
    }
}
