/*
 * Hosts a Google map inside a custom layout and shows marker popups in its own overlay container,
 * not in the map's built-in info windows. onCreateView nests the map view into that layout and
 * requests the map asynchronously. onMapReady then stores the map, registers this fragment for map
 * and marker clicks, and looks up the popup container. A marker click asks the supplied
 * InfoWindowAdapter for a view, puts it in the container, measures it and animates the camera so
 * the marker sits below the popup. Between start() and stop(), a main-thread runnable repositions
 * the container every 16 ms so it follows the marker on screen.
 */
package com.solrafen.snappii.ui.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solrafen.snappii.R;

public class SMapFragment extends MapFragment implements
        View.OnClickListener, GoogleMap.OnMapClickListener,  GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

  private static final String TAG = SMapFragment.class.getSimpleName();

  /**
   * Delay in milliseconds between popup position checks.
   */
  private static final int POPUP_POSITION_REFRESH_INTERVAL = 16;
  private static final int ANIMATION_DURATION = 500;

  private GoogleMap.InfoWindowAdapter infoWindowAdapter;
  private Handler handler;
  private Runnable positionUpdaterRunnable;
  /**
   * Map location the popup follows; onMarkerClick sets it and the position updater reads it.
   */
  private LatLng trackedPosition;

  /**
   * Popup height and half its width in pixels, from the last measurement in onMarkerClick; they
   * are subtracted from the marker's screen point so the popup's bottom centre sits over the
   * marker.
   */
  private int popupYOffset;
  private int popupXOffset;
  private ViewGroup infoWindowContainer;
  private AbsoluteLayout.LayoutParams overlayLayoutParams;

  private GoogleMap.OnMarkerClickListener onMarkerClickListener;
  private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener;

  /**
   * Extra upward shift in pixels that lifts the popup clear of the marker icon; it stays zero
   * until setMarkerHeight is called.
   */
  private int markerHeight;
  private OnMapCreatedListener mapCreatedListener;
  private GoogleMap map;

  @Override
  public void onMapReady(GoogleMap googleMap) {
      map = googleMap;
      // The initial camera is a fixed point at zoom 5.5, with rotate gestures off.
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.35, 31.16), 5.5f));
      googleMap.getUiSettings().setRotateGesturesEnabled(false);
      googleMap.setOnMapClickListener(this);
      googleMap.setOnMarkerClickListener(this);
      // The container and its AbsoluteLayout params are only set here, so hideInfoWindow,
      // onMarkerClick and the position updater must not run before the map is ready.
      infoWindowContainer = (ViewGroup) getView().findViewById(R.id.container_popup);
      overlayLayoutParams = (AbsoluteLayout.LayoutParams) infoWindowContainer.getLayoutParams();
    // Code that needs the map should register here, because getMap() returns null until this
    // method has run.
    if (mapCreatedListener != null) {
      mapCreatedListener.mapCreated(googleMap);
    }
  }

  public interface OnMapCreatedListener {
    void mapCreated(GoogleMap googleMap);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The fragment's own layout wraps the map: the view from MapFragment is added to
    // container_map, filling it, and the returned root also holds the popup container.
    View v = inflater.inflate(R.layout.map_fragment_layout, container, false);
    ViewGroup mapContainer = (FrameLayout) v.findViewById(R.id.container_map);
    View mapView = super.onCreateView(inflater, container, savedInstanceState);
    mapContainer.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // The map is delivered later to onMapReady, and the map field stays null until then.
    getMapAsync(this);
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onClick(View view) {
    // Opens a browser search for the clicked view's tag; the tag must be a String, or the cast
    // fails.
    String tag = (String) view.getTag();
    startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("http://www.google.com/search?q=" + tag))
    );
  }

  @Override
  public void onMapClick(LatLng latLng) {
    hideInfoWindow();
  }

  /**
   * Clears and hides the popup, and the position updater skips its work while the container is
   * invisible. The marker listener is called with null to signal that no marker is selected.
   */
  public void hideInfoWindow() {
    infoWindowContainer.removeAllViews();
    infoWindowContainer.setVisibility(View.INVISIBLE);
    if (onMarkerClickListener != null) {
      onMarkerClickListener.onMarkerClick(null);
    }
  }

  public void start() {
    // The handler is bound to the main looper, so the updater changes views on the UI thread.
    handler = new Handler(Looper.getMainLooper());
    positionUpdaterRunnable = new PositionUpdaterRunnable();
    handler.post(positionUpdaterRunnable);
  }

  public void stop(){
    // Must be called after start(); it cancels the pending run and clears the handler.
    handler.removeCallbacks(positionUpdaterRunnable);
    handler = null;
  }

  private class PositionUpdaterRunnable implements Runnable {
    /**
     * Last applied screen position; starting at MIN_VALUE makes the first visible pass write the
     * layout params.
     */
    private int lastXPosition = Integer.MIN_VALUE;
    private int lastYPosition = Integer.MIN_VALUE;

    @Override
    public void run() {
      // Reposts before any check, so the loop keeps running even when no popup is shown, until
      // stop() removes it.
      handler.postDelayed(this, POPUP_POSITION_REFRESH_INTERVAL);
      if (trackedPosition != null && infoWindowContainer.getVisibility() == View.VISIBLE) {
        GoogleMap map = getMap();
        if(map != null) {
          Projection projection = map.getProjection();
          Point targetPosition = projection.toScreenLocation(trackedPosition);
          // Layout is only touched when the marker's screen point has moved. Example: a marker at
          // (300, 800), a popup 200 by 150 and markerHeight 40 give x = 300 - 100 = 200 and y =
          // 800 - 150 - 40 = 610.
          if (lastXPosition != targetPosition.x || lastYPosition != targetPosition.y) {
            overlayLayoutParams.x = targetPosition.x - popupXOffset;
            overlayLayoutParams.y = targetPosition.y - popupYOffset - markerHeight;
            infoWindowContainer.setLayoutParams(overlayLayoutParams);
            lastXPosition = targetPosition.x;
            lastYPosition = targetPosition.y;
          }
        }
      }
    }
  }

  @Override
  public boolean onMarkerClick(final Marker marker) {

    final GoogleMap map = getMap();
    final LatLng markerPosition = marker.getPosition();

    // The adapter must be set before any marker click. A full window view is used when the adapter
    // gives one; the contents view is the fallback.
    View infoWindow = infoWindowAdapter.getInfoWindow(marker);
    if (infoWindow == null)
      infoWindow = infoWindowAdapter.getInfoContents(marker);

    // When the adapter gives no view, the camera still moves, and returning true suppresses the
    // map's default marker handling. In that case popupYOffset still holds the previous popup's
    // height.
    if (infoWindow == null) {
      moveCameraAbove(map, markerPosition);
      return true;
    }

    infoWindowContainer.removeAllViews();
    infoWindowContainer.addView(infoWindow);

    // Clicks on the popup are forwarded together with the marker captured here.
    infoWindow.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        if(onInfoWindowClickListener != null){
          onInfoWindowClickListener.onInfoWindowClick(marker);
        }
      }
    });

    // MeasureSpec value 0 means UNSPECIFIED, so the container reports its natural size, which the
    // offsets below use.
    infoWindowContainer.measure(0, 0);

    popupXOffset = infoWindowContainer.getMeasuredWidth() / 2;
    popupYOffset = infoWindowContainer.getMeasuredHeight();
    // The offsets and tracked position are set before the camera moves, so moveCameraAbove and the
    // updater both use this popup's size.
    trackedPosition = markerPosition;
    moveCameraAbove(map, markerPosition);

    infoWindowContainer.setVisibility(View.VISIBLE);

    if(onMarkerClickListener != null){
      onMarkerClickListener.onMarkerClick(marker);
    }

    return true;
  }

  /**
   * Centering the camera on a point above the marker moves the marker down and leaves room for
   * the popup. popupYOffset should hold the height of the popup being shown.
   */
  private void moveCameraAbove(GoogleMap map, LatLng position) {
    Projection projection = map.getProjection();
    Point point = projection.toScreenLocation(position);
    // Shifts the target up by half the popup height. A 150 px popup moves it 75 px up, which
    // leaves the marker 75 px below the screen centre.
    point.y -= popupYOffset / 2;
    LatLng newCameraLocation = projection.fromScreenLocation(point);
    map.animateCamera(CameraUpdateFactory.newLatLng(newCameraLocation), ANIMATION_DURATION, null);
  }

  public GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
    return infoWindowAdapter;
  }

  public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter infoWindowAdapter) {
    this.infoWindowAdapter = infoWindowAdapter;
  }

  public GoogleMap.OnMarkerClickListener getOnMarkerClickListener() {
    return onMarkerClickListener;
  }

  public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener onMarkerClickListener) {
    this.onMarkerClickListener = onMarkerClickListener;
  }

  public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener() {
    return onInfoWindowClickListener;
  }

  public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener) {
    this.onInfoWindowClickListener = onInfoWindowClickListener;
  }

  public int getMarkerHeight() {
    return markerHeight;
  }

  public void setMarkerHeight(int markerHeight) {
    this.markerHeight = markerHeight;
  }

  /**
   * Converts density-independent pixels to pixels with the activity's display metrics; for
   * example, 40 dp at density 2.0 gives 80 px. It needs an attached activity.
   */
  public float dipToPixels (float dipValue) {
    Resources r = getActivity().getResources();
    DisplayMetrics metrics = r.getDisplayMetrics();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
  }

  /**
   * Null until onMapReady has run.
   */
  public GoogleMap getMap() {
    return map;
  }

  public OnMapCreatedListener getMapCreatedListener() {
    return mapCreatedListener;
  }

  public void setMapCreatedListener(OnMapCreatedListener mapCreatedListener) {
    this.mapCreatedListener = mapCreatedListener;
  }

}
