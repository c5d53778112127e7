/*
 * Groups the contract a value must meet for MapBusinessView to draw it: MapData supplies the
 * markers and, given a Context, the listener for info-window taps.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public interface MapView {

    interface MapData {
        List<MarkerOptions> getMarkerOptions();

        GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(Context context);
    }
}
