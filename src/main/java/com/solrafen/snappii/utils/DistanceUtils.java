/*
 * Computes straight-line distances between coordinates in kilometres with the Android Location
 * API, and converts between kilometres, metres, miles and yards. calcDistanceFromCurrentLocation
 * reads the application's last stored location and passes both coordinate pairs to calcDistance,
 * which does the measuring.
 */
package com.solrafen.snappii.utils;

import android.location.Location;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Address;

public class DistanceUtils {
    public static final String TAG = DistanceUtils.class.getSimpleName();

    public static final int KILOMETER_TO_METER_RATIO = 1000;
    public static final double KM_TO_MILE_RATION = 0.621371192;
    public static final int MILE_TO_YARD_RATION = 1760;

    public static final String MILES_TITLE = "Miles";
    public static final String MILE_ABBR = "mi";
    public static final String YARD_ABBR = "yd";
    public static final String KILOMETERS_TITLE = "Kilometers";
    public static final String KILOMETER_ABBR = "km";
    public static final String METER_ABBR = "m";

    /**
     * Returns 0 when the address is null and also when no current location is known, so callers
     * cannot tell either case from a real zero distance.
     */
    public static double calcDistanceFromCurrentLocation(Address address) {
        if (address == null) {
            Log.w(TAG, "Address is null");
            return 0;
        }
        Location currentLocation = SnappiiApplication.getInstance().getLocation();
        if (currentLocation == null) {
            Log.w(TAG, "Current location is null");
            return 0;
        }

        double lat = address.getLatitude();
        double lng = address.getLongitude();
        double lat0 = currentLocation.getLatitude();
        double lng0 = currentLocation.getLongitude();

        return calcDistance(lat, lng, lat0, lng0);
    }

    /**
     * distanceBetween writes metres as a float into distance[0], and m2km divides by 1000, so 1500
     * m comes back as 1.5 km.
     */
    public static double calcDistance(double lat, double lng, double lat0, double lng0) {
        float[] distance = new float[1];
        Location.distanceBetween(lat, lng, lat0, lng0, distance);
        return m2km(distance[0]);
    }

    public static double km2mi(double km) {
        return km * KM_TO_MILE_RATION;
    }

    /**
     * Inverse of km2mi: 1 mi / 0.621371192 gives about 1.609 km.
     */
    public static double mi2km(double mi) {
        return mi / KM_TO_MILE_RATION;
    }

    public static double km2m(double km) {
        return km * KILOMETER_TO_METER_RATIO;
    }

    public static double m2km(double m) {
        return m / KILOMETER_TO_METER_RATIO;
    }

    /**
     * Example: 0.5 mi * 1760 = 880 yd.
     */
    public static double mi2yd(double mi) {
        return mi * MILE_TO_YARD_RATION;
    }
}
