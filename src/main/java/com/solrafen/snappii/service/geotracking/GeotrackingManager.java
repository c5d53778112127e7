/*
 * Each tracked control has one private preferences entry, keyed by control id, holding a JSON
 * object with the session id, data source id and both intervals; having an entry is what counts as
 * being tracked. Starting writes the entry and starts GeotrackingService, which reads every entry.
 * Stopping removes the entry and sends the service a stop action for that control. The nested
 * receiver performs the same stop from the notification's action.
 */
package com.solrafen.snappii.service.geotracking;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts and stops geotracking per tracking button. What is tracked (control id, session id, data
 * source and intervals) is kept in preferences, so it survives a restart of GeotrackingService.
 */
public class GeotrackingManager {

	private static final String TAG = GeotrackingManager.class.getSimpleName();

	public static final String STOP_GEOTRACKING = "com.solrafen.snappii.service.geotracking.GeotrackingManager.STOP_GEOTRACKING";
	static final String CONTROL_ID_KEY = "control-id";
	static final String DATASOURCE_ID_KEY = "datasource-id";
	/** Id of the ongoing notification TrackingButtonListener shows while tracking. */
	private static final int TRACKING_NOTIFICATION_ID = 248;
	private static final String PREFERENCES = "geotracking";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void startTrackingServices(Context context, TrackingButton button, String sessionId) {
		try {
			JSONObject tracking = new JSONObject();
			tracking.put("sessionId", sessionId);
			tracking.put("datasourceId", button.getDatasourceId());
			// A null interval is stored as 0, which GeotrackingService replaces with its default.
			tracking.put("collectionTime", button.getCollectionTime() == null ? 0 : button.getCollectionTime());
			tracking.put("synchTime", button.getSynchTime() == null ? 0 : button.getSynchTime());
			// commit writes synchronously, so the entry is saved before the service is started and
			// reads it.
			getPreferences(context).edit().putString(button.getControlId(), tracking.toString()).commit();
		} catch (JSONException e) {
			Log.e(TAG, "on start geotracking", e);
			// On a JSON failure nothing is saved and the service is not started.
			return;
		}
		context.startService(new Intent(context, GeotrackingService.class));
	}

	public static void stopTrackingServices(Context context, String controlId) {
		// The entry is removed first, so a later restart of the service no longer picks this
		// control up.
		getPreferences(context).edit().remove(controlId).commit();
		Intent intent = new Intent(context, GeotrackingService.class);
		intent.setAction(GeotrackingService.ACTION_STOP);
		intent.putExtra(CONTROL_ID_KEY, controlId);
		context.startService(intent);
	}

	public static boolean checkTrackingServicesAreRunning(Context context, String controlId) {
		return getPreferences(context).contains(controlId);
	}

	/**
	 * Tracking settings by control id, as saved by startTrackingServices.
	 */
	static Map<String, JSONObject> getTrackedControls(Context context) {
		Map<String, JSONObject> result = new HashMap<String, JSONObject>();
		for (Map.Entry<String, ?> entry : getPreferences(context).getAll().entrySet()) {
			try {
				// Values are read back through String.valueOf. An entry that does not parse is
				// logged and skipped, so one bad entry does not keep the other controls from being
				// tracked.
				result.put(entry.getKey(), new JSONObject(String.valueOf(entry.getValue())));
			} catch (JSONException e) {
				Log.e(TAG, "bad tracking settings for " + entry.getKey(), e);
			}
		}
		return result;
	}

	/**
	 * Switches tracking off from the notification: stops the services, removes the notification
	 * and marks this device's sessions in the data source inactive.
	 */
	public static class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!STOP_GEOTRACKING.equals(intent.getAction())) {
				return;
			}
			stopTrackingServices(context, intent.getStringExtra(CONTROL_ID_KEY));
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancelling needs the same tag and id the notification was posted with; here the tag
			// is the control id.
			notificationManager.cancel(intent.getStringExtra(CONTROL_ID_KEY), TRACKING_NOTIFICATION_ID);
			final int dataSourceId = intent.getIntExtra(DATASOURCE_ID_KEY, 0);
			// goAsync keeps the broadcast alive after onReceive returns, so the update can run off
			// the main thread. finish must be called on every path, which is why it sits in
			// finally.
			final PendingResult pendingResult = goAsync();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!DataSourceManager.getInstance().update(DataSourceUtils.getCloseActiveGeotrackingSessionQuery(dataSourceId)).isSuccess()) {
							Log.w(TAG, "cannot close active sessions");
						}
					} catch (Exception e) {
						Log.w(TAG, "cannot close active sessions", e);
					} finally {
						pendingResult.finish();
					}
				}
			}).start();
		}
	}
}
