/*
 * Wraps the Android location APIs and geocoding for the rest of the app. Enabled providers are
 * registered with a caller's listener for one-shot or periodic fixes, and isBetterLocation decides
 * whether a new fix should replace the current best one. Geocoder calls turn coordinates into
 * addresses and text into addresses, with failures logged and turned into null or empty results.
 * Results can be fanned out in-process through a local broadcast that paired register and
 * unregister calls subscribe to, and a static map image URL can be built for a point.
 */
package com.solrafen.snappii.utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.values.SLocationValue;

import java.io.IOException;
import java.util.List;

public class LocationUtils {
    public static final String TAG = LocationUtils.class.getSimpleName();

    public static final String LOCATION_UPDATE_BROADCAST = "location-update";
    /**
     * Minimum time between periodic updates in milliseconds: 5 * 60 * 1000 = 300000, five minutes.
     */
    public static final int LOCATION_UPDATE_TIME = 5 * 60 * 1000;
    /**
     * Minimum movement in meters before a periodic update is delivered.
     */
    public static final int LOCATION_UPDATE_DISTANCE = 100;

    /**
     * 1000 * 60 * 2 = 120000 ms; fixes further apart than this in time are ranked by age alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * True when at least one of the GPS, network or passive providers is enabled; it says nothing
     * about permissions or whether a fix exists.
     */
    public static boolean isLocationServiceAvailable() {
        LocationManager locationManager = getLocationManager();
        boolean bGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean bNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean bPassive = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

        return bGPS || bNetwork || bPassive;
    }

    public static LocationManager getLocationManager() {
        return (LocationManager) SnappiiApplication.getContext().
                getSystemService(Context.LOCATION_SERVICE);
    }

    public static Location getDefaultLocation() {
        Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
        loc.setLatitude(40.71427d);
        loc.setLongitude(-74.00597d);

        loc.reset();

        return loc;
    }

    /**
     * Returns the first geocoder match, or null when there is none or the lookup throws, for
     * example an IOException from the geocoder service.
     */
    public static Address getAddressFromString(String addressString) {
        Address address = null;
        try {
            List<Address> addresses = getAddressFromString(addressString, 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (Exception exc) {
            Log.e(TAG, "On coordinates to address convert", exc);
        }
        return address;
    }

    public static List<Address> getAddressFromString(String addressString, int maxResults) throws IOException {
        Geocoder geoCoder = new Geocoder(SnappiiApplication.getContext());
        List<Address> matches = geoCoder.getFromLocationName(addressString, maxResults);

        return matches;
    }

    public static AlertDialog getLocationSettingDialog(Context context,
                                                       DialogInterface.OnClickListener okListener,
                                                       DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Utils.getLocalString("locationServiceDisabled",
                "Location Service Disabled"));
        builder.setMessage(Utils.getLocalString("enableLocationMessage",
                "This application requires location services. Please enable location services in your general settings."));
        builder.setPositiveButton(Utils.getLocalString("settingsButton",
                "Settings"), okListener);
        builder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                cancelListener);

        return builder.create();
    }

    /**
     * Builds no address of its own: it passes the fix's latitude and longitude to the coordinate
     * overload.
     */
    public static Address getAddressByLocation(Location location) {
        return getAddressByLocation(location.getLatitude(), location.getLongitude());
    }

    /**
     * Returns null without calling the geocoder when Utils.isConnected() is false, and also when
     * the lookup finds nothing or throws.
     */
    public static Address getAddressByLocation(double latitude, double longitude) {
        Address address = null;
        try {
            if (Utils.isConnected()) {
                Geocoder geoCoder = new Geocoder(SnappiiApplication.getContext());
                List<Address> matches = geoCoder.getFromLocation(latitude, longitude, 1);
                if (matches != null && !matches.isEmpty()) {
                    address = matches.get(0);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "On location to address convert");
        }
        return address;
    }

    /**
     * Joins the address lines in their stored order with ", ". A null address, or an address with
     * no lines, gives an empty string.
     */
    public static String getAddressStringByLocation(double latitude, double longitude) {
        String addressValue = "";
        try {
            Address adr = getAddressByLocation(latitude, longitude);
            if (adr != null) {
                StringBuilder adrBuilder = new StringBuilder();

                for (int i = 0; i <= adr.getMaxAddressLineIndex(); i++) {
                    adrBuilder.append(adr.getAddressLine(i)).append(", ");
                }
                addressValue = adrBuilder.toString();
                // Strips the trailing ", " added after the last line, so "A, B, " becomes "A, B".
                // The length check keeps substring from running on an empty string.
                if (addressValue.length() > 0) {
                    addressValue = addressValue.substring(0, addressValue.length() - 2);
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, "On location to address convert", exc);
        }
        return addressValue;
    }

    /**
     * Expects "latitude,longitude". For example, "40.5,-3.2" gives latitude 40.5 and longitude
     * -3.2. A null input, any count of parts other than two (such as "1,2,3"), or a non-numeric
     * part gives null.
     */
    public static SLocationValue parseLocation(String locationValue, String pinFieldValue) {
        SLocationValue sLocationValue = null;
        if (locationValue != null) {
            String[] loc = locationValue.split(",");
            if (loc.length == 2) {
                sLocationValue = new SLocationValue();
                try {
                    sLocationValue.setLatitude(Double.parseDouble(loc[0]));
                    sLocationValue.setLongitude(Double.parseDouble(loc[1]));
                    if (pinFieldValue != null) {
                        sLocationValue.setDescription(pinFieldValue);
                    }
                } catch (NumberFormatException e) {
                    sLocationValue = null;
                }
            }
        }
        return sLocationValue;
    }

    /**
     * Writes the lines from the highest index down to 0, so lines "A", "B", "C" become "C, B, A".
     * This is the reverse of getAddressStringByLocation. A null address gives "".
     */
    public static String addressToString(Address address) {
        String result = "";
        if (address != null) {
            // number of address lines (largest line index + 1)
            int index = address.getMaxAddressLineIndex() + 1;
            StringBuilder adrStr = new StringBuilder();
            while (index > 0) {
                adrStr.append(address.getAddressLine(index - 1));
                if (index > 1) {
                    adrStr.append(", ");
                }
                --index;
            }
            result = adrStr.toString();
        }
        return result;
    }

    /**
     * A fix always wins against a null current best. Otherwise a fix more than two minutes newer
     * wins and one more than two minutes older loses. Within that window, accuracy decides, where
     * a higher getAccuracy value means a worse fix.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result = false;

        if (currentBestLocation == null) {
            result = true;
        } else {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                result = true;
            } else if (isSignificantlyOlder) {
                result = false;
            } else {
                // The accuracy difference is truncated to an int. For example, a fix 30 s newer
                // with accuracy 50 against a current 20 gives delta 30: it is less accurate but
                // not by more than 200. So it wins only if both fixes come from the same provider.
                int accuracyDelta = (int) (location.getAccuracy()
                        - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                boolean isFromSameProvider =
                        isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                if (isMoreAccurate) {
                    result = true;
                } else if (isNewer && !isLessAccurate) {
                    result = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Compares provider names with null treated as equal only to null, so equals is never called
     * on a null receiver.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Registers the same listener with every currently enabled provider, so it may receive fixes
     * from several sources. Single requests are delivered on the main looper. Periodic requests
     * use the 5-minute and 100-meter limits. Any exception, such as a missing location permission,
     * is logged, and providers already registered stay registered.
     */
    public static void requestLocationUpdate(LocationListener locationListener, boolean single) {
        Log.i(TAG, "Request location update");
        LocationManager lm = getLocationManager();

        try {
            List<String> providers = lm.getProviders(true);
            for (String prov : providers) {
                if (single) {
                    lm.requestSingleUpdate(prov, locationListener, Looper.getMainLooper());
                } else {
                    lm.requestLocationUpdates(prov, LOCATION_UPDATE_TIME,
                            LOCATION_UPDATE_DISTANCE, locationListener);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Location request error: " + ex.getMessage());
        }
    }

    /**
     * Removes the listener from every provider it was registered with, undoing both kinds of
     * request.
     */
    public static void removeLocationUpdate(LocationListener locationListener) {
        LocationManager lm = getLocationManager();
        lm.removeUpdates(locationListener);
    }

    /**
     * Sends the fix and address as extras "location" and "address" under
     * LOCATION_UPDATE_BROADCAST. Only receivers added through registerLocationBroadcastReceiver in
     * this process get it.
     */
    public static void sendLocationChangeBroadcastMessage(
            Context context, Location location, Address address) {
        Intent locationIntent = new Intent(LOCATION_UPDATE_BROADCAST);
        locationIntent.putExtra("location", location);
        locationIntent.putExtra("address", address);

        LocalBroadcastManager.getInstance(context).sendBroadcast(locationIntent);
    }

    public static void registerLocationBroadcastReceiver(
            Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(LOCATION_UPDATE_BROADCAST));
    }

    /**
     * Each receiver registered through registerLocationBroadcastReceiver should be passed here,
     * for example when its component stops, to stop deliveries.
     */
    public static void unregisterLocationBroadcastReceiver(
            Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Returns "" when both coordinates are exactly 0, so (0, 0) counts as no location. The image
     * is 200x200 unless controlId names a control, whose frame size is then used. For latitude 1.5
     * and longitude 2.0, center and marker are both "1.5,2.0". The %7C in the URL is an encoded
     * "|".
     */
    public static String getMapImageUrl(double latitude, double longitude, String controlId) {
        String url = "";

        if (latitude != 0 || longitude != 0) {

            int width = 200;
            int height = 200;

            SnappiiButton button = controlId == null ?
                    null : SnappiiApplication.getConfig().getControlById(controlId);
            if (button != null) {
                width = (int) button.getFrame().getWidth();
                height = (int) button.getFrame().getHeight();
            }

            String pos = Double.toString(latitude) + "," + Double.toString(longitude);

            url = "http://maps.google.com/maps/api/staticmap?" +
                    "center=" + pos + "&zoom=12" +
                    "&size=" + width + "x" + height + "&sensor=false" +
                    "&markers=color:blue%7Clabel:%7C" + pos;
        }

        return url;
    }

    public static String getMapImageUrl(SLocationValue value) {
        return getMapImageUrl(value.getLatitude(), value.getLongitude(), value.getControlId());
    }
}
