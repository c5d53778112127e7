/*
 * Holds a list of location values as map data, with one red marker for each location. Tapping an
 * info window opens a maps directions URL from the device's current location to the marker. The
 * location list is null until set and is shared with clones by reference.
 */
package com.solrafen.snappii.values;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.view.MapView;

import java.util.ArrayList;
import java.util.List;

public class SLocationListValue extends SValue implements MapView.MapData {

    /**
     * While this is null, no markers are produced.
     */
    private List<SLocationValue> data;

    protected final void copyTo(SLocationListValue other) {
        super.copyTo(other);
        other.data = data;
    }

    public SLocationListValue() {
    }

    public SLocationListValue(String controlId) {
        super(controlId);
    }

    public List<SLocationValue> getData() {
        return data;
    }

    public void setData(List<SLocationValue> data) {
        this.data = data;
    }

    @Override
    public SLocationListValue clone(String newControlId) {
        SLocationListValue cloned = new SLocationListValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
        if (data != null) {
            for (SLocationValue location : data) {
                // Each location gives its position through toLatLng and its title through its
                // description. No snippet is set.
                MarkerOptions options = new MarkerOptions().position(location.toLatLng()).
                        title(location.getDescription())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
                markerOptions.add(options);
            }
        }
        return markerOptions;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                final Location location = SnappiiApplication.getInstance().getLocation();
                // Nothing happens when no device location is available. Directions also need both
                // coordinates to differ: a device at (10, 20) and a marker at (10, 30) share a
                // latitude, so no intent is sent.
                if (location != null && (location.getLatitude() != marker.getPosition().latitude
                        && location.getLongitude() != marker.getPosition().longitude)) {
                    // Both points are formatted as "latitude,longitude" strings, so they can go
                    // into the saddr and daddr query parameters.
                    String saddr = location.getLatitude() + "," + location.getLongitude();
                    String daddr = marker.getPosition().latitude + "," + marker.getPosition().longitude;
                    // The URL goes into an ACTION_VIEW intent. The system picks an app that can
                    // handle it and starts it from the given context.
                    String uriString = "http://maps.google.com/maps?saddr=" + saddr + "&daddr=" + daddr;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                    context.startActivity(intent);
                }

            }
        };
    }
}
