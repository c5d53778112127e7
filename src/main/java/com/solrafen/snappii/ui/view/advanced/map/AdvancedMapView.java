/*
 * Shows data-source records as markers on a Google map held in an SMapFragment, with toolbar
 * buttons to add, edit, delete, refresh, share, search, switch to a list and toggle full screen.
 * The constructor inflates the layout and commits the map fragment. When the fragment reports
 * mapCreated, a SelectDataQuery and DataSourceAdapter are built with this view as the adapter's
 * listener, and each load ends in createMarker, which places one marker per located record and
 * keys the record by marker id in the data map. Tapping a marker selects it, which enables edit
 * and delete through the button tags. Info windows are built from the annotation controls, and
 * camera and layout state round-trip through the serializable State and ScreenState classes.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.fragments.SMapFragment;
import com.solrafen.snappii.ui.listeners.AdvancedSearchClickListener;
import com.solrafen.snappii.ui.listeners.MapViewChangeListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.view.CanSaveState;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.LockableScrollView;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.StateBundle;
import com.solrafen.snappii.ui.view.chart.SChartsView;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AdvancedMapView extends FrameLayout implements GoogleMapListener, HasSerializableState, Refreshable, DataSourceAdapter.Listener, SMapFragment.OnMapCreatedListener, CanSaveState, SView {

    private static final String TAG = AdvancedMapView.class.getName();

    /**
     * Pin height in dp, used to size downloaded pin images and to tell the map fragment how tall a
     * marker is, converted to pixels by Utils.getPixelsFromDp.
     */
    public static final int DEFAULT_MARKER_HEIGHT_IN_DP = 39;
    /**
     * Extra dp added on top of the marker height in getMarkerHeight, so the result is 39 + 20 = 59
     * dp before conversion to pixels.
     */
    public static final int GAP_BETWEEN_MARKER_AND_INFO_WINDOW = 20;
    public static final int ROUTE_WIDTH = 7;
    public static final int MILLISEC = 1000;
    /**
     * Key for View.setTag(int, Object) on the full-screen button, under which the ScreenState
     * saved before entering full screen is kept; the Boolean toggle on the same button uses the
     * plain tag, so the two do not collide.
     */
    private static final int SCREEN_STATE_TAG_KEY = -123;
    /**
     * Each marker placed for a located record in createMarker(DatasourceItem, Builder) is appended
     * here; the current-position and search-center markers are not.
     */
    protected List<Marker> markers = new ArrayList<>();
    protected AdvancedMapControl advancedMapControl;
    protected View overlay;

    /**
     * Maps Marker.getId() to the record it shows; marker clicks, the info window adapter, edit,
     * delete and detail navigation all resolve a marker to its record through this map, and
     * removeMarker drops the entry.
     */
    protected Map<String, DatasourceItem> data;

    /**
     * Work to run once the map is ready; doAfterMapCreation posts each entry and removes it, so
     * each runnable runs at most once.
     */
    private List<Runnable> afterMapCreation = new ArrayList<>();
    /**
     * Work deferred until markers exist, such as the camera restore queued by loadState when the
     * map was not yet available; drained by doAfterMarkersCreation.
     */
    private List<Runnable> afterMarkersCreation = new ArrayList<>();

    private Context context;

    private SViewFactory viewFactory;
    private Config config;

    private SnappiiFrame frame;
    private SystemButton advanceSearchButton;
    private SystemButton addButton;
    private SystemButton editButton;
    private SystemButton deleteButton;
    private SystemButton refreshButton;
    private SystemButton shareButton;
    private SystemButton listButton;
    private SystemButton viewButton;
    private ImageButton fullscreenButton;
    private ImageButton bottomMenuButton;

    private LinearLayout simpleSearchToolbar;
    private SEditTextView toolbarSearchField;
    private SystemButton toolbarSimpleSearchButton;

    private NewSnappiiRequestor requestor;
    private int mapType;
    private MapWrapperLayout mapWrapperLayout;
    private DatasourceItem parentDatasourceItem;
    private DataSourceAdapter dataSourceAdapter;

    private SMapFragment supportMapFragment;
    private BroadcastReceiver broadcastReceiver;
    private View bottomMenu;
    private Location currentLoc;
    private Marker currentPositionMarker;

    /**
     * Id of the selected marker, or the empty string when none is selected; stored in
     * State.openedMarker by getState and put back by loadState.
     */
    private String currentOpenedMarkerHash = "";
    /**
     * Drives whether renderView shows the toolbars for a FRAME control and is saved in
     * ScreenState.isFullscreen.
     */
    private boolean isInFullScreen = false;

    /**
     * The context is cast to Activity for both layout inflation and fragment management, so it
     * must be an Activity or construction fails with ClassCastException.
     */
    public AdvancedMapView(Context context, AdvancedMapControl advancedMapControl) {
        super(context);
        this.context = context;
        this.advancedMapControl = advancedMapControl;
        data = new HashMap<>();
        config = SnappiiApplication.getConfig();
        frame = advancedMapControl.getFrame();
        mapType = GoogleMap.MAP_TYPE_NORMAL;
        ((Activity) context).getLayoutInflater().inflate(R.layout.advanced_map, this, true);
        advanceSearchButton = (SystemButton) findViewById(R.id.btn_advanced_search);
        addButton = (SystemButton) findViewById(R.id.btn_add);
        editButton = (SystemButton) findViewById(R.id.btn_edit);
        deleteButton = (SystemButton) findViewById(R.id.delete);
        refreshButton = (SystemButton) findViewById(R.id.refresh);
        shareButton = (SystemButton) findViewById(R.id.share_button);
        listButton = (SystemButton) findViewById(R.id.list_button);
        viewButton = (SystemButton) findViewById(R.id.view_button);
        fullscreenButton = (ImageButton) findViewById(R.id.expand_to_full_screen_button);
        bottomMenuButton = (ImageButton) findViewById(R.id.bottom_menu_button);
        bottomMenu = findViewById(R.id.bottom_menu);
        // Snapshot of the last known location; while it is null renderMap adds no blue position
        // dot.
        currentLoc = SnappiiApplication.getInstance().getLocation();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added at the end of the constructor so it is the last
        // child and covers the map and buttons while data loads.
        overlay = inflater.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(GONE);
        simpleSearchToolbar = (LinearLayout) findViewById(R.id.simpleSearchToolbar);
        simpleSearchToolbar.setVisibility(GONE);
        // The simple search field and its button are created in code: the field gets layout weight
        // 1 so it fills the row, and the button gets weight 0 so it only wraps its text.
        toolbarSearchField = new SEditTextView(getContext());
        toolbarSearchField.setHistoryEnabled(true);
        // History is keyed by the control id; simpleSearch records under the same key after each
        // search.
        InputHistoryManager.setInputHistory(advancedMapControl.getControlId(), toolbarSearchField);
        toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        toolbarSearchField.setLayoutParams(params1);
        toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        toolbarSearchField.setSingleLine();
        // The keyboard shows a Search action, which is the only action id the editor listener in
        // addListeners handles.
        toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        toolbarSearchField.setVisibility(VISIBLE);
        simpleSearchToolbar.addView(toolbarSearchField);
        toolbarSimpleSearchButton = new SystemButton(getContext());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        toolbarSimpleSearchButton.setLayoutParams(params2);
        toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));
        toolbarSearchField.setVisibility(VISIBLE);
        simpleSearchToolbar.addView(toolbarSimpleSearchButton);
        // If any fragment or wrapper step throws, the exception is only logged and construction
        // goes on with whatever fields were already set.
        try {
            mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_wrapper_layout);
            mapWrapperLayout.setMapView(this);
            supportMapFragment = new SMapFragment();
            FragmentTransaction fragmentTransaction = ((Activity) context).getFragmentManager().beginTransaction();
            // The fragment is tagged with the control id and replaces whatever is in
            // map_container.
            fragmentTransaction.replace(R.id.map_container, supportMapFragment, advancedMapControl.getControlId());
            // commit() schedules the transaction instead of running it at once, so the map arrives
            // later through mapCreated and getGoogleMap can return null until then.
            fragmentTransaction.commit();
            // Runs before a map exists; it only configures buttons, colors and listeners.
            renderView();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Receives location broadcasts and moves the blue dot through setCurrentLoc; the Location
        // is read from the "location" extra. It is registered in onAttachedToWindow and
        // unregistered in onDetachedFromWindow.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Location loc = (Location) intent.getExtras().get("location");
                setCurrentLoc(loc);
            }
        };
        // Added last so the overlay sits above every other child.
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // mapCreated on this view is where the data query and adapter get built.
        supportMapFragment.setMapCreatedListener(this);
    }

    /**
     * Factory used to build the view. The three setters must run before mapCreated, which reads
     * requestor and parentDatasourceItem; they run on the same thread right after the constructor,
     * ahead of the fragment work that commit() scheduled.
     */
    public static SView createView(Context context, AdvancedMapControl advancedMapControl, DatasourceItem datasourceItem, NewSnappiiRequestor requestor) {
        AdvancedMapView mapView = new AdvancedMapView(context, advancedMapControl);
        mapView.setViewFactory(new SViewFactory(context, requestor));
        mapView.setRequestor(requestor);
        mapView.setParentDatasourceItem(datasourceItem);
        return mapView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Receiver registration and the fragment start are paired with the unregister and stop in
        // onDetachedFromWindow.
        LocationUtils.registerLocationBroadcastReceiver(getContext(), broadcastReceiver);
        supportMapFragment.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The fragment is stopped before super.onDetachedFromWindow, the reverse of the order used
        // on attach.
        supportMapFragment.stop();
        super.onDetachedFromWindow();
        LocationUtils.unregisterLocationBroadcastReceiver(getContext(), broadcastReceiver);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the framework state is kept here; camera and layout state travel through
        // getState/loadState and saveState/restoreState.
        return super.onSaveInstanceState();
    }

    /**
     * Places markers for the given records, then fits the camera around them. If the map is not
     * ready it only shows a toast. Every marker position, each advanced-search center and the
     * current location feed a single LatLngBounds.Builder, and the camera is animated to those
     * bounds at the end.
     */
    public void createMarker(List<DatasourceItem> data) {
        // renderMap also installs the click listeners and info window adapter and re-adds the
        // position dot, so this runs on every load, after refresh or simpleSearch cleared the map.
        if (!renderMap()) {
            showUnavailableMapMessage();
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (DatasourceItem item : data) {
                createMarker(item, builder);
            }
            // For each advanced-search clause that carries a non-empty "location" query var, a
            // circle is drawn around that point and the point is included in the camera bounds.
            List<WhereItem> searchQueryItems = advancedMapControl.getAdvancedSearchWhereItems();
            if (searchQueryItems != null) {
                for (WhereItem searchItem : searchQueryItems) {
                    if (!StringUtils.isEmpty(searchItem.getQueryVarValue("location"))) {
                        SLocationValue fieldLocation = LocationUtils.parseLocation(searchItem.getQueryVarValue("location"), null);
                        double lat = fieldLocation.getLatitude();
                        double lng = fieldLocation.getLongitude();
                        // "distance" must parse as a double and "distanceUnit" must be non-null,
                        // or the exception leaves createMarker before the camera is moved.
                        double radius = Double.valueOf(searchItem.getQueryVarValue("distance"));
                        // A "Miles" distance is first converted to km, and every distance then
                        // goes from km to meters, the unit CircleOptions.radius expects.
                        if (searchItem.getQueryVarValue("distanceUnit").equals("Miles")) {
                            radius = DistanceUtils.mi2km(radius);
                        }
                        radius = DistanceUtils.km2m(radius);
                        LatLng latLng = new LatLng(lat, lng);
                        CircleOptions circleOptions = new CircleOptions();
                        circleOptions.center(latLng).radius(radius).strokeColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());
                        getGoogleMap().addCircle(circleOptions);
                        // Star icon centered on the search point by the 0.5/0.5 anchor. It is not
                        // put into data, so tapping it clears the selection and getInfoWindow
                        // returns null for it.
                        getGoogleMap().addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
                        builder.include(new LatLng(lat, lng));
                    }
                }
            }
            // One-shot listener: the first camera change animates to the position it reports, then
            // unregisters itself; moveCameraToPosition also removes it before a restored move.
            getGoogleMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    try {
                        getGoogleMap().animateCamera(CameraUpdateFactory.newCameraPosition(arg0));
                    } catch (IllegalStateException e) {
                        //We have tried to move camera while it's not ready
                        //Just ignore this
                        Log.w(TAG, e.getMessage(), e);
                    }
                    getGoogleMap().setOnCameraChangeListener(null);
                }
            });

            // Queued runnables are posted, not run, so they execute after this method returns and
            // after the bounds animation below has started; moveCameraToPosition stops that
            // animation so a restored camera wins.
            doAfterMarkersCreation();

            // The location is re-read from the application only when one was known before; a null
            // currentLoc stays null here until the broadcast receiver sets it.
            if (currentLoc != null) {
                currentLoc = SnappiiApplication.getInstance().getLocation();
                if (currentLoc != null) {
                    builder.include(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()));
                }
            }
            LatLngBounds bounds;
            // build() throws IllegalStateException when nothing was included, for example when no
            // record had a location and no location is known, and the camera is then left where it
            // is.
            try {
                bounds = builder.build();
            } catch (IllegalStateException e) {
                Log.w(TAG, e.getMessage(), e);
                return;
            }
            // Skipped while the view is GONE. newLatLngBounds is given the wrapper's pixel size
            // and 15 px of padding so the markers fit inside the visible map area.
            if (getVisibility() != View.GONE) {
                getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWrapperLayout.getWidth(), mapWrapperLayout.getHeight(), 15));
            }
        }
    }

    /**
     * Adds one marker for a record if it has a location under the control's location field;
     * records without one get no marker and are not put into data. builder may be null, in which
     * case the position is not collected.
     */
    protected void createMarker(DatasourceItem data, LatLngBounds.Builder builder) {
        SLocationValue locationValue = (SLocationValue) data.getValues().get(
                advancedMapControl.getLocationFieldId());
        if (locationValue != null) {
            Marker marker = getGoogleMap().addMarker(
                    new MarkerOptions()
                            .position(new LatLng(locationValue.getLatitude(), locationValue.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
            markers.add(marker);
            // The marker id becomes the key used by every later lookup of this record.
            this.data.put(marker.getId(), data);
            if (builder != null) {
                builder.include(marker.getPosition());
            }
            // A fixed pin icon on the control takes precedence; otherwise the record's pin icon
            // field is used, but only when its value is an SImageValue.
            String pinIconUrl = null;
            if (advancedMapControl.getPinIcon() != null) {
                pinIconUrl = advancedMapControl.getPinIcon();
            } else if (advancedMapControl.getPinIconField() != null) {
                SValue sValue = (SValue) data.getValues().get(advancedMapControl.getPinIconField());
                if (sValue instanceof SImageValue) {
                    pinIconUrl = ((SImageValue) sValue).getPath();
                }
            }

            // The ImageView is never added to a layout; it only serves as the image loader's
            // target, and PinLoaderListener copies the loaded bitmap onto the marker.
            if (StringUtils.isNotBlank(pinIconUrl)) {
                ImageView imageView = new ImageView(getContext());
                imageView.setMaxHeight(Utils.getPixelsFromDp(getContext(), DEFAULT_MARKER_HEIGHT_IN_DP));
                imageView.setMinimumHeight(Utils.getPixelsFromDp(getContext(), DEFAULT_MARKER_HEIGHT_IN_DP));
                ImageLoader.getInstance().displayImage(pinIconUrl, imageView, new PinLoaderListener(imageView, marker));
            }
            Log.i(TAG, "added marker: " + marker.getId());
        }
    }

    // return false if map is not available
    private boolean renderMap() {
        // Returns false only when the map is not ready; otherwise it adds the position dot when a
        // location is known, drains afterMapCreation, and installs the marker click listener,
        // marker height, info window adapter and info window click listener on the fragment.
        if (getGoogleMap() == null) {
            return false;
        }
        if (currentLoc != null) {
            LatLng location = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            currentPositionMarker = getGoogleMap().addMarker(
                    new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));
        }
        doAfterMapCreation();
        GoogleMap.OnMarkerClickListener markerClickListener = new MarkerClickListener();
        supportMapFragment.setOnMarkerClickListener(markerClickListener);
        // The fragment gets the pin height without the info-window gap, 39 dp in pixels.
        supportMapFragment.setMarkerHeight(getMarkerHeightWithoutGap(""));

        // The wrapper is initialised with the live map before the info window adapter starts
        // handing it marker views.
        mapWrapperLayout.init(getGoogleMap());
        GoogleMap.InfoWindowAdapter infoWindowAdapter = new MyInfoWindowAdapter();
        supportMapFragment.setInfoWindowAdapter(infoWindowAdapter);
        // Tapping an info window closes it and opens the detail form for the marker's record,
        // looked up by marker id.
        GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                marker.hideInfoWindow();
                UniversalFormControl listDetail = advancedMapControl.getListDetail();
                DatasourceItem item = data.get(marker.getId());
                showDetails(listDetail, item);
            }
        };
        supportMapFragment.setOnInfoWindowClickListener(infoWindowClickListener);

        return true;
    }

    /**
     * Opens the detail form for one record; nothing happens when the control has no detail form.
     * When the global interstitial settings show ads on detail views, the application's ad counter
     * is increased by one before navigation, e.g. from 2 to 3.
     */
    protected void showDetails(UniversalFormControl listDetail, DatasourceItem item) {
        if (listDetail != null) {
            listDetail.setAdSettings(advancedMapControl.getAdSettings());
            SnappiiApplication app = SnappiiApplication.getInstance();
            InterstitialAdSettings adSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
            if (adSettings != null && adSettings.isShowAdsOnDetailViews()) {
                int current = app.getAdBoundsCount();
                current++;
                app.setAdBoundsCount(current);
            }
            SFormValue formValue = new SFormValue(listDetail.getControlId());
            formValue.setDatasourceItem(item);
            Bundle bundle = new Bundle();
            // The detail form is told which control opened it through the "parentControlId" bundle
            // entry.
            bundle.putString("parentControlId", getControlId());
            SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, bundle);
        }
    }

    /**
     * Each runnable is posted to this view's message queue and removed from the list in the same
     * pass, so a later call does not run it again.
     */
    protected void doAfterMapCreation() {
        Iterator<Runnable> iterator = afterMapCreation.iterator();
        while (iterator.hasNext()) {
            post(iterator.next());
            iterator.remove();
        }
    }

    protected void doAfterMarkersCreation() {
        Iterator<Runnable> iterator = afterMarkersCreation.iterator();
        while (iterator.hasNext()) {
            post(iterator.next());
            iterator.remove();
        }
    }

    /**
     * Runs the action configured for a custom button inside an info window, giving the executor
     * this view as parent, the annotation controls and the annotation's form value.
     */
    private void onViewClick(SView sView, Marker marker, SFormValue formValue) {
        SButtonActionFactory factory = new SButtonActionFactory();
        factory.setRequestor(requestor).setParentView(AdvancedMapView.this).setButtons(advancedMapControl.getAnnotationControls()).setFormValue(formValue);
        Executor executor = factory.getListener(sView);
        executor.execute();

    }

    /**
     * Sets up toolbar buttons from the control's flags and user permissions and then re-attaches
     * all listeners; it is called from the constructor and again after every full-screen switch.
     */
    protected void renderView() {
        boolean isSearchable = advancedMapControl.isSearchable();
        advanceSearchButton.setVisibility(isSearchable && advancedMapControl.isShowAdvancedSearchButton() ? VISIBLE : GONE);
        simpleSearchToolbar.setVisibility(advancedMapControl.isShowSimpleSearch() ? VISIBLE : GONE);
        View searchSendBar = findViewById(R.id.search_send_bar);
        searchSendBar.setBackgroundColor(config.getBackgroundColor().toColor());
        searchSendBar.setVisibility(VISIBLE);
        View advancedSearchAndEdit = findViewById(R.id.advanc_search_and_edit);
        advancedSearchAndEdit.setBackgroundColor(config.getBackgroundColor().toColor());

        // The shared toolbar row becomes visible when any of add, edit, delete or refresh is
        // allowed; it stays as the layout left it when none is.
        if (advancedMapControl.isUserHasAddPermission()) {
            advancedSearchAndEdit.setVisibility(VISIBLE);
            addButton.setVisibility(VISIBLE);
        }
        if (advancedMapControl.isUserHasUpdatePermission() || advancedMapControl.isAllowChangeToOwner()) {
            advancedSearchAndEdit.setVisibility(VISIBLE);
            editButton.setVisibility(VISIBLE);
            // Edit and delete start disabled and are enabled per record by setCurrentMarker once a
            // marker is tapped.
            editButton.setEnabled(false);
        }
        if (advancedMapControl.isUserHasDeletePermission() || advancedMapControl.isAllowChangeToOwner()) {
            advancedSearchAndEdit.setVisibility(VISIBLE);
            deleteButton.setVisibility(VISIBLE);
            deleteButton.setEnabled(false);
        }
        if (advancedMapControl.isShowRefreshButton()) {
            refreshButton.setVisibility(VISIBLE);
            advancedSearchAndEdit.setVisibility(VISIBLE);
        } else {
            refreshButton.setVisibility(GONE);
        }
        if (advancedMapControl.isShowShareButton()) {
            shareButton.setVisibility(VISIBLE);
        }
        bottomMenu.setBackgroundColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());
        bottomMenuButton.setVisibility(VISIBLE);
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        editButton.setText(Utils.getLocalString("editButton"));
        deleteButton.setText(Utils.getLocalString("deleteButton"));
        advanceSearchButton.setText(Utils.getLocalString("advSearchButton", "Advanced Search"));
        viewButton.setText(Utils.getLocalString("mapButton", "Map view"));
        listButton.setText(Utils.getLocalString("List", "List"));
        shareButton.setText(Utils.getLocalString("shareButton", "Share"));
        // Only FRAME controls get the full-screen toggle; for them the top and bottom toolbars are
        // hidden unless the view is in full screen.
        if (ControlType.FRAME.equals(advancedMapControl.getControlType())) {
            fullscreenButton.setVisibility(VISIBLE);
            fullscreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The plain tag cycles null, false, true: null or true means enter full
                    // screen, false means leave it. After entering, the tag becomes false; after
                    // leaving, restoreScreenState sets it to true and this line sets true again.
                    Boolean isFullscreen = (Boolean) view.getTag();
                    makeFullScreen(isFullscreen == null ? true : isFullscreen);
                    view.setTag(isFullscreen != null && !isFullscreen);
                }
            });
            if (isInFullScreen) {
                findViewById(R.id.toolbar_wrapper).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_buttons_wrapper).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.toolbar_wrapper).setVisibility(View.GONE);
                findViewById(R.id.bottom_buttons_wrapper).setVisibility(View.GONE);
            }
        } else {
            fullscreenButton.setVisibility(GONE);
        }
        addListeners();
    }

    /**
     * Wires click and text listeners for every toolbar control; renderView calls it, so each
     * listener is replaced, not stacked, on every re-render.
     */
    private void addListeners() {
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A custom add form is used when configured, otherwise this control's own id. Mode
                // 1 is used for adding, while onItemEdit uses mode 2.
                SFormValue formValue = new SFormValue(advancedMapControl.isCustomAddForm() ? advancedMapControl.getAddFormControlId() : getControlId());
                DatasourceItem datasourceItem = DatasourceItem.createEmpty();
                datasourceItem.setDataSourceId(advancedMapControl.getDataSourceId());
                // The new empty record is linked to this view's parent record and data source
                // before the form opens.
                datasourceItem.setParentItem(parentDatasourceItem);
                formValue.setDatasourceItem(datasourceItem);
                formValue.setMode(1);
                Bundle bundle = new Bundle();
                bundle.putString("parentControlId", AdvancedMapView.this.advancedMapControl.getControlId());
                SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
            }
        });
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected marker is read from the button tag set in setCurrentMarker; with no
                // selection a "None selected" toast is shown.
                Marker marker = (Marker) v.getTag();
                if (marker != null) {
                    DatasourceItem item = data.get(marker.getId());
                    onItemEdit(item);
                } else {
                    Toast.makeText(v.getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
                }
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Marker marker = (Marker) v.getTag();
                if (marker != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this item?"))
                            .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Deletion only happens after the user confirms the dialog.
                                    removeMarker(marker);
                                }
                            })
                            .setNegativeButton(Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else {
                    Toast.makeText(v.getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
                }
            }
        });
        advanceSearchButton.setOnClickListener(new AdvancedSearchClickListener(advancedMapControl, this));
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes a map snapshot, writes it as PNG to the screenshot path and opens an
                // ACTION_SEND chooser with a file Uri. PNG is lossless, so the quality value 90
                // has no effect. Any failure while writing or sending shows the localized error
                // toast.
                GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                    Bitmap bitmap;

                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        if (getGoogleMap() == null) {
                            showUnavailableMapMessage();
                        } else {
                            bitmap = snapshot;
                            try {
                                File imagePath = new File(ViewUtils.getScreenShotPath());
                                FileOutputStream fout = new FileOutputStream(imagePath);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                                fout.flush();
                                fout.close();
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/*");
                                Uri uri = Uri.fromFile(imagePath);
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                getContext().startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), Utils.getLocalString("error"), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                };
                // The snapshot is requested only when the map exists; otherwise the
                // unavailable-map toast is shown.
                if (getGoogleMap() == null) {
                    showUnavailableMapMessage();
                    return;
                }
                getGoogleMap().snapshot(callback);
            }
        });
        // The simple search listeners are attached only when the control enables simple search.
        if (advancedMapControl.isShowSimpleSearch()) {
            toolbarSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        simpleSearch(v.getText().toString());
                        toolbarSearchField.clearFocus();
                        handled = true;
                    }
                    return handled;
                }
            });
            toolbarSearchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Clearing the field runs an empty search at once, which reloads results
                    // without the previous text filter.
                    if (StringUtils.isEmpty(charSequence)) {
                        simpleSearch("");
                        toolbarSearchField.clearFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            toolbarSimpleSearchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    simpleSearch(toolbarSearchField.getText().toString());
                    toolbarSearchField.clearFocus();
                }
            });
        }
        bottomMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow drawable always points the way the next tap will move the menu.
                if (bottomMenu.getVisibility() == VISIBLE) {
                    bottomMenu.setVisibility(View.GONE);
                    bottomMenuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_menu_up));
                } else {
                    bottomMenu.setVisibility(View.VISIBLE);
                    bottomMenuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_menu_down));
                }
            }
        });

        MapViewChangeListener mapViewChangeListener = new MapViewChangeListener(mapType, AdvancedMapView.this);

        // The listener receives the mapType value current at the time listeners are attached.
        viewButton.setOnClickListener(new MapViewChangeListener(mapType, AdvancedMapView.this));

        listButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to a list view of the same data: a wrapper button and a list control
                // with "map-to-list" prefixed ids are registered in the config's control map so
                // the form manager can resolve them by id, and the list inherits full-screen mode
                // when the map is in it.
                SnappiiButton button = new SnappiiButton();
                button.setControlId("map-to-list-wrapper" + advancedMapControl.getControlId());
                SnappiiApplication.getConfig().addControlToControlMap(button);
                AdvancedListControl advancedCtrl = advancedMapControl.toAdvanceList();
                if(isInFullScreen) {
                    advancedCtrl.setControlType(ControlType.FULL_SCREEN);
                }

                advancedCtrl.setControlId("map-to-list" + advancedMapControl.getControlId());
                SnappiiApplication.getConfig().addControlToControlMap(advancedCtrl);
                button.setControl(advancedCtrl);
                SFormValue formValue = new SFormValue(button.getControlId());
                // The list form gets this view's parent record, or an empty record when there is
                // none.
                formValue.setDatasourceItem(parentDatasourceItem != null ? parentDatasourceItem : DatasourceItem.createEmpty());
                SnappiiApplication.getFormManager().pushForm(formValue);
            }
        });
    }

    /**
     * Deletes the marker's record from its data source, then removes the marker and its data
     * entry. A failed delete, including a missing record for the marker, is only logged, and the
     * marker is still removed from the map.
     */
    protected void removeMarker(Marker marker) {
        supportMapFragment.hideInfoWindow();
        DatasourceItem item = data.get(marker.getId());
        try {
            DataSourceRemoveResult result = DataSourceManager.getInstance().remove(item.getDataSourceId(), item.getPrimaryKey());
            Log.d(TAG, result.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        data.remove(marker.getId());
        marker.remove();
    }

    /**
     * Opens the update form for a record in mode 2, using the custom update form when the control
     * has one.
     */
    protected void onItemEdit(DatasourceItem item) {
        SFormValue formValue = new SFormValue(advancedMapControl.isCustomUpdateForm() ? advancedMapControl.getUpdateFormControlId() : getControlId());
        formValue.setMode(2);
        formValue.setDatasourceItem(item);
        Bundle bundle = new Bundle();
        bundle.putString("parentControlId", advancedMapControl.getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
    }

    /**
     * Entering full screen saves the current layout as a ScreenState under the button key, resizes
     * this view to the measured size of the "mainFragment" fragment view at 0,0, scrolls the
     * parent LockableScrollView to the top and locks it, and raises this view above its siblings.
     * Leaving restores the state saved under the key.
     */
    private void makeFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            ScreenState prevState = saveScreenState();
            fullscreenButton.setTag(SCREEN_STATE_TAG_KEY, prevState);
            Fragment listFragment = ((Activity) context).getFragmentManager().findFragmentByTag("mainFragment");
            // The frame is replaced by an all-zero frame while in full screen; the saved state
            // keeps the original frame for the way back.
            frame = new SnappiiFrame(0,0,0,0);
            setLayoutParams(new ExpandableAbsoluteLayout.LayoutParams(listFragment.getView().getMeasuredWidth(),
                    listFragment.getView().getMeasuredHeight(), 0, 0, true));
            getParent().requestLayout();
            if (getParent() != null && getParent().getParent() != null) {
                ViewParent parentView = getParent().getParent();
                if (parentView instanceof LockableScrollView) {
                    ((LockableScrollView) parentView).scrollTo(0, 0);
                    ((LockableScrollView) parentView).setScrollingEnabled(false);
                    parentView.requestLayout();
                }
            }
            bringToFront();
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            isInFullScreen = true;
            renderView();
        } else {
            ScreenState state = (ScreenState) fullscreenButton.getTag(SCREEN_STATE_TAG_KEY);
            restoreScreenState(state);
        }
    }

    /**
     * Captures the current position and size, which requires layout params of type
     * ExpandableAbsoluteLayout.LayoutParams, plus the map type, frame and the parent scroll view's
     * offset and scrollability. It links the state already stored under the button key as
     * prevScreenState, so nested saves form a chain.
     */
    private ScreenState saveScreenState() {
        ScreenState state = new ScreenState();
        ExpandableAbsoluteLayout.LayoutParams lp = (ExpandableAbsoluteLayout.LayoutParams) getLayoutParams();
        state.left = lp.x;
        state.top = lp.y;
        state.width = lp.width;
        state.height = lp.height;
        state.mapType = mapType;
        state.frame = getFrame();
        if (getParent() != null && getParent().getParent() != null) {
            ViewParent parentView = getParent().getParent();
            if (parentView instanceof LockableScrollView) {
                state.parentScrollY = ((LockableScrollView) parentView).getScrollY();
                state.isParentScrollable = ((LockableScrollView) parentView).isScrollable();
            }
        }
        state.prevScreenState = (ScreenState) fullscreenButton.getTag(SCREEN_STATE_TAG_KEY);
        state.isFullscreen = isInFullScreen;
        return state;
    }

    /**
     * Applies a saved ScreenState: layout params, frame, parent scroll position and lock, and map
     * type. It pops the chain by storing prevScreenState back under the button key and sets the
     * toggle tag to the opposite of the restored mode, so the next tap goes the other way.
     */
    private void restoreScreenState(ScreenState state) {
        isInFullScreen = state.isFullscreen;

        ExpandableAbsoluteLayout.LayoutParams lp = new ExpandableAbsoluteLayout.LayoutParams(state.width,
                state.height, state.left, state.top, isInFullScreen);
        frame = state.frame;
        if (getParent() != null && getParent().getParent() != null) {
            ViewParent parentView = getParent().getParent();
            if (parentView instanceof LockableScrollView) {
                ((LockableScrollView) parentView).setScrollingEnabled(state.isParentScrollable);
                ((LockableScrollView) parentView).scrollTo(0, state.parentScrollY);
            }
        }
        setLayoutParams(lp);
        getParent().requestLayout();
        // setGoogleMapType only stores the value; mapCreated is where mapType is applied to a map.
        setGoogleMapType(state.mapType);
        fullscreenButton.setTag(SCREEN_STATE_TAG_KEY, state.prevScreenState);
        fullscreenButton.setTag(!isInFullScreen);
        if (isInFullScreen) {
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            bringToFront();
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_action_full_screen);
        }
        renderView();
    }


    /**
     * Selects a marker, or clears the selection when given null or a marker with no record. Edit
     * and delete are enabled per record and both buttons keep the marker in their tag for their
     * click handlers.
     */
    protected void setCurrentMarker(Marker marker) {
        currentOpenedMarkerHash = marker != null ? marker.getId() : "";
        DatasourceItem item = marker != null ? data.get(marker.getId()) : null;
        editButton.setEnabled(isAllowItemEdit(item));
        deleteButton.setEnabled(isAllowItemDelete(item));
        editButton.setTag(marker);
        deleteButton.setTag(marker);
    }

    /**
     * Editing needs a record plus either general update permission or ownership under the
     * allow-change-to-owner rule.
     */
    private boolean isAllowItemEdit(DatasourceItem item) {
        return item != null && (advancedMapControl.isUserHasUpdatePermission() || hasAllowChangeToOwner(item.getSnappiiUserId()));
    }

    /**
     * Same rule as editing, but with delete permission.
     */
    private boolean isAllowItemDelete(DatasourceItem item) {
        return item != null && (advancedMapControl.isUserHasDeletePermission() || hasAllowChangeToOwner(item.getSnappiiUserId()));
    }

    /**
     * True only when the control allows owners to change their records and the logged-in user's
     * id, as a string, equals the record's user id.
     */
    private boolean hasAllowChangeToOwner(String snappiiUserId) {
        String userId = SnappiiApplication.getInstance().getUserInfo().getId().toString();
        return advancedMapControl.isAllowChangeToOwner() && userId.equals(snappiiUserId);
    }

    @Override
    public GoogleMap getGoogleMap() {
        // Returns null until the fragment has created its map, which is why most callers check for
        // null first.
        return supportMapFragment.getMap();
    }

    @Override
    public void setGoogleMapType(int mapType) {
        this.mapType = mapType;
    }

    /**
     * Moves the blue dot to a new location, or hides it when the location is null. Before
     * renderMap has created the dot, only the field is updated.
     */
    public void setCurrentLoc(Location currentLoc) {
        this.currentLoc = currentLoc;
        if (currentPositionMarker != null) {
            if (currentLoc != null) {
                currentPositionMarker.setPosition(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()));
                currentPositionMarker.setVisible(true);
            } else {
                currentPositionMarker.setVisible(false);
            }
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        // The map holds no form value, so callers get null.
        return null;
    }

    @Override
    public void setValue(SValue sValue) {
        //Nothing to do here, map view has no values
    }

    @Override
    public String getControlId() {
        return advancedMapControl.getControlId();
    }

    @Override
    public void setControlId(String s) {
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        //nothing to do here
    }

    public DataSourceAdapter getDataSourceAdapter() {
        return dataSourceAdapter;
    }

    /**
     * The adapter must not be null, since this view registers itself as its listener right away
     * and receives its load callbacks.
     */
    public void setDataSourceAdapter(DataSourceAdapter dataSourceAdapter) {
        this.dataSourceAdapter = dataSourceAdapter;
        this.dataSourceAdapter.setListener(this);
    }


    @Override
    public void onCacheReset(DataSourceAdapter adapter) {
    }


    @Override
    public void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter) {
        // The overlay covers the map for the duration of the load and is hidden again on success
        // or error.
        overlay.setVisibility(VISIBLE);
    }

    /**
     * Reloads every record the adapter holds, not just newLoadedItems, and draws markers for all
     * of them. When the count is zero and the view is not GONE, the control's empty-data message
     * is shown first.
     */
    @Override
    public void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> newLoadedItems) {
        overlay.setVisibility(GONE);
        int totalCount = adapter.getCurrentCount();
        List<DatasourceItem> items = getLocations(adapter);
        if (totalCount == 0 && getVisibility() != View.GONE) {
            Toast.makeText(SnappiiApplication.getContext(), advancedMapControl.getEmptyDataMessage(), Toast.LENGTH_LONG).show();
        }
        createMarker(items);
    }

    /**
     * Copies items 0 to getCurrentCount() - 1 from the adapter into a new list; a count of 0 gives
     * an empty list.
     */
    protected List<DatasourceItem> getLocations(DataSourceAdapter adapter) {
        List<DatasourceItem> items = new ArrayList<>();
        int totalCount = adapter.getCurrentCount();
        for (int i = 0; i < totalCount; i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Override
    public void onDataLoadingError(Exception e) {
        // Errors without a message fall back to the localized "error" string.
        String message = e.getMessage();
        if (StringUtils.isEmpty(message)) {
            message = Utils.getLocalString("error");
        }
        overlay.setVisibility(GONE);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public DatasourceItem getParentDatasourceItem() {
        return parentDatasourceItem;
    }

    public void setParentDatasourceItem(DatasourceItem parentDatasourceItem) {
        this.parentDatasourceItem = parentDatasourceItem;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setViewFactory(SViewFactory viewFactory) {
        this.viewFactory = viewFactory;
    }

    /**
     * Runs a text search: hides the keyboard and info window, clears the selection and all map
     * objects, lets the control rewrite the adapter's query for the text, reloads and stores the
     * text in history. Returns false without searching when the map is not ready.
     */
    private boolean simpleSearch(String searchQuery) {
        if (getGoogleMap() == null) {
            showUnavailableMapMessage();
            return false;
        }
        Utils.hideKeyboard(getContext(), toolbarSearchField);
        supportMapFragment.hideInfoWindow();
        setCurrentMarker(null);
        getGoogleMap().clear();
        advancedMapControl.getSimpleSearchQuery(searchQuery, getDataSourceAdapter().getQuery());
        getDataSourceAdapter().doQuery(true);
        InputHistoryManager.addInputHistory(getControlId(), toolbarSearchField);
        return true;
    }

    private void showUnavailableMapMessage() {
        Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
    }

    /**
     * Reloads markers in one of three ways. While the server search filter is not ready, it only
     * clears the map. Before the map exists, it marks a refresh for mapCreated to run. Otherwise
     * it clears the map and selection, reapplies the search filter and reloads with the cache
     * bypassed for that one query.
     */
    @Override
    public void refresh() {
        if (!advancedMapControl.getServerSearchOptions().isFilterReady()) {
            Log.d(TAG, "search filter is not ready");
            if (getGoogleMap() != null) {
                getGoogleMap().clear();
            }
        } else if (getGoogleMap() == null) {
            overlay.setVisibility(GONE);
            pendRefreshAfterCreation();
        } else {
            setCurrentMarker(null);
            getGoogleMap().clear();
            advancedMapControl.assignSearchFilter(getDataSourceAdapter().getQuery());
            // Cache reads are disabled only around this doQuery call and turned back on right
            // after, so other queries still use the cache.
            getDataSourceAdapter().getQuery().setAllowSelectFromCache(false);
            getDataSourceAdapter().doQuery(true);
            getDataSourceAdapter().getQuery().setAllowSelectFromCache(true);
        }
    }

    /**
     * Needs a live map, since it reads the camera position; it also captures the selected marker
     * id and the current layout state.
     */
    @Override
    public Serializable getState() {
        State state = new State();
        CameraPosition pos = getGoogleMap().getCameraPosition();
        state.lat = pos.target.latitude;
        state.lon = pos.target.longitude;
        state.bearing = pos.bearing;
        state.tilt = pos.tilt;
        state.zoom = pos.zoom;
        state.openedMarker = currentOpenedMarkerHash;
        state.screenState = saveScreenState();
        return state;
    }

    /**
     * Restores camera, selection id and layout from a State. When the map is not ready, the camera
     * move is queued to run after the next marker creation, while the layout restore happens at
     * once. A null state does nothing.
     */
    @Override
    public void loadState(Serializable state) {
        final AdvancedMapView.State s = (AdvancedMapView.State) state;
        if (s != null) {
            final CameraPosition cameraPosition = new CameraPosition(new LatLng(s.lat, s.lon), s.zoom, s.tilt, s.bearing);
            currentOpenedMarkerHash = s.openedMarker;
            if (getGoogleMap() != null) {
                moveCameraToPosition(cameraPosition);
            } else {
                afterMarkersCreation.add(new Runnable() {
                    @Override
                    public void run() {
                        moveCameraToPosition(cameraPosition);
                    }
                });
            }
            if (s.screenState != null) {
                restoreScreenState(s.screenState);
            }
        }
    }

    /**
     * Removes the one-shot camera listener and stops any running animation first, so neither can
     * override the restored position.
     */
    private void moveCameraToPosition(CameraPosition cameraPosition) {
        getGoogleMap().setOnCameraChangeListener(null);
        getGoogleMap().stopAnimation();
        getGoogleMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void saveState(StateBundle bundle) {
        // Only the layout state is stored here, keyed by control id; the camera travels through
        // getState.
        bundle.setMapState(getControlId(), saveScreenState());
    }

    @Override
    public void restoreState(StateBundle bundle) {
        // Nothing is restored when the bundle has no state for this control id.
        ScreenState screenState = (ScreenState) bundle.getMapState(getControlId());
        if (screenState != null) {
            restoreScreenState(screenState);
        }
    }

    /**
     * The argument is not used; the result is 59 dp in pixels, the pin height plus the info-window
     * gap.
     */
    public int getMarkerHeight(String tableFilename) {
        return Utils.getPixelsFromDp(getContext(), (DEFAULT_MARKER_HEIGHT_IN_DP + GAP_BETWEEN_MARKER_AND_INFO_WINDOW));
    }

    public int getMarkerHeightWithoutGap(String tableFilename) {
        return Utils.getPixelsFromDp(getContext(), DEFAULT_MARKER_HEIGHT_IN_DP);
    }

    @Override
    public void mapCreated(GoogleMap map) {
        map.setMapType(mapType);
        SelectDataQuery dataQuery = new SelectDataQuery();
        dataQuery.setDataSourceId(advancedMapControl.getDataSourceId());
        dataQuery.setParentDataSourceItem(parentDatasourceItem);
        advancedMapControl.assignSearchFilter(dataQuery);
        dataQuery.setPageSize(Integer.MAX_VALUE);
        DataSourceAdapter adapter = new DataSourceAdapter(dataQuery, requestor);
        setDataSourceAdapter(adapter);
        if (refreshAfterCreated) {
            refresh();
        }
    }

    /**
     * Set only by pendRefreshAfterCreation; no shown code resets it, so once set, each later
     * mapCreated also calls refresh.
     */
    private boolean refreshAfterCreated = false;

    private void pendRefreshAfterCreation() {
        refreshAfterCreated = true;
    }

    public void postRefreshIfNotCreated() {
    }

    /**
     * Selects the tapped marker when it belongs to a record and clears the selection otherwise,
     * for example for the blue dot or a search star. Returning false keeps the map's default tap
     * behavior.
     */
    private class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (marker != null && data.get(marker.getId()) != null) {
                setCurrentMarker(marker);
            } else {
                setCurrentMarker(null);
            }
            return false;
        }
    }


    /**
     * Swaps a marker's default pin for a downloaded image once loading completes.
     */
    protected class PinLoaderListener implements ImageLoadingListener {

        private ImageView view;
        private Marker marker;

        protected PinLoaderListener(ImageView imageView, Marker marker) {
            view = imageView;
            this.marker = marker;
        }

        @Override
        public void onLoadingStarted(String s, View view) {
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            // The icon is replaced only when the marker is still visible; an
            // IllegalArgumentException from setIcon is swallowed, so the default pin stays.
            if(marker != null && marker.isVisible()) {
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                } catch(IllegalArgumentException ignored) {}
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    }


    /**
     * Builds the whole info window from the annotation controls laid out for the marker's record.
     * Markers without a record get null, and the map then falls back to getInfoContents and its
     * default window.
     */
    private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(final Marker marker) {
            final DatasourceItem item = data.get(marker.getId());
            if (item == null) {
                return null;
            }
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View infoView = inflater.inflate(R.layout.map_cell, AdvancedMapView.this, false);
            ViewGroup annotationView = (ViewGroup) infoView.findViewById(R.id.map_cell_layer);
            // Size comes from the control's annotation size scaled by the config factors, e.g. a
            // height of 100 with scaleY 1.5 gives 150 px.
            int height = (int) (advancedMapControl.getAnnotationHeight() * config.getScaleY());
            int width = (int) (advancedMapControl.getAnnotationWidth() * config.getScaleX());
            annotationView.getLayoutParams().height = height;
            annotationView.getLayoutParams().width = width;
            annotationView.setTag("");
            View bottomAnnotationView = infoView.findViewById(R.id.map_cell_layer_bottom);

            // The layout's background must be a GradientDrawable; it is recolored to the app
            // background color.
            GradientDrawable bgShape = (GradientDrawable) annotationView.getBackground();
            bgShape.setColor(config.getBackgroundColor().toColor());
            // Triangle on a 10 by 10 grid from (0,0) to (10,0) to (5,10), a downward pointer
            // filled with the background color under the bubble.
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(10, 0);
            path.lineTo(5, 10);
            path.lineTo(0, 0);
            ShapeDrawable d = new ShapeDrawable(new PathShape(path, 10, 10));
            d.setIntrinsicHeight(10);
            d.setIntrinsicWidth(10);
            d.getPaint().setColor(config.getBackgroundColor().toColor());
            d.getPaint().setStyle(Paint.Style.FILL);
            bottomAnnotationView.setBackgroundDrawable(d);

            ExpandableAbsoluteLayout cellLayout = new ExpandableAbsoluteLayout(getContext());
            final Map<String, SView> annotationViews = new HashMap<>();
            // A fresh form value under a new guid holds the record and every annotation control's
            // value, feeding both the formula manager and custom button actions.
            final SFormValue annotationFormValue = new SFormValue(Utils.guid());
            annotationFormValue.setDatasourceItem(item);
            LayoutBuilder.buildLayout(advancedMapControl.getAnnotationControls(), cellLayout, item, true,
                    viewFactory, new LayoutBuilder.LayoutBuilderListener() {
                        @Override
                        public void onBuildStarted() {
                        }

                        @Override
                        public void onBuildFinished() {
                        }

                        @Override
                        public boolean onPreCreated(SnappiiButton control) {
                            return true;
                        }

                        @Override
                        public void onViewCreated(SnappiiButton control, final SView view) {
                            // Each created view is filled with its value from the record, stored
                            // by control id for the formula listeners, and added to the annotation
                            // form value.
                            final SValue value = viewFactory.createControlValue(control, item);
                            view.setValue(value);
                            annotationViews.put(view.getControlId(), view);
                            annotationFormValue.addControlValue(value);
                            if (view instanceof SCustomButtonView) {
                                ((SCustomButtonView) view).setSingleLine(false);
                                ((View) view).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onViewClick((SView) v, marker, annotationFormValue);
                                    }
                                });
                            }
                            if (view instanceof SAddToFavoritesButtonView) {
                                SAddToFavoritesButtonView addFavoritesButtonView = (SAddToFavoritesButtonView) view;
                                addFavoritesButtonView.setDatasourceItem(item);
                            }
                            if (view instanceof SChartsView) {
                                SChartsView chartsView = (SChartsView) view;
                                chartsView.refresh();
                            }
                        }
                    });
            annotationView.addView(cellLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The annotation's formulas are evaluated once when the window is built; the three
            // listeners push new values, enabled flags and visibility into the created views.
            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(advancedMapControl.getAnnotationControls(), annotationFormValue);
            formulasManager.setValueRecalculatedListener(new ValueRecalculatedListener(annotationFormValue, formulasManager, annotationViews));
            formulasManager.setEnableRecalculatedListener(new EnableRecalculatedListener(annotationFormValue, annotationViews));
            formulasManager.setShowRecalculatedListener(new ShowRecalculatedListener(annotationViews));
            formulasManager.recalculateAll();

            // Each calculated field view gets a listener that, on every change, builds a new
            // formula manager over the same form value, records the changed value and recalculates
            // dependents; the field is then refreshed to start that chain.
            for (SView view : annotationViews.values()) {
                if (view instanceof DSCalculatedFieldView) {
                    view.setSViewListener(new SViewListener() {
                        @Override
                        public void onValueChanged(SView view) {
                            ((View) view).invalidate();
                            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(advancedMapControl.getAnnotationControls(), annotationFormValue);
                            formulasManager.setValueRecalculatedListener(new ValueRecalculatedListener(annotationFormValue, formulasManager, annotationViews));
                            formulasManager.setEnableRecalculatedListener(new EnableRecalculatedListener(annotationFormValue, annotationViews));
                            formulasManager.setShowRecalculatedListener(new ShowRecalculatedListener(annotationViews));
                            formulasManager.setEnabled(true);
                            formulasManager.getFormValue().addControlValue(view.getValue());
                            formulasManager.onValueUpdated(view.getValue());
                        }

                        @Override
                        public boolean wantReceive() {
                            return true;
                        }
                    });
                    ((DSCalculatedFieldView) view).refresh();
                }
            }

            // The wrapper is given the marker and its annotation view before the window view is
            // returned to the map.
            mapWrapperLayout.setMarkerWithInfoWindow(marker, annotationView);
            return infoView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here, with getInfoWindow covering records, leaves the default window
            // for markers without a record.
            return null;
        }

        /** Listener for 'Show' attribute of the annotation. */
        private class ShowRecalculatedListener implements ControlValueFormulasManager.OnShowRecalculatedListener {
            private final Map<String, SView> annotationViews;

            public ShowRecalculatedListener(Map<String, SView> annotationViews) {
                this.annotationViews = annotationViews;
            }

            @Override
            public void showRecalculated(String controlId, boolean newValue) {
                // Hidden controls become INVISIBLE, not GONE, so they keep their place in the
                // absolute layout; unknown control ids are ignored.
                SView sView = annotationViews.get(controlId);
                if (sView != null) {
                    // Change the control visibility to new calculated value.
                    ((View) sView).setVisibility(newValue ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        /** Listener for 'Disable' control property. */
        private class EnableRecalculatedListener implements ControlValueFormulasManager.OnEnableRecalculatedListener {
            private final SFormValue annotationFormValue;
            private final Map<String, SView> annotationViews;

            public EnableRecalculatedListener(SFormValue annotationFormValue, Map<String, SView> annotationViews) {
                this.annotationFormValue = annotationFormValue;
                this.annotationViews = annotationViews;
            }

            @Override
            public void enableRecalculated(String controlId, boolean newValue) {
                // The new enabled flag is written into the stored value, and the value is then
                // re-set on its view so the view redraws; a missing value is passed on as null.
                SValue sValue = annotationFormValue.getValueByControlId(controlId);
                if (sValue != null) {
                    sValue.setEnabled(newValue);
                }
                SView sView = annotationViews.get(controlId);
                if (sView != null) {
                    sView.setValue(sValue);
                }
            }
        }

        /** Listener for 'Value' control property */
        private class ValueRecalculatedListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
            private final SFormValue annotationFormValue;
            private final ControlValueFormulasManager formulasManager;
            private final Map<String, SView> annotationViews;

            public ValueRecalculatedListener(SFormValue annotationFormValue, ControlValueFormulasManager formulasManager, Map<String, SView> annotationViews) {
                this.annotationFormValue = annotationFormValue;
                this.formulasManager = formulasManager;
                this.annotationViews = annotationViews;
            }

            /**
             * A null result gets a new empty value for the control; the value is then written,
             * marked non-empty, stored in the form value and passed to onValueUpdated so formulas
             * that depend on it are recalculated before the view shows it.
             */
            @Override
            public void valueRecalculated(String controlId, String newValue) {
                SValue sValue = annotationFormValue.getValueByControlId(controlId);
                if (newValue == null) {
                    sValue = SValue.createEmpty();
                    sValue.setControlId(controlId);
                }
                sValue.setTextValue(newValue);
                sValue.setEmpty(false);
                annotationFormValue.addControlValue(sValue);
                formulasManager.onValueUpdated(sValue);
                SView toInvalidate = annotationViews.get(controlId);
                toInvalidate.setValue(sValue);
            }
        }
    }

    /**
     * Serializable snapshot of the camera target, zoom, tilt and bearing, the selected marker id
     * and the layout state, produced by getState and read by loadState.
     */
    public static class State implements Serializable {
        public double lat;
        public double lon;
        public float bearing;
        public float tilt;
        public float zoom;
        public String openedMarker;
        public ScreenState screenState;
    }

    /**
     * Serializable layout snapshot for full-screen switching and state bundles; prevScreenState
     * links to the state saved before this one, forming a stack that restoreScreenState pops one
     * level at a time.
     */
    public static class ScreenState implements Serializable {
        public SnappiiFrame frame;
        public int left;
        public int top;
        public int width;
        public int height;
        public int mapType;
        public int parentScrollY;
        public boolean isParentScrollable;
        public ScreenState prevScreenState;
        public boolean isFullscreen;
    }

}
