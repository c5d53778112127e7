/*
 * Hosts a Google MapFragment inside this FrameLayout and draws the markers of its current value
 * once both the map and the value are present. The fragment is added when the view is attached,
 * and the map arrives through onMapReady. setValue may come before or after that, so both paths
 * call showMarkers, which returns early until the other half is there. A business list value with
 * no data is filled by a nearby-list request and redrawn when it answers. Any value implementing
 * MapData supplies the markers and the info-window click behaviour.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.MapNearbyControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.values.SBusinessListValue;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.util.List;

/**
 * A Google map with the markers of its value (businesses or locations); tapping a marker's info
 * window opens the item. A business map given no businesses shows the app's nearby business list
 * of the control.
 */
public class MapBusinessView extends FrameLayout implements MapView, OnMapReadyCallback, SView<SValue> {

    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    /**
     * Null for location maps, which turns off the nearby-list request in setValue.
     */
    private NewSnappiiRequestor requestor;
    /**
     * Set only in onMapReady and cleared on detach; showMarkers does nothing while it is null.
     */
    private GoogleMap googleMap;
    /**
     * Non-null while a fragment is committed into this view, which keeps a reattach from adding a
     * second one.
     */
    private MapFragment mapFragment;

    public MapBusinessView(Context context) {
        super(context);
        // A unique id is needed because the fragment transaction places the map into the container
        // with this id.
        setId(generateViewId());
    }

    /**
     * Factory for nearby business maps; init must run before setValue so the control id and
     * requestor are set.
     */
    public static SView createView(Context context, MapNearbyControl control, NewSnappiiRequestor requestor) {
        MapBusinessView view = new MapBusinessView(context);
        view.init(control, requestor);
        return view;
    }

    protected void init(SnappiiButton control, NewSnappiiRequestor requestor) {
        setControlId(control.getControlId());
        setFrame(control.getFrame());
        this.requestor = requestor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mapFragment == null) {
            mapFragment = new MapFragment();
            ((Activity) getContext()).getFragmentManager().beginTransaction().replace(getId(), mapFragment).commit();
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // If the activity is finishing, the fragment is left to go down with it. Otherwise it is
        // removed and both fields are reset, so a later attach builds a fresh map.
        // commitAllowingStateLoss avoids the exception a plain commit throws after state has been
        // saved.
        if (mapFragment != null && !((Activity) getContext()).isFinishing()) {
            ((Activity) getContext()).getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
            mapFragment = null;
            googleMap = null;
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        showMarkers();
    }

    private void showMarkers() {
        if (googleMap == null || !(value instanceof MapData)) {
            return;
        }
        // Clears earlier markers so that redrawing after a value change or a late data load does
        // not stack them.
        googleMap.clear();
        MapData data = (MapData) value;
        List<MarkerOptions> markers = data.getMarkerOptions();
        // With no markers, the camera stays where it is.
        if (markers.isEmpty()) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (MarkerOptions marker : markers) {
            googleMap.addMarker(marker);
            bounds.include(marker.getPosition());
        }
        // Taps on an info window are handled by the listener the value supplies.
        googleMap.setOnInfoWindowClickListener(data.getOnInfoWindowClickListener(getContext()));
        if (markers.size() == 1) {
            // One marker gives no area to fit, so the camera centres on it at zoom 15.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15));
        } else {
            // Before layout the view measures 0x0, and newLatLngBounds needs a size, so the screen
            // size is used instead; 64 is the padding in pixels kept around the markers.
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), width, height, 64));
        }
    }

    @Override
    public void setValue(SValue value) {
        // A null value becomes an empty business list for this control, which the request below
        // then fills with nearby businesses.
        if (value == null) {
            SBusinessListValue businessList = new SBusinessListValue();
            businessList.setControlId(getControlId());
            value = businessList;
        }
        // The value is stored through clone with this view's control id, and the request below
        // writes its data into that stored object.
        this.value = value.clone(getControlId());
        // A request is made only for a business list with no data, and only when a requestor
        // exists, so location maps never fetch.
        if (this.value instanceof SBusinessListValue && ((SBusinessListValue) this.value).getData() == null && requestor != null) {
            final SBusinessListValue businessList = (SBusinessListValue) this.value;
            try {
                // The handler fills the object it captured, then redraws; showMarkers draws
                // whatever value is current at that time.
                requestor.getNearbyList(getControlId(), new BaseAsyncHandler<List<Business>>() {
                    @Override
                    public void onSuccess(List<Business> businesses) {
                        businessList.setData(businesses);
                        showMarkers();
                    }
                });
            } catch (IOException e) {
                // A request that fails to start is only logged, and the map stays as it is.
                Log.e(MapBusinessView.class.getSimpleName(), e.getMessage(), e);
            }
        }
        // Draws at once for values that already carry data; for a pending request, onSuccess draws
        // again.
        showMarkers();
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * Ignored; the map raises no value events.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }
}
