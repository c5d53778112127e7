/*
 * Lets the user pick a point on a Google map and hands it back to the calling activity as a result
 * intent. onCreateView picks the start position: the application's last location, else (0,0),
 * overridden by nonzero coordinates in the arguments. It then asks for the map asynchronously.
 * onMapReady stores the map and renderMap places the marker, and map taps, the address dialog and
 * activity results move it through currentPosition. The done button snapshots the map to a JPEG
 * and returns the coordinates, map type, file URI and an address string. googleMap stays null
 * until onMapReady, so code that runs earlier must check it.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.ui.activities.settings.CustomLocationDialog;
import com.solrafen.snappii.ui.listeners.MapViewChangeListener;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationInputFragment extends SnappiiBaseFragment
		implements OnMapReadyCallback, GoogleMapListener {

	/**
	 * onActivityResult acts only on results that carry this request code.
	 */
	private static final int LOCATION_REQUEST_CODE = 248;

	/**
	 * These keys are used both to read the fragment arguments and to write the result extras built
	 * by buildIntentResult.
	 */
	public static final String LONGITUDE_KEY = "longitude";
	public static final String LATITUDE_KEY = "latitude";
	public static final String MAP_TYPE_KEY = "mapType";
	public static final String FILE_KEY = "file";
	public static final String ADDRESS_KEY = "address";

	/**
	 * Zoom level used for every camera move to the current position.
	 */
	private static final float ZOOM_DEFAULT = 13.f;
	/**
	 * Storage subdirectory passed to FileManager for snapshot files.
	 */
	private static final String IMAGE_DIR = "location";

	private GoogleMap googleMap;
	private MapFragment mapFragment;
	/**
	 * The position that is returned. It is set in onCreateView and later replaced by map taps, the
	 * address dialog or an activity result.
	 */
	private LatLng currentPosition = null;
	/**
	 * Created on the first placement once the map exists, then reused and moved with setPosition.
	 */
	private Marker marker;

	/**
	 * Passed straight to GoogleMap.setMapType. The default of 1 matches GoogleMap.MAP_TYPE_NORMAL.
	 */
	private int mapType;
	/**
	 * Lets onResume skip recentring on its first call, since renderMap does the first camera move.
	 */
	private boolean firstRun = true;

	private static final String TAG = LocationInputFragment.class.getSimpleName();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only updates the field, with 0 for any missing extra. The onResume that follows the
		// result moves the marker and camera there.
		if (requestCode == LOCATION_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				double latitude = data.getDoubleExtra(LATITUDE_KEY, 0);
				double longitude = data.getDoubleExtra(LONGITUDE_KEY, 0);
				currentPosition = new LatLng(latitude, longitude);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View view = inflater.inflate(R.layout.location_input, container, false);

		try {
			Bundle arguments = getArguments();

			// Later steps may overwrite this fallback, so the arguments win over the application
			// location.
			Location location = SnappiiApplication.getInstance().getLocation();
			if (location != null) {
				currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
			} else {
				currentPosition = new LatLng(0.0, 0.0);
			}

			double longitude = 0.0;
			double latitude = 0.0;

			try {
				if (arguments != null) {
					longitude = arguments.getDouble(LONGITUDE_KEY);
					latitude = arguments.getDouble(LATITUDE_KEY);
				}

				// Both values must be nonzero to override. For example, latitude 0 with longitude
				// 30 is ignored and the fallback stays.
				if (longitude != 0.0 && latitude != 0.0) {
					currentPosition = new LatLng(latitude, longitude);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			// Defaults to 1 when there are no arguments or the key is absent.
			mapType = 1;
			if (arguments != null) {
				mapType = arguments.getInt(MAP_TYPE_KEY, 1);
			}

			// getMapAsync calls onMapReady later, and googleMap stays null until then.
			mapFragment = getMapFragment();
			mapFragment.getMapAsync(this);

			SystemButton btnDone = (SystemButton) view.findViewById(R.id.btn_done);

			btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps before the map is ready do nothing, and the activity stays open.
					if (googleMap == null) {
						return;
					}
					googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
						@Override
						public void onSnapshotReady(Bitmap bitmap) {
							FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
							Activity activity = getActivity();
							try {
								// The current time in milliseconds names the file, so each
								// snapshot gets a new file.
								File file = fileManager.fileToStorage(IMAGE_DIR, Long.toString(System.currentTimeMillis()), "jpg");
								FileOutputStream out = new FileOutputStream(file);
								// The finally block closes the stream even if compress throws.
								try {
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
								} finally {
									out.close();
								}
								Uri uri = Uri.fromFile(file);

								// The result uses whatever position is current when the snapshot
								// arrives, not when the button was tapped.
								Intent intent = buildIntentResult(currentPosition, mapType, uri);

								activity.setResult(Activity.RESULT_OK, intent);
							} catch (IOException e) {
								Log.e(TAG, e.getMessage(), e);
								activity.setResult(Activity.RESULT_CANCELED);
							}

							activity.finish();
						}
					});
				}
			});

			SystemButton btnCancel = (SystemButton) view.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					activity.setResult(Activity.RESULT_CANCELED);
					activity.finish();
				}
			});

			SystemButton btnMapView = (SystemButton) view.findViewById(R.id.btn_map_view);
			// The listener gets the starting map type and this fragment as a GoogleMapListener,
			// which exposes getGoogleMap and setGoogleMapType.
			btnMapView.setOnClickListener(new MapViewChangeListener(mapType, this));

			SystemButton buttonChoose = (SystemButton) view.findViewById(R.id.btn_choose);
			buttonChoose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CustomLocationDialog dialog = new CustomLocationDialog(getActivity());
					dialog.setListener(new CustomLocationDialog.CustomLocationDialogListener() {
						@Override
						public void onCustomLocationDialogAddressSelected(Address address) {
							// Moves the marker first, then centres the camera on the chosen
							// address.
							setCurrentPosition(new LatLng(address.getLatitude(), address.getLongitude()));
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, ZOOM_DEFAULT));
						}
					});
					dialog.show();
				}
			});

			localize(view);
		} catch (Exception exc) {
			Log.e(TAG, "On location input", exc);
		}

		return view;
	}

	/**
	 * Below API 21 the map fragment is looked up with the activity's fragment manager, from 21 on
	 * with the child manager. The cast expects R.id.map_fragment to be a MapFragment.
	 */
	private MapFragment getMapFragment() {
		Log.d(TAG, "sdk: " + Build.VERSION.SDK_INT);
		Log.d(TAG, "release: " + Build.VERSION.RELEASE);

		FragmentManager fm = null;
		if (Build.VERSION.SDK_INT < 21) {
			Log.d(TAG, "using getFragmentManager");
			fm = getFragmentManager();
		} else {
			Log.d(TAG, "using getChildFragmentManager");
			fm = getChildFragmentManager();
		}

		return ((MapFragment) fm.findFragmentById(R.id.map_fragment));
	}

	/**
	 * Called from onMapReady. A null map only shows a toast. Otherwise it applies mapType,
	 * registers tap selection and places the first marker and camera.
	 */
	private void renderMap() {
		if (googleMap == null) {
			Toast.makeText(getActivity(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
		} else {
			googleMap.setMapType(mapType);
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					setCurrentPosition(latLng);
				}
			});

			if (currentPosition != null) {
				marker = addMarker(currentPosition);
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, ZOOM_DEFAULT));
			}
		}
	}

	/**
	 * Requires a ready map, because addMarker uses googleMap directly.
	 */
	private void setCurrentPosition(LatLng latLng) {
		this.currentPosition = latLng;
		if (marker != null) {
			marker.setPosition(latLng);
		} else {
			marker = addMarker(currentPosition);
		}
	}

	/**
	 * The 0.5/0.5 anchor centres the star icon on the position rather than putting its corner
	 * there.
	 */
	public Marker addMarker(LatLng position) {
		return googleMap.addMarker(new MarkerOptions()
				.position(position).anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
	}

	private void localize(View view) {
		ViewUtils.localizeView(view, R.id.btn_done, "doneButton");
		ViewUtils.localizeView(view, R.id.btn_cancel, "cancelButton");
		ViewUtils.localizeView(view, R.id.btn_map_view, "mapButton");
		ViewUtils.localizeView(view, R.id.btn_choose, "chooseLocationMessage");
	}

	/**
	 * On later resumes, a null position falls back to the application's location. The marker and
	 * camera then follow currentPosition.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// if this is not first then we need to move the map to current location
		if (firstRun) {
			firstRun = false;
		} else {
			Location location = SnappiiApplication.getInstance().getLocation();
			if (googleMap != null) {
				if (currentPosition == null) {
					currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
				}

				if (marker != null) {
					marker.setPosition(currentPosition);
				}

				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, ZOOM_DEFAULT));
			}
		}
	}

	@Override
	public GoogleMap getGoogleMap() {
		return googleMap;
	}

	@Override
	public void setGoogleMapType(int mapType) {
		this.mapType = mapType;
	}

	/**
	 * Requires a non-null position and URI. The address is looked up through LocationUtils on the
	 * calling thread, and the URI is stored as a string.
	 */
	public static Intent buildIntentResult(LatLng currentPosition, int mapType, Uri uri) {
		Intent intent = new Intent();
		intent.putExtra(LONGITUDE_KEY, currentPosition.longitude);
		intent.putExtra(LATITUDE_KEY, currentPosition.latitude);
		intent.putExtra(MAP_TYPE_KEY, mapType);
		intent.putExtra(FILE_KEY, uri.toString());

		String address = LocationUtils.getAddressStringByLocation(currentPosition.latitude, currentPosition.longitude);
		intent.putExtra(ADDRESS_KEY, address);

		return intent;
	}

	/**
	 * The map is stored before renderMap runs, because renderMap and every handler read the field.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;

		renderMap();
	}
}
