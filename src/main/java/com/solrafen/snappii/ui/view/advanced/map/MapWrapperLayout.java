package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.solrafen.snappii.utils.ViewUtils;

/**
 * Layout around the map of an AdvancedMapView. It keeps a scrolling parent from taking the map's
 * gestures, and passes touches on a shown info window to the live annotation view of its marker,
 * so the buttons drawn in the window can be tapped.
 */
public class MapWrapperLayout extends RelativeLayout {

    private AdvancedMapView mapView;
    private GoogleMap map;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMapView(AdvancedMapView mapView) {
        this.mapView = mapView;
    }

    public void init(GoogleMap map) {
        this.map = map;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mapView != null) {
            ViewUtils.processInnerScroll(mapView, ev);
        }
        boolean handled = false;
        if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
            // The window sits centred above the marker, bottomOffset pixels over its point.
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            int bottomOffset = mapView != null ? mapView.getMarkerHeight("") : 0;
            MotionEvent copyEvent = MotionEvent.obtain(ev);
            copyEvent.offsetLocation(-point.x + (infoWindow.getWidth() / 2), -point.y + infoWindow.getHeight() + bottomOffset);
            handled = infoWindow.dispatchTouchEvent(copyEvent);
            copyEvent.recycle();
        }
        return handled || super.dispatchTouchEvent(ev);
    }
}
