/*
 * Adds session tracks to the advanced map of a data source. Each time the map's items load,
 * onDataLoaded gathers their sessionId values and loadTracks selects every row of the tracking
 * data source ordered by time. drawTracks then groups those rows by session and draws one coloured
 * polyline per session. A load token in currentLoad lets only the newest select draw, and it is
 * cleared on detach. While attached, the view listens for invalidation of the tracking source and
 * refreshes when it happens.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map of a tracking data source: besides the items' markers it draws the path of every tracking
 * session, from the location rows (sessionId, latitude, longitude, time) in the tracking data
 * source, in time order. When items carry a sessionId only their sessions are drawn. New
 * locations redraw the map.
 */
public class GeotrackingMapView extends AdvancedMapView implements DataSourceInvalidateListener {

    private static final String TAG = GeotrackingMapView.class.getSimpleName();
    /**
     * Key of the session field, read from both the map items and the tracking rows.
     */
    private static final String SESSION_ID = "sessionId";

    /**
     * Token of the newest track select; an answer whose token no longer matches is ignored.
     */
    private Object currentLoad;

    public GeotrackingMapView(Context context, AdvancedMapControl advancedMapControl) {
        super(context, advancedMapControl);
    }

    /**
     * Factory that wires the view factory, requestor and parent item before the view is used; the
     * view factory and the view receive the same requestor.
     */
    public static SView createView(Context context, AdvancedMapControl control, DatasourceItem datasourceItem, NewSnappiiRequestor requestor) {
        AdvancedMapView view = new GeotrackingMapView(context, control);
        view.setViewFactory(new SViewFactory(context, requestor));
        view.setRequestor(requestor);
        view.setParentDatasourceItem(datasourceItem);
        return view;
    }

    /**
     * -1 stands for no tracking settings, which turns track loading off in loadTracks.
     */
    private int getTrackingDataSourceId() {
        return advancedMapControl.getTrackingSettings() != null ? advancedMapControl.getTrackingSettings().getDataSourceId() : -1;
    }

    /**
     * Runs after the parent has handled the load. Items without a session id add nothing; if none
     * has one, the set stays empty and drawTracks draws every session.
     */
    @Override
    public void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> newLoadedItems) {
        super.onDataLoaded(adapter, newLoadedItems);
        Set<String> sessionIds = new HashSet<>();
        for (DatasourceItem item : getLocations(adapter)) {
            String sessionId = item.getRawValues().get(SESSION_ID);
            if (sessionId != null) {
                sessionIds.add(sessionId);
            }
        }
        loadTracks(sessionIds);
    }

    /**
     * Fetches the whole tracking source in one page (page size Integer.MAX_VALUE) ordered by the
     * time field, so the points of each track arrive in time order.
     */
    private void loadTracks(final Set<String> sessionIds) {
        int trackingDataSourceId = getTrackingDataSourceId();
        if (trackingDataSourceId == -1) {
            return;
        }
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(trackingDataSourceId);
        query.setPageSize(Integer.MAX_VALUE);
        SortOption byTime = new SortOption();
        byTime.setFieldId("time");
        query.setSortOptions(Collections.singletonList(byTime));
        // A fresh token per call: if a second load starts before the first answers, the first
        // answer no longer matches currentLoad and is dropped.
        final Object load = new Object();
        currentLoad = load;
        DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                if (load == currentLoad && result.isSuccess()) {
                    drawTracks(result.getItems(), sessionIds);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "on tracks load", e);
            }
        });
    }

    /**
     * Does nothing until the map exists. Rows are grouped per session in first-seen order; with
     * sessionIds {"a"}, rows of session "b" are skipped, while an empty set keeps every session.
     */
    private void drawTracks(List<DatasourceItem> locations, Set<String> sessionIds) {
        GoogleMap map = getGoogleMap();
        if (map == null) {
            return;
        }
        Map<String, List<LatLng>> tracks = new LinkedHashMap<>();
        for (DatasourceItem location : locations) {
            Map<String, String> raw = location.getRawValues();
            String sessionId = raw.get(SESSION_ID);
            if (sessionId == null || (!sessionIds.isEmpty() && !sessionIds.contains(sessionId))) {
                continue;
            }
            try {
                // A missing coordinate makes parseDouble throw a NullPointerException and
                // unparsable text a NumberFormatException; both are caught below, so only that row
                // is dropped.
                LatLng point = new LatLng(Double.parseDouble(raw.get("latitude")), Double.parseDouble(raw.get("longitude")));
                if (!tracks.containsKey(sessionId)) {
                    tracks.put(sessionId, new ArrayList<LatLng>());
                }
                tracks.get(sessionId).add(point);
            } catch (RuntimeException e) {
                Log.w(TAG, "skipped location without coordinates", e);
            }
        }
        // Colours follow session order: the first session takes ChartUtils.getColor(0), the second
        // getColor(1), and each line is 4 dp wide.
        int index = 0;
        for (List<LatLng> track : tracks.values()) {
            map.addPolyline(new PolylineOptions().addAll(track).color(ChartUtils.getColor(index++))
                    .width(Utils.getPixelsFromDp(getContext(), 4)));
        }
    }

    /**
     * Other sources are ignored. refresh runs on the UI thread, and is posted there when the
     * callback comes from another thread.
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys) {
        if (dataSourceId == getTrackingDataSourceId()) {
            if (ViewUtils.isInUIThread()) {
                refresh();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens on the tracking source id; the same id is used to unregister on detach.
        DataSourceManager.getInstance().registerInvalidateListener(this, getTrackingDataSourceId());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the token makes a select that is still running when the view leaves the window
        // skip drawing.
        currentLoad = null;
        DataSourceManager.getInstance().unregisterInvalidateListener(this, getTrackingDataSourceId());
    }
}
