/*
 * Creates the location picking fragment once and lets it handle Back first. onCreate looks the
 * fragment up by its tag before anything else, so a fragment the fragment manager restored after
 * recreation is reused rather than added twice. Only when none exists does it copy the intent
 * extras into a new arguments bundle and add the fragment to the frame layout's container.
 * onBackPressed falls back to the default behaviour, which finishes the activity, only when the
 * fragment does not consume the press.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.solrafen.snappii.R;
import com.solrafen.snappii.ui.fragments.LocationInputFragment;

/**
 * Hosts LocationInputFragment, which picks a point on a map and sets this activity's result.
 * The starting point comes from the "longitude"/"latitude" extras (or "lng"/"lat") and the map
 * type from "mapType".
 */
public class LocationInActivity extends Activity {
    private static final String LOCATION_FRAGMENT_TAG = "location_fragment";

    private LocationInputFragment locationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup must come before the null check below; after recreation it finds the restored
        // instance.
        locationFragment = (LocationInputFragment) getFragmentManager().findFragmentByTag(LOCATION_FRAGMENT_TAG);
        setContentView(R.layout.frame_layout);

        if (locationFragment == null) {
            Bundle arguments = new Bundle();
            if (getIntent().getExtras() != null) {
                arguments.putAll(getIntent().getExtras());
            }
            // The short keys are translated only when the long longitude key is absent, so
            // explicit long keys win; Bundle.getDouble yields 0.0 for a missing key.
            if (arguments.containsKey("lng") && !arguments.containsKey(LocationInputFragment.LONGITUDE_KEY)) {
                arguments.putDouble(LocationInputFragment.LONGITUDE_KEY, arguments.getDouble("lng"));
                arguments.putDouble(LocationInputFragment.LATITUDE_KEY, arguments.getDouble("lat"));
            }
            locationFragment = new LocationInputFragment();
            locationFragment.setArguments(arguments);
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, locationFragment, LOCATION_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The null check covers a Back press before a fragment exists.
        if (locationFragment == null || !locationFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
