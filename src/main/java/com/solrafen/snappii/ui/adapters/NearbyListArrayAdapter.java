/*
 * Lists nearby businesses with a title, the first address and a logo. The title gets a distance
 * suffix in the unit picked by the application's distance setting, switching to the smaller unit
 * when under one. Two view types keep even and odd rows apart, so the background set only when a
 * row is first inflated stays right when a row is recycled within its type. Text colours, typeface
 * and content are refreshed on every call.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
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
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.StylingUtils;

import java.util.List;

public class NearbyListArrayAdapter extends ArrayAdapter<Business> {

    /**
     * The non-breaking space keeps the number and its unit together when the title wraps.
     */
    public static final String NBSP = "\u00A0";
    private static final String TAG = NearbyListArrayAdapter.class.getName();
    private final Context context;
    private final List<Business> values;
    private DrawableManager dm = null;
    private Config config;

    public NearbyListArrayAdapter(Context context, List<Business> values) {
        super(context, R.layout.nearby_row_layout, values);
        dm = SnappiiApplication.getInstance().getDrawableManager();
        this.context = context;
        this.values = values;

        config = SnappiiApplication.getConfig();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Parity decides the type, so a row from position 3 is only reused at other odd positions
        // and keeps its alternate background.
        return position % 2;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.nearby_row_layout, parent, false);

            // The background is set only on inflation; this relies on getItemViewType never mixing
            // parities.
            if ((position % 2) == 0) {
                rowView.setBackgroundDrawable(
                        new ColorDrawable(config.getListBackgroundColor().toColor()));
            } else {
                rowView.setBackgroundDrawable(
                        new ColorDrawable(config.getListAltBackgroundColor().toColor()));
            }
        }

        Typeface appTypeFace = StylingUtils.getAppTypeFace();
        TextView txtTitle = (TextView) rowView.findViewById(R.id.nearby_item_title);
        txtTitle.setTextColor(config.getListHeaderColor().toColor());
        txtTitle.setTypeface(appTypeFace);

        TextView txtAddress = (TextView) rowView.findViewById(R.id.nearby_item_address);
        txtAddress.setTextColor(config.getListTextColor().toColor());
        txtAddress.setTypeface(appTypeFace);

        String bizTitle = values.get(position).getName();
        try {
            // A distance is shown only when the business has at least one address and a positive
            // distance. A null address list throws here; the exception is logged and the plain
            // name is kept.
            if (values.get(position).getAddresses().size() > 0) {
                double distanceInKilometers = values.get(position).getDistance();
                if (distanceInKilometers > 0) {
                    String distance;
                    // Only "Kilometers" uses metric units; any other setting shows miles, or yards
                    // under one mile. In kilometers, 2.6 rounds to "3 km" and anything under 1 km
                    // is shown in whole meters.
                    if ("Kilometers".equals(SnappiiApplication.getInstance().getDistanceUnits())) {
                        if (distanceInKilometers < 1) {    // if less than 1 km display meters
                            distance = Math.round(DistanceUtils.km2m(distanceInKilometers)) + NBSP + "m";
                        } else {
                            distance = Math.round(distanceInKilometers) + NBSP + "km";
                        }
                    } else {
                        double distanceInMiles = DistanceUtils.km2mi(distanceInKilometers);
                        if (distanceInMiles < 1) {    // if less than 1 mile display yards
                            distance = Math.round(DistanceUtils.mi2yd(distanceInMiles)) + NBSP + "yd";
                        } else {
                            distance = Math.round(distanceInMiles) + NBSP + "mi";
                        }
                    }
                    // A name "Cafe" with 2.6 km becomes "Cafe (3 km)".
                    bizTitle += String.format(" (%s)", distance);
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, "On get business distance", exc);
        }
        txtTitle.setText(bizTitle);

        String address = "";
        // This check guards null and empty lists, so a business without addresses shows an empty
        // address line.
        if (values.get(position).getAddresses() != null && !values.get(position).getAddresses().isEmpty()) {
            address = values.get(position).getAddresses().get(0).toString();
        }
        txtAddress.setText(address);

        String icon = values.get(position).getLogo();
        ImageView img = (ImageView) rowView.findViewById(R.id.img_business_logo);
        // A blank logo clears any image left from a recycled row and shows the bundled search
        // result icon as background.
        if (icon.length() > 0) {
            dm.fetchDrawableOnThread(icon, img);
        } else {
            img.setImageDrawable(null);
            img.setBackgroundResource(R.drawable.search_result_icon);
        }

        return rowView;
    }

}
