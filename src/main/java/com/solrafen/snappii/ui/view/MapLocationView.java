package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.MapButton;

/**
 * Map of the locations of a map button (its configured location or the item's location field).
 */
public class MapLocationView extends MapBusinessView {

    public MapLocationView(Context context) {
        super(context);
    }

    public static SView createView(Context context, MapButton control) {
        MapLocationView view = new MapLocationView(context);
        view.init(control, null);
        return view;
    }
}
