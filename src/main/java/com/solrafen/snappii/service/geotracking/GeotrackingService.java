/*
 * Keeps one Tracker per control id. Each tracker receives locations on the main looper and reposts
 * itself on the main handler every synch interval. All database and data source work is queued on
 * the single worker, in call order. Start commands bring the map in line with the saved settings,
 * a stop command drops one tracker, and the service stops itself once none remain.
 */
package com.solrafen.snappii.service.geotracking;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.orm.GeotrackingLocationHelper;
import com.solrafen.snappii.database.orm.GeotrackingLocationRecord;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tracks every control GeotrackingManager has started: a location is stored in the geotracking
 * database every collectionTime seconds, and every synchTime seconds the stored locations are
 * added as rows (sessionId, deviceId, latitude, longitude, time) to the button's data source and
 * then removed. Locations that could not be sent stay for the next round.
 */
public class GeotrackingService extends Service {

	private static final String TAG = GeotrackingService.class.getSimpleName();
	static final String ACTION_STOP = "com.solrafen.snappii.service.geotracking.GeotrackingService.STOP";
	private static final long DEFAULT_INTERVAL_SEC = 60;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** One thread, so database writes and sends never overlap. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private GeotrackingLocationHelper helper;

	@Override
	public void onCreate() {
		super.onCreate();
		helper = new GeotrackingLocationHelper(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes from a sticky restart and is treated like a start.
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			Tracker tracker = trackers.remove(intent.getStringExtra(GeotrackingManager.CONTROL_ID_KEY));
			if (tracker != null) {
				tracker.stop();
			}
		} else {
			// A start, or a restart by the system after the process was killed.
			for (Map.Entry<String, JSONObject> entry : GeotrackingManager.getTrackedControls(this).entrySet()) {
				Tracker tracker = trackers.get(entry.getKey());
				JSONObject settings = entry.getValue();
				// A control is started again only when it is new or its saved session id has
				// changed, so repeated start commands leave running trackers alone. Before it is
				// replaced, the old tracker's stop queues a last send of that control's stored
				// locations.
				if (tracker == null || !tracker.sessionId.equals(settings.optString("sessionId"))) {
					if (tracker != null) {
						tracker.stop();
					}
					tracker = new Tracker(entry.getKey(), settings);
					trackers.put(entry.getKey(), tracker);
					tracker.start();
				}
			}
		}
		// This also covers the case where no entry exists or none of them parsed.
		if (trackers.isEmpty()) {
			stopSelf();
		}
		// START_STICKY lets the system recreate the service after its process is killed. The start
		// branch then rebuilds the trackers from preferences.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		for (Tracker tracker : trackers.values()) {
			tracker.stop();
		}
		trackers.clear();
		// Closing the helper is queued behind the final sends that stop just queued, so it runs
		// after them. shutdown then lets the queue drain while refusing new work.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				helper.close();
			}
		});
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class Tracker implements LocationListener, Runnable {
		private final String controlId;
		private final String sessionId;
		private final int dataSourceId;
		private final long collectionMillis;
		private final long synchMillis;

		Tracker(String controlId, JSONObject settings) {
			this.controlId = controlId;
			this.sessionId = settings.optString("sessionId");
			this.dataSourceId = settings.optInt("datasourceId");
			long collection = settings.optLong("collectionTime");
			long synch = settings.optLong("synchTime");
			// A missing or non-positive setting falls back to 60 seconds; for example,
			// collectionTime 15 gives 15000 ms and 0 gives 60000 ms.
			this.collectionMillis = (collection > 0 ? collection : DEFAULT_INTERVAL_SEC) * 1000;
			this.synchMillis = (synch > 0 ? synch : DEFAULT_INTERVAL_SEC) * 1000;
		}

		void start() {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Uses network location when GPS is off; the provider is chosen once, at start.
			String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			try {
				// A missing location permission or provider surfaces here as a RuntimeException.
				// It is logged and the sync timer still starts, so locations already stored keep
				// being sent.
				locationManager.requestLocationUpdates(provider, collectionMillis, 0, this, Looper.getMainLooper());
			} catch (RuntimeException e) {
				Log.e(TAG, "cannot request locations from " + provider, e);
			}
			handler.postDelayed(this, synchMillis);
		}

		/**
		 * Sends what was collected one last time.
		 */
		void stop() {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
			handler.removeCallbacks(this);
			sendCollected();
		}

		@Override
		public void run() {
			sendCollected();
			// The send is only queued here and the network work happens on the worker, so the main
			// thread is not blocked.
			handler.postDelayed(this, synchMillis);
		}

		@Override
		public void onLocationChanged(Location location) {
			final GeotrackingLocationRecord record = new GeotrackingLocationRecord();
			record.setControlId(controlId);
			record.setSessionId(sessionId);
			record.setLatitude(location.getLatitude());
			record.setLongitude(location.getLongitude());
			// Uses the fix's own timestamp, not the time the fix was received.
			record.setTime(new Date(location.getTime()));
			worker.execute(new Runnable() {
				@Override
				public void run() {
					try {
						helper.insert(record);
					} catch (Exception e) {
						Log.e(TAG, "cannot store location", e);
					}
				}
			});
		}

		private void sendCollected() {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					List<GeotrackingLocationRecord> sent = new ArrayList<GeotrackingLocationRecord>();
					try {
						// Records are sent in stored order and the loop stops at the first
						// rejected add. Only the leading run of accepted rows is removed; the
						// failed row and everything after it are tried again next round.
						for (GeotrackingLocationRecord record : helper.getCollectedLocations(controlId)) {
							Map<String, String> values = new HashMap<String, String>();
							values.put("sessionId", record.getSessionId());
							values.put("deviceId", Utils.getDeviceId());
							values.put("latitude", String.valueOf(record.getLatitude()));
							values.put("longitude", String.valueOf(record.getLongitude()));
							values.put("time", DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, record.getTime()));
							if (!DataSourceManager.getInstance().add(dataSourceId, values).isSuccess()) {
								break;
							}
							sent.add(record);
						}
					} catch (Exception e) {
						Log.w(TAG, "cannot send locations of " + controlId, e);
					}
					// Removal runs even after an exception in the loop, so rows that were already
					// sent are not sent twice.
					try {
						if (!sent.isEmpty()) {
							helper.remove(sent);
						}
					} catch (Exception e) {
						Log.e(TAG, "cannot remove sent locations", e);
					}
				}
			});
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
