/*
 * Shows a single-choice dialog with three map types and checks the one held in mapType. Picking an
 * entry stores it in mapType, so the next click checks it. The choice is then applied to the
 * listener's map when that map exists and reported through setGoogleMapType. Finally the dialog
 * closes.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.utils.Utils;

/**
 * Lets the user choose the map type (standard, satellite, hybrid) and applies it to the map of
 * the given listener, which is told the new type.
 */
public class MapViewChangeListener implements View.OnClickListener {

    /**
     * The order must match the titles array in onClick, because the chosen index selects from
     * both.
     */
    private static final int[] MAP_TYPES = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID};

    /**
     * Not final: it is updated on each choice so that later dialogs start from the last type
     * picked.
     */
    private int mapType;
    private final GoogleMapListener listener;

    public MapViewChangeListener(int mapType, GoogleMapListener listener) {
        this.mapType = mapType;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        String[] titles = {Utils.getLocalString("mapTypeStandard", "Standard"),
                Utils.getLocalString("mapTypeSatellite", "Satellite"),
                Utils.getLocalString("mapTypeHybrid", "Hybrid")};
        // If mapType is not in MAP_TYPES, the first entry, Standard, stays checked.
        int checked = 0;
        for (int i = 0; i < MAP_TYPES.length; i++) {
            if (MAP_TYPES[i] == mapType) {
                checked = i;
            }
        }
        new AlertDialog.Builder(v.getContext())
                .setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mapType = MAP_TYPES[which];
                        GoogleMap map = listener.getGoogleMap();
                        // The map can be null; the type is still stored and reported even then.
                        if (map != null) {
                            map.setMapType(mapType);
                        }
                        listener.setGoogleMapType(mapType);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
