/*
 * Connects a WebView page to device features, files, SQLite databases, app data sources and user
 * login. The page calls the @JavascriptInterface methods and passes the names of global JavaScript
 * functions as callbacks; each answer goes back through call(), which builds a javascript: URL and
 * loads it on the UI thread through JsCall. Most methods answer at once. The sensor and location
 * methods register listeners that keep calling back until unregisterListeners removes them. The
 * camera, drawing, scanner, location-picker and settings screens are started for a result and
 * share the temp fields, so only one of them can be pending at a time. The host activity has to
 * pass results through isJsApiRequest and onActivityResult so that those screens ever answer the
 * page.
 */
package com.solrafen.snappii.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.AppColor;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ControlTheme;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Md5;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.scanner.ScannerIntentBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsApi {

    private static final String TAG = JsApi.class.getSimpleName();

    /**
     * Intent extra keys that carry the callback names to the screens started for a result. The
     * results themselves are matched to callbacks through tempSuccessMethod and tempFailMethod,
     * not through these extras.
     */
    public static final String SUCCESS_CALLBACK = "successCallback";

    public static final String FAILURE_CALLBACK = "failureCallback";

    /**
     * Argument sent to the failure callback when a drawing, scan, location-pick or settings screen
     * returns RESULT_CANCELED. A cancelled photo sends nothing at all.
     */
    public static final String CANCEL = "Cancel";

    // Request codes: draw 1451, photo 1450, scanner 1449, location 1452, settings 1453
    private static int[] codes = new int[]{
            1451,
            1450,
            1449,
            1452,
            1453,
    };

    /**
     * Listeners most recently registered by getLocation, getCompass and getAccelerometer. Each new
     * call overwrites its field, and unregisterListeners only reaches what these fields hold at
     * that moment.
     */
    private LocationListener locationEventListener;
    private SensorEventListener compassEventListener;
    private SensorEventListener accelerometerListener;

    /**
     * State of the pending camera request. tempFile is the capture target and tempBundle holds the
     * requested format. tempWidth and tempHeight are set only when the size JSON parsed, and
     * clearTempData resets all of them after the photo result.
     */
    private File tempFile;
    /**
     * Base against which the file-system methods resolve relative paths, and the directory where
     * camera temp files are created.
     */
    private File workingDirectory;
    private Bundle tempBundle;
    /**
     * Callback names for the screen currently started for a result. draw, getPhoto, scan,
     * toolsLocationDialog and toolsShowSettings all write these fields, so a second launch before
     * the first screen returns replaces the names the first result will use.
     */
    private String tempSuccessMethod;
    private String tempFailMethod;
    private Integer tempWidth;
    private Integer tempHeight;
    /**
     * Last action-sheet dialog, kept so the error path in toolsActionSheet can dismiss it.
     */
    private Dialog dialog;

    /**
     * The page that call() and the action sheet run JavaScript in. context is cast to Activity for
     * startActivityForResult and runOnUiThread, so it has to be one.
     */
    private final WebView view;
    private final Context context;


    /**
     * Stores the page, its host and the directory that anchors relative paths. No listener or
     * screen starts until the page calls in.
     */
    public JsApi(Context context, WebView view, File workingDirectory) {
        this.context = context;
        this.view = view;
        this.workingDirectory = workingDirectory;
    }

    /**
     * Stops location updates and both sensor listeners if the fields hold them. The fields are not
     * cleared, so a second call only repeats the removal. Listeners that later get* calls replaced
     * in a field are not reached.
     */
    public void unregisterListeners() {
        LocationManager locationEventManager = (LocationManager) SnappiiApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        final SensorManager sensorManager = (SensorManager) SnappiiApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
        if (locationEventListener != null)
            locationEventManager.removeUpdates(locationEventListener);
        if (compassEventListener != null)
            sensorManager.unregisterListener(compassEventListener);
        if (accelerometerListener != null)
            sensorManager.unregisterListener(accelerometerListener);
    }

    // ================= CAMERA =================
    @JavascriptInterface
    public void getPhoto(String successCallback, String failCallback, String format, String size) {
        // Writes the capture target and callbacks into the shared temp fields, then starts the
        // camera with request code 1450. onActivityResult later sends the outcome to
        // onPhotoSuccess or onPhotoCancelled, which read these fields back.
        logMethodCall("getPhoto", successCallback, failCallback, format, size);
        try {
            // The current time in milliseconds names the file, so the prefix always meets the
            // three-character minimum of createTempFile. An IOException here, such as an
            // unwritable directory, goes straight to the failure callback and no camera is
            // started.
            tempFile = File.createTempFile(Long.toString(new Date().getTime()), ".jpg", workingDirectory);
            tempBundle = new Bundle();
            tempBundle.putString("format", format);
            tempSuccessMethod = successCallback;
            tempFailMethod = failCallback;

            // The text "undefined" and null both mean no resize. Malformed JSON is only logged. If
            // width parsed but height did not, tempWidth is set while tempHeight stays null, and
            // onPhotoSuccess then skips scaling because it needs both.
            if (size != null && !"undefined".equals(size)) {
                try {
                    JSONObject sizeJson = new JSONObject(size);
                    tempWidth = sizeJson.getInt("width");
                    tempHeight = sizeJson.getInt("height");

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            // EXTRA_OUTPUT makes the camera write the full image into tempFile instead of
            // returning a thumbnail in the result intent. That is why onPhotoSuccess reads the
            // file and never looks at the intent data.
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            ((Activity) context).startActivityForResult(intent, 1450);

        } catch (IOException e) {
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Runs after RESULT_OK for request 1450. It may rescale the captured file in place, then
     * answers in the format stored by getPhoto. Any exception, including a failed decode, goes to
     * the failure callback. Temp state is cleared at the end on every path, so the reference is
     * gone even though the file itself stays on disk for the URI format.
     */
    private void onPhotoSuccess() {
        String format = null;
        try {
            format = tempBundle.getString("format");
            // Scaling ignores aspect ratio: a 4000x3000 capture with size
            // {"width":640,"height":640} becomes 640x640. The result is re-encoded as JPEG at
            // quality 90 over the same temp file, so the following steps read the scaled image.
            if (tempWidth != null && tempHeight != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, tempWidth, tempHeight, true);
                FileOutputStream stream = new FileOutputStream(tempFile);
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                stream.flush();
                stream.close();
            }

            if ("Base64".equals(format)) {
                byte[] bytes = Files.toByteArray(tempFile);
                String encoded = encodeString(bytes);
                call(tempSuccessMethod, encoded);
            } else if ("PicasaUrl".equals(format)) {
                // PicasaUrl format is not handled, no callback is called
            } else if ("URI".equals(format)) {
                call(tempSuccessMethod, Uri.fromFile(tempFile).toString());
            } else{
                call(tempFailMethod, "Unsupported format: " + format);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(tempFailMethod, e.getMessage());
        }
        clearTempData();
    }

    /**
     * Runs after RESULT_CANCELED for request 1450. It removes the unused capture target and clears
     * state without calling either callback, so the page hears nothing on a cancelled photo.
     */
    private void onPhotoCancelled() {
        if (tempFile.exists())
            tempFile.delete();
        clearTempData();
    }

    // ================= Draw =================
    @JavascriptInterface
    public void draw(String successCallback, String failCallback) {
        // Starts DrawActivity for request 1451 with flags for a plain result plus the callback
        // names. The names are also kept in the temp fields, and onActivityResult answers from
        // those fields.
        logMethodCall("draw", successCallback, failCallback);
        try {
            final Intent intent = new Intent(context, DrawActivity.class);
            intent.putExtra("isForResult", true);
            intent.putExtra("isForm", "false");
            intent.putExtra("uploadToPicassa", false);
            intent.putExtra(SUCCESS_CALLBACK, successCallback);
            intent.putExtra(FAILURE_CALLBACK, failCallback);
            tempSuccessMethod = successCallback;
            tempFailMethod = failCallback;
            ((Activity) context).startActivityForResult(intent, 1451);
        } catch (Exception e) {
            call(failCallback, e.getMessage());
        }
    }

    private void onDrawSuccess(String callback, String file) {
        String url = Uri.fromFile(new File(file)).toString();
        call(callback, url);
    }

    // ================= Device =================
    @JavascriptInterface
    public void getDeviceInfo(String successCallback, String failCallback) {
        // Answers at once with one JSON object. Only uuid and version come from the device; the
        // other keys hold fixed strings.
        logMethodCall("getDeviceInfo", successCallback, failCallback);
        try {
            JSONObject result = new JSONObject();
            result.put("name", "<name>");
            result.put("uuid", Utils.getDeviceId());
            result.put("version", Utils.getBuildVersion(SnappiiApplication.getContext()));
            result.put("model", "<model>");
            result.put("ip", "<ip>");
            result.put("freeDiskSpace", "<size>");
            result.put("totalDiskSpace", "<size>");

            call(successCallback, result.toString());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    // ================= Accelerometer =================
    @JavascriptInterface
    public void getAccelerometer(final String successCallback, final String failCallback, String autoRefresh) {
        // Registers a listener whose first reading goes to the success callback as {x, y, z}. With
        // auto refresh on, it keeps sending every reading until unregisterListeners runs. If the
        // device has no accelerometer, neither callback is ever called.
        logMethodCall("getAccelerometer", successCallback, failCallback, autoRefresh);
        boolean isAutoRefresh = false;
        try {
            // parseBoolean accepts only a case-insensitive "true". null, "undefined" or "1" all
            // leave auto refresh off.
            isAutoRefresh = Boolean.parseBoolean(autoRefresh);
        } catch (Exception e) {
        }

        try {
            final SensorManager sensorManager = (SensorManager) SnappiiApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                final boolean finalIsAutoRefresh = isAutoRefresh;
                accelerometerListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent sensorEvent) {
                        // Without auto refresh, the listener removes itself on its first event, so
                        // exactly one reading is reported. Removing this instance rather than the
                        // field matters, because a later call may already have put another
                        // listener in the field.
                        if (!finalIsAutoRefresh)
                            sensorManager.unregisterListener(this);

                        try {
                            JSONObject result = new JSONObject();
                            float[] values = sensorEvent.values;

                            // The three axis values are taken in the platform's order and stored
                            // as numbers in the JSON.
                            result.put("x", values[0]);
                            result.put("y", values[1]);
                            result.put("z", values[2]);

                            call(successCallback, result.toString());

                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            call(failCallback, e.getMessage());
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int i) {

                    }
                };

                sensorManager.registerListener(accelerometerListener, accelerometer, 2);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    // ================= Compass =================
    @JavascriptInterface
    public void getCompass(final String successCallback, final String failCallback, String autoRefresh) {
        // Follows the same pattern as getAccelerometer on the orientation sensor and reports the
        // first two event values under magneticHeading and trueHeading. Auto refresh throttles the
        // output through the per-listener counter i.
        logMethodCall("getCompass", successCallback, failCallback, autoRefresh);
        boolean isAutoRefresh = false;

        try {
            isAutoRefresh = Boolean.parseBoolean(autoRefresh);
        } catch (Exception e) {
        }

        try {
            final SensorManager sensorManager = (SensorManager) SnappiiApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            Sensor compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (compassSensor != null) {
                final boolean finalIsAutoRefresh = isAutoRefresh;
                compassEventListener = new SensorEventListener() {
                    // Counter of skipped readings for this listener only; a new getCompass call
                    // starts a fresh count.
                    private int i = 0;

                    @Override
                    public void onSensorChanged(SensorEvent sensorEvent) {
                        if (!finalIsAutoRefresh)
                            sensorManager.unregisterListener(this);

                        try {
                            JSONObject result = new JSONObject();
                            float[] values = sensorEvent.values;

                            result.put("magneticHeading", values[0]);
                            result.put("trueHeading", values[1]);

                            // A single reading is passed to the page; with auto refresh only every twelfth one
                            if (!finalIsAutoRefresh || i > 10) {
                                // Resetting here starts the next cycle. Readings that find i
                                // between 0 and 10 only increment it, and the reading that finds i
                                // at 11 is sent.
                                i = 0;
                                call(successCallback, result.toString());
                            } else {
                                i++;
                            }

                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            call(failCallback, e.getMessage());
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int i) {

                    }
                };

                sensorManager.registerListener(compassEventListener, compassSensor, 3);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    // ================= Location =================
    @JavascriptInterface
    public void getLocation(final String successCallback, final String failCallback, String autoRefresh) {
        // Registers one listener with the GPS, network and passive providers together, with no
        // minimum time or distance, so the first fix from whichever provider answers first is
        // reported. Each fix is sent with its coordinates and a reverse-geocoded address.
        logMethodCall("getLocation", successCallback, failCallback, autoRefresh);
        boolean isAutoRefresh = false;
        try {
            isAutoRefresh = Boolean.parseBoolean(autoRefresh);
        } catch (Exception e) {
        }

        try {
            final LocationManager manager = (LocationManager) SnappiiApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
            final boolean finalIsAutoRefresh = isAutoRefresh;
            locationEventListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!finalIsAutoRefresh) {
                        // removeUpdates detaches the listener from all three providers at once, so
                        // only one fix is reported even though three providers were asked.
                        manager.removeUpdates(this);
                    }

                    try {
                        JSONObject result = new JSONObject();
                        result.put("lat", location.getLatitude());
                        result.put("lng", location.getLongitude());

                        // When no address is found, the address key still appears as an empty
                        // object, so the page can read it without a null check.
                        Address address = LocationUtils.getAddressByLocation(location);
                        JSONObject addressJson = new JSONObject();

                        if (address != null) {
                            List<String> list = new ArrayList<String>();
                            // getMaxAddressLineIndex is -1 when there are no lines, and
                            // FormattedAddressLines is then an empty array.
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                                list.add(address.getAddressLine(i));

                            addressJson.put("FormattedAddressLines", new JSONArray(list));

                            // Street and Name hold the same text: the thoroughfare, a space, then
                            // the sub-thoroughfare, for example Main Street 12.
                            addressJson.put("Street", address.getThoroughfare() + " " + address.getSubThoroughfare());
                            addressJson.put("SubAdministrativeArea", address.getSubAdminArea());
                            addressJson.put("Thoroughfare", address.getThoroughfare());
                            addressJson.put("Name", address.getThoroughfare() + " " + address.getSubThoroughfare());
                            addressJson.put("City", address.getLocality());
                            addressJson.put("Country", address.getCountryName());
                            addressJson.put("State", address.getAdminArea());
                            addressJson.put("SubThoroughfare", address.getSubThoroughfare());
                            addressJson.put("CountryCode", address.getCountryCode());
                        }


                        result.put("address", addressJson);

                        call(successCallback, result.toString());
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        call(failCallback, e.getMessage());
                    }
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {
                }
            };

            // Requesting a provider that does not exist or is not permitted throws here, and the
            // exception reaches the failure callback. Providers requested before the one that
            // threw stay registered until unregisterListeners runs.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationEventListener);
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationEventListener);
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationEventListener);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void contactsCreate(String successCallback, String failCallback, String contact) {
        // Opens the system contact editor prefilled from the JSON instead of writing to the
        // contacts store. The success callback gets "true" as soon as the editor starts, before
        // the user saves or discards the contact.
        logMethodCall("contactsCreate", successCallback, failCallback, contact);
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

            // firstName, middleName, lastName and organization are required: getString throws if
            // one is missing, and the failure callback gets the message. The names are joined with
            // single spaces, so Ann, B and Lee give Ann B Lee.
            JSONObject json = new JSONObject(contact);

            String[] name = new String[]{
                    json.getString("firstName"),
                    json.getString("middleName"),
                    json.getString("lastName")
            };
            intent.putExtra(ContactsContract.Intents.Insert.NAME, StringUtils.join(name, " "));
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, json.getString("organization"));

            JSONArray phones = json.optJSONArray("phones");
            if (phones != null) {
                // The insert intent has slots for three phone numbers, so entries after the third
                // are read but dropped. Every entry still needs both the phone and type keys, or
                // the whole call fails.
                for (int i = 0; i < phones.length(); i++) {
                    JSONObject phone = (JSONObject) phones.get(i);
                    String phone1 = phone.getString("phone");
                    String type = phone.getString("type");
                    switch (i) {
                        case 0:
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone1);
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, type);
                            break;
                        case 1:
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phone1);
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, type);
                            break;
                        case 2:
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, phone1);
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, type);
                            break;
                    }
                }
            }

            JSONArray emails = json.optJSONArray("emails");
            if (emails != null) {
                for (int i = 0; i < emails.length(); i++) {
                    // Each email entry must be a plain string; an object here fails the cast and
                    // ends in the failure callback. As with phones, only the first three entries
                    // fill slots.
                    String email = (String) emails.get(i);
                    switch (i) {
                        case 0:
                            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                            break;
                        case 1:
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, email);
                            break;
                        case 2:
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, email);
                            break;
                    }
                }
            }

            JSONArray addresses = json.optJSONArray("addresses");
            // Only the first address is used, flattened into one postal line such as Main St 1,
            // Springfield, IL, USA. All four keys must be present.
            if (addresses != null && addresses.length() > 0) {
                JSONObject address = (JSONObject) addresses.get(0);
                String[] addressParts = new String[]{
                        address.getString("street"),
                        address.getString("city"),
                        address.getString("state"),
                        address.getString("country")
                };

                intent.putExtra(ContactsContract.Intents.Insert.POSTAL, StringUtils.join(addressParts, ", "));
            }

            context.startActivity(intent);

            call(successCallback, Boolean.toString(true));

        } catch (Exception e) {
            call(failCallback, e.getMessage());
        }
    }

    // ================= Network =================
    @JavascriptInterface
    public void getConnection(String successCallback, String failCallback) {
        // Maps the active network to an integer code. No network or a disconnected one gives 0.
        // Mobile HSUPA gives 3; mobile UMTS, EV-DO 0 or A, HSDPA or HSPA give 2; any other mobile
        // subtype, such as LTE, gives 1. Wi-Fi or WiMAX give 5, and any other connected type, such
        // as Ethernet, gives 6.
        logMethodCall("getConnection", successCallback, failCallback);
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            int result;

            // A null NetworkInfo means there is no default network. Both that case and a network
            // that exists but is not connected give 0.
            if (networkInfo != null && networkInfo.isConnected()) {
                int type = networkInfo.getType();
                int subType = networkInfo.getSubtype();
                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE: {
                        switch (subType) {
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                result = 3;
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                result = 2;
                                break;
                            default:
                                result = 1;
                                break;
                        }
                        break;
                    }
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_WIFI: {
                        result = 5;
                        break;
                    }
                    default: {
                        result = 6;
                        break;
                    }
                }
            } else {
                result = 0;
            }

            call(successCallback, Integer.toString(result));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    // ================= FS =================
    @JavascriptInterface
    public void fileSystemGetTree(String successCallback, String failCallback, String path) {
        // Treats the path as absolute when it starts with a slash and otherwise resolves it under
        // workingDirectory. It then returns the whole subtree as nested JSON. A missing path or a
        // plain file goes to the failure callback along with the path text as given.
        logMethodCall("fileSystemGetTree", successCallback, failCallback, path);
        try {
            File file;
            if (path.startsWith("/")) {
                file = new File(path);
            } else {
                file = new File(workingDirectory, path);
            }

            if (!file.exists() || !file.isDirectory()) {
                call(failCallback, "Not directory: " + path);
            } else {
                // getFileInfoJson returns null if the top directory cannot be listed. toString on
                // that null then throws, and the catch below turns this into the failure callback.
                JSONObject fileTree = getFileInfoJson(file);
                call(successCallback, fileTree.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Builds one node recursively: name, absolute path, isDirectory as the string "true" or
     * "false", and for a directory a content array of child nodes. Any failure inside a node, such
     * as listFiles returning null for an unreadable directory, is logged and makes that node null.
     * The parent then leaves that child out, so the returned tree can lack whole branches without
     * a failure callback.
     */
    private JSONObject getFileInfoJson(File file) throws JSONException {
        JSONObject object = null;

        try {
            object = new JSONObject();
            object.put("name", file.getName());
            object.put("path", file.getAbsolutePath());
            object.put("isDirectory", Boolean.toString(file.isDirectory()));

            if (file.isDirectory()) {
                JSONArray content = new JSONArray();
                for (File childFile : file.listFiles()) {
                    JSONObject fileInfoJson = getFileInfoJson(childFile);
                    if (fileInfoJson != null)
                        content.put(fileInfoJson);
                }

                object.put("content", content);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            object = null;
        }

        return object;
    }

    @JavascriptInterface
    public void fileSystemGetDirectory(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemGetDirectory", successCallback, failCallback, path);
        try {
            File file;
            if (path.startsWith("/")) {
                file = new File(path);
            } else {
                file = new File(workingDirectory, path);
            }

            // Lists only the immediate children, without recursion, and resolves the path by the
            // same leading-slash rule as fileSystemGetTree.
            if (file.exists() && file.isDirectory()) {
                JSONObject directoryJson = new JSONObject();
                directoryJson.put("directory", file.getAbsolutePath());
                directoryJson.put("uid", "");

                JSONArray contentJson = new JSONArray();
                for (File f : file.listFiles()) {
                    JSONObject fileJson = new JSONObject();
                    fileJson.put("uid", "");
                    fileJson.put("path", f.getAbsolutePath());
                    fileJson.put("appPath", "");
                    fileJson.put("name", f.getName());
                    // java.io.File exposes only a last-modified time, so creationDate reuses it.
                    // uid and appPath are always empty strings.
                    Date lastModifiedDate = new Date(f.lastModified());
                    fileJson.put("modifyDate", lastModifiedDate);
                    // fileSize is the byte count from File.length, and that value is unspecified
                    // for directories.
                    fileJson.put("fileSize", f.length());
                    fileJson.put("creationDate", lastModifiedDate);
                    fileJson.put("fileType", f.isDirectory() ? "Directory" : "File");

                    contentJson.put(fileJson);
                }
                directoryJson.put("content", contentJson);

                call(successCallback, directoryJson.toString());
            } else {
                call(failCallback, "Not directory: " + path);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemCreateDirectory(String successCallback, String failCallback, String path, String name) {
        logMethodCall("fileSystemCreateDirectory", successCallback, failCallback, path, name);
        try {
            // Relative paths are joined to workingDirectory as text with a slash. mkdirs also
            // creates missing parents and returns false when the directory already exists or
            // cannot be made, so the success callback can carry "false". Only an exception reaches
            // the failure callback.
            File dir = path.startsWith("/") ? new File(path, name) : new File(workingDirectory + "/" + path, name);
            boolean result = dir.mkdirs();
            call(successCallback, Boolean.toString(result));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemDeleteDirectory(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemDeleteDirectory", successCallback, failCallback, path);
        try {
            File file;
            // Resolves the path like the other file methods. The result is "true" whenever the
            // path existed, whatever delete returns, and "false" only for a missing path.
            if (path.startsWith("/"))
                file = new File(path);
            else
                file = new File(workingDirectory, path);

            boolean result = false;
            if (file.exists()) {
                // The children are handled by IOUtils.clearDirectory first, because File.delete
                // refuses a non-empty directory.
                if (file.isDirectory())
                    IOUtils.clearDirectory(file);

                // just delete file without children
                file.delete();
                result = true;
            }

            call(successCallback, Boolean.toString(result));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemCopyDirectory(String successCallback, String failCallback, String path1, String path2) {
        logMethodCall("fileSystemCopyDirectory", successCallback, failCallback, path1, path2);
        try {
            File srcDir;
            // Both paths are resolved by the leading-slash rule. The copy runs only when the
            // source is an existing directory; otherwise the success callback gets "false" and
            // nothing is touched.
            if (path1.startsWith("/"))
                srcDir = new File(path1);
            else
                srcDir = new File(workingDirectory, path1);

            File dstDir = path2.startsWith("/") ? new File(path2) : new File(workingDirectory, path2);

            boolean result = false;
            if (srcDir.exists() && srcDir.isDirectory()) {
                IOUtils.copyDirectoryOneLocationToAnotherLocation(srcDir, dstDir);
                result = true;
            }

            call(successCallback, Boolean.toString(result));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemCopyFile(String successCallback, String failCallback, String path1, String path2) {
        logMethodCall("fileSystemCopyFile", successCallback, failCallback, path1, path2);
        try {
            // Unlike the directory methods, both paths are used as given, so relative paths
            // resolve against the process working directory rather than workingDirectory.
            File file = new File(path1);
            File fileCopy = new File(path2);

            boolean result = false;
            if (file.exists() && file.isFile()) {
                // Guava's Files.copy overwrites an existing destination. A missing source or a
                // directory gives "false" without copying anything.
                Files.copy(file, fileCopy);
                result = true;
            }

            call(successCallback, Boolean.toString(result));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemWriteToFile(String successCallback, String failCallback, String path, String text) {
        logMethodCall("fileSystemWriteToFile", successCallback, failCallback, path, text);
        try {
            // The text is stored as UTF-8. FileOutputStream truncates an existing file, so this
            // replaces the contents rather than appending. A missing parent directory makes the
            // stream constructor throw, which reaches the failure callback.
            File file = path.startsWith("/") ? new File(path) : new File(workingDirectory, path);

            ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes("utf-8"));
            FileOutputStream os = new FileOutputStream(file);

            IoUtils.copyStream(is, os, null);
            IoUtils.closeSilently(is);
            IoUtils.closeSilently(os);

            call(successCallback, Boolean.toString(true));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemReadFromFile(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemReadFromFile", successCallback, failCallback, path);
        try {
            File file;
            if (path.startsWith("/")) {
                file = new File(path);
            } else {
                file = new File(workingDirectory, path);
            }

            // Reads line by line and appends a newline after every line, which normalises line
            // endings and makes a non-empty result always end with one. A file holding a, CRLF, b
            // comes back as a, newline, b, newline. An empty file gives an empty string.
            BufferedReader is = new BufferedReader(new FileReader(file));
            StringBuffer sb = new StringBuffer();
            String in;

            while ((in = is.readLine()) != null) {
                sb.append(in);
                sb.append('\n');
            }

            call(successCallback, sb.toString());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemExist(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemExist", successCallback, failCallback, path);
        try {
            // Uses the path as given, without workingDirectory resolution, so a relative path is
            // checked against the process working directory.
            File file = new File(path);
            call(successCallback, Boolean.toString(file.exists()));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    // ================= User =================
    @JavascriptInterface
    public void userLogin(String successCallback, String failCallback, String email, String password, String memberId) {
        // The password is replaced by *** in the log line. The login request runs synchronously on
        // the bridge thread, and an error response becomes an exception whose message goes to the
        // failure callback.
        logMethodCall("userLogin", successCallback, failCallback, email, "***", memberId);
        try {
            SyncCallResult response = SnappiiApplication.getRequestor().getUserLogin(email, password, SnappiiApplication.getConfig().getAppId(), null);
            if (response.hasError())
                throw new Exception(response.errorMessage);
            String userLogInRequest = response.validResponse;
            // The raw response is parsed into UserLoginInfo and handed to LoginUtils together with
            // the plain password. The same object is then serialised for the page by
            // userLoginInfoToJson.
            UserLoginInfo userLoginInfo = UserLoginInfo.parseFromString(userLogInRequest);
            LoginUtils.loginUser(userLoginInfo, context, password);

            JSONObject json = userLoginInfoToJson(userLoginInfo);
            call(successCallback, json.toString());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void userLogout(String successCallback, String failCallback) {
        logMethodCall("userLogout", successCallback, failCallback);
        try {
            // Clears the in-memory user, then overwrites each stored login preference with an
            // empty string, 0 or false instead of removing the keys. apply writes to disk in the
            // background, and the success callback does not wait for that write.
            SnappiiApplication.getInstance().setUserInfo(null);
            SharedPreferences settings = PreferencesDelegate.getUserSettings();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("username", "");
            editor.putInt("userid", 0);
            editor.putString("useremail", "");
            editor.putString("userpass", "");
            editor.putString("usertype", "");
            editor.putString("memberid", "");
            editor.putBoolean("externalSystemUser", false);
            editor.apply();
            call(successCallback, Boolean.toString(true));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void userGetUserInfo(String successCallback, String failCallback) {
        logMethodCall("userGetUserInfo", successCallback, failCallback);
        try {
            // When nobody is logged in, the success callback is called with a null argument
            // instead of the failure callback. Only JSON errors are caught here.
            UserLoginInfo loginInfo = SnappiiApplication.getInstance().getUserInfo();
            String result = null;
            if (loginInfo != null) {
                JSONObject json = userLoginInfoToJson(loginInfo);
                result = json.toString();
            }

            call(successCallback, result);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    // ================= Utils =================
    @JavascriptInterface
    public void log(String text) {
        // Writes the page's text to logcat at info level under this class's tag; no callback is
        // involved.
        Log.i(TAG, text);
    }

    @JavascriptInterface
    public void toolsCurrentDirectory(String successCallback, String failureCallback) {
        logMethodCall("toolsCurrentDirectory", successCallback, failureCallback);
        try {
            // Returns the absolute path that relative paths in the file methods resolve against.
            String currentDirectory = workingDirectory.getAbsolutePath();
            call(successCallback, currentDirectory);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsMd5(String successCallback, String failureCallback, String dataToEncode) {
        logMethodCall("toolsMd5", successCallback, failureCallback, dataToEncode);
        try {
            // The hash comes from Md5.md5 and is passed back unchanged; any exception it throws
            // reaches the failure callback.
            String encode = Md5.md5(dataToEncode);
            call(successCallback, encode);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsWebRequest(String successCallback, String failureCallback, String url, String encoding, String requestType, String params) {
        logMethodCall("toolsWebRequest", successCallback, failureCallback, url, encoding, requestType, params);
        // Not implemented
    }

    @JavascriptInterface
    public void toolsLocationDialog(String successCallback, String failureCallback, String coordinate) {
        try {
            // Starts LocationInActivity for request 1452, seeded with lng and lat from the
            // coordinate JSON when that parses. Bad or missing JSON is only logged, and the picker
            // opens without a starting point. If starting the screen fails, the error is logged
            // and neither callback is called.
            final Intent intent = new Intent(context, LocationInActivity.class);

            try {
                JSONObject initLocation = new JSONObject(coordinate);
                intent.putExtra("lng", initLocation.getDouble("lng"));
                intent.putExtra("lat", initLocation.getDouble("lat"));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            logMethodCall("toolsLocationDialog", successCallback, failureCallback);
            intent.putExtra(SUCCESS_CALLBACK, successCallback);
            intent.putExtra(FAILURE_CALLBACK, failureCallback);
            tempSuccessMethod = successCallback;
            tempFailMethod = failureCallback;
            ((Activity) context).startActivityForResult(intent, 1452);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sends the picked point as {lng, lat}. onActivityResult reads it from extras that default to
     * 0, so a result without them arrives as 0, 0.
     */
    private void onLocationSuccess(String successCallback, double lng, double lat) throws JSONException {
        JSONObject location = new JSONObject();
        location.put("lng", lng);
        location.put("lat", lat);

        call(successCallback, location.toString());
    }

    @JavascriptInterface
    public void toolsZipDecompress(String successCallback, String failureCallback, String fromFile, String toFile) {
        try {
            // Both paths are used as given. IOUtils.unzip does the extraction, and the success
            // callback gets the absolute path of the target directory.
            File zipFile = new File(fromFile);
            File resultDir = new File(toFile);
            IOUtils.unzip(zipFile, resultDir);
            call(successCallback, resultDir.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsZipCompress(String successCallback, String failureCallback, String fileList, String toFile) {
        try {
            // Zips each readable file named in the JSON array into toFile, copying through a
            // 2048-byte buffer. Entries are named by base name only, so a/x.txt and b/x.txt would
            // both become x.txt; ZipOutputStream throws on the second, which ends in the failure
            // callback. Missing or unreadable files are skipped without notice, so a list of only
            // missing files still produces an archive with no entries.
            int bufferSize = 2048;
            JSONArray files = new JSONArray(fileList);
            File zipFile = new File(toFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));

            byte data[] = new byte[bufferSize];

            for (int i = 0; i < files.length(); i++) {
                String fileName = files.getString(i);
                File file = new File(fileName);

                if (file.exists() && file.canRead()) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);

                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zipOutputStream.putNextEntry(zipEntry);
                    int count;
                    while ((count = bufferedInputStream.read(data, 0, bufferSize)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }
                    zipOutputStream.closeEntry();

                    bufferedInputStream.close();
                }
            }
            zipOutputStream.close();

            // getPath returns toFile as it was written, relative or absolute.
            call(successCallback, zipFile.getPath());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsShowSettings(String successCallback, String failureCallback) {
        logMethodCall("toolsShowSettings", successCallback, failureCallback);
        // Starts SettingsActivity for request 1453. onActivityResult answers RESULT_OK with an
        // empty string and RESULT_CANCELED with Cancel. There is no try block here, so an
        // exception while starting the screen is not turned into a failure callback.
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(SUCCESS_CALLBACK, successCallback);
        intent.putExtra(FAILURE_CALLBACK, failureCallback);
        tempSuccessMethod = successCallback;
        tempFailMethod = failureCallback;
        ((Activity) context).startActivityForResult(intent, 1453);
    }

    @JavascriptInterface
    public void toolsDownload(String successCallback, String failureCallback, String url, String toPath) {
        try {
            // Copies the response body of the URL into toPath. Malformed URL text throws
            // MalformedURLException, which goes to the failure callback like any I/O error.
            URL uri = new URL(url);
            File file = new File(toPath);
            FileOutputStream os = new FileOutputStream(file);
            InputStream is = null;
            try {
                is = uri.openStream();
                IoUtils.copyStream(is, os, null);
            } finally {
                IoUtils.closeSilently(is);
                IoUtils.closeSilently(os);
            }

            call(successCallback, file.getPath());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsColorTheme(String successCallback, String failureCallback) {
        logMethodCall("toolsColorTheme", successCallback, failureCallback);
        try {
            // Builds a nested theme object from Config, with each color turned by colorToJson into
            // red, green, blue and alpha parts. style and translucent are fixed text values, and
            // segmentedControlTheme stays an empty object.
            JSONObject theme = new JSONObject();
            Config config = SnappiiApplication.getConfig();

            JSONObject viewTheme = new JSONObject();
            theme.put("viewTheme", viewTheme);
            viewTheme.put("backgroundColor", colorToJson(config.getBackgroundColor()));

            JSONObject navBarTheme = new JSONObject();
            theme.put("navBarTheme", navBarTheme);
            navBarTheme.put("style", "Default");
            navBarTheme.put("translucent", "false");
            navBarTheme.put("tintColor", colorToJson(config.getNavBarColor()));

            JSONObject searchBarTheme = new JSONObject();
            theme.put("searchBarTheme", searchBarTheme);
            searchBarTheme.put("style", "Default");
            searchBarTheme.put("translucent", "false");
            searchBarTheme.put("tintColor", colorToJson(config.getSearchBackgroundColor()));

            JSONObject segmentedControlTheme = new JSONObject();
            theme.put("segmentedControlTheme", segmentedControlTheme);

            JSONObject tableTheme = new JSONObject();
            theme.put("tableTheme", tableTheme);
            tableTheme.put("sectionTextColor", colorToJson(config.getListBackgroundColor()));

            JSONObject headerTheme = new JSONObject();
            tableTheme.put("headerTheme", headerTheme);
            headerTheme.put("backgroundColor", colorToJson(config.getListHeaderColor()));
            headerTheme.put("textColor", colorToJson(config.getListTextColor()));

            JSONObject cellTheme = new JSONObject();
            tableTheme.put("cellTheme", cellTheme);
            cellTheme.put("backgroundColor", colorToJson(config.getListBackgroundColor()));
            cellTheme.put("altBackgroundColor", colorToJson(config.getListAltBackgroundColor()));
            cellTheme.put("textColor", colorToJson(config.getListTextColor()));

            JSONObject buttonTheme = new JSONObject();
            theme.put("buttonTheme", buttonTheme);
            // The button theme pairs the config's global font with the colors of its button
            // ControlTheme.
            ControlTheme bt = config.getButtonTheme();
            buttonTheme.put("font", config.getGlobalFont());
            buttonTheme.put("backgroundColor", colorToJson(bt.getBackgroundColor()));
            buttonTheme.put("titleColor", colorToJson(bt.getTextColor()));

            config.getListHeaderColor();
            config.getListAltBackgroundColor();
            config.getListBackgroundColor();
            config.getListTextColor();

            call(successCallback, theme.toString());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsBase64Encode(String successCallback, String failureCallback, String dataToEncode) {
        logMethodCall("toolsBase64Encode", successCallback, failureCallback, dataToEncode);
        try {
            // Encodes the UTF-8 bytes of the text as standard padded Base64, so hi becomes aGk=.
            String encode = encodeString(dataToEncode.getBytes("UTF-8"));
            call(successCallback, encode);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsBase64Decode(String successCallback, String failureCallback, String dataToDecode) {
        logMethodCall("toolsBase64Decode", successCallback, failureCallback, dataToDecode);
        try {
            // Invalid Base64 makes Guava throw IllegalArgumentException, which the broad catch
            // turns into the failure callback.
            String decoded = decodeString(dataToDecode);
            call(successCallback, decoded);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsActionSheet(String actions, String dialogTitle, String cancelTitle) {
        // Shows a list dialog built from entries of the form [{btnName, btnAction}]. There are no
        // callbacks; each entry carries its own script instead. A missing key or bad JSON stops
        // the method before the dialog is shown.
        logMethodCall("toolsActionSheet", actions, dialogTitle, cancelTitle);
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(dialogTitle)
                    .setCancelable(true);

            JSONArray actionsJson = new JSONArray(actions);
            final int length = actionsJson.length();
            String[] items = new String[length];
            final String[] scripts = new String[length];

            for (int i = 0; i < length; i++) {
                JSONObject actionJson = actionsJson.getJSONObject(i);
                items[i] = actionJson.getString("btnName");
                scripts[i] = actionJson.getString("btnAction");
            }

            // Index i matches both items and scripts because one loop filled both arrays. A choice
            // whose btnAction is doIt() runs as javascript: (function(){doIt()})(); on the UI
            // thread, so variables declared by the script stay local to that function.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((Activity) context).runOnUiThread(new JsCall(view, "javascript: (function(){" + scripts[i] + "})();"));
                }
            });

            dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // The field is assigned only after create succeeds, so at this point it may still hold
            // the sheet from an earlier call.
            if (dialog != null)
                dialog.dismiss();

        }
    }

    // ============ SCANNER =================
    @JavascriptInterface
    public void scan(String successCallback, String failCallback) {
        // Starts the QR scanner for request 1449 and stores the callbacks in the temp fields.
        // onActivityResult answers with the SCAN_RESULT extra or with Cancel.
        ScannerIntentBuilder intentBuilder = new ScannerIntentBuilder(context).qrMode();
        final Intent intent = intentBuilder.build();
        intent.putExtra(SUCCESS_CALLBACK, successCallback);
        intent.putExtra("failCallback", failCallback);
        tempSuccessMethod = successCallback;
        tempFailMethod = failCallback;
        ((Activity) context).startActivityForResult(intent, 1449);
    }

    private void onScanSuccess(String callback, String contents) {
        call(callback, contents);
    }

    // ========== STORAGE API =================
    @JavascriptInterface
    public void storageGetDatabases(String successCallback, String failureCallback) {
        logMethodCall("storageGetDatabases", successCallback, failureCallback);
        try {
            // Returns the names of the application's private databases as a JSON array of strings.
            String[] strings = SnappiiApplication.getInstance().databaseList();
            call(successCallback, new JSONArray(Arrays.asList(strings)).toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageCreateDatabase(String successCallback, String failureCallback, String name) {
        logMethodCall("storageCreateDatabase", successCallback, failureCallback, name);
        try {
            // openOrCreateDatabase creates the file if needed. Success is always "true" unless the
            // call throws.
            SnappiiApplication.getContext().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageExecuteTransaction(String successCallback, String failureCallback, String dbName, String script) {
        logMethodCall("storageExecuteTransaction", successCallback, failureCallback, dbName, script);
        try {
            // execSQL runs a single SQL statement that returns no rows; the platform does not
            // support several statements separated by semicolons in one call. Any SQL error
            // reaches the failure callback.
            SQLiteDatabase sqLiteDatabase = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            sqLiteDatabase.execSQL(script);
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageCreateTable(String successCallback, String failureCallback, String dbName, String tableName, String fields) {
        logMethodCall("storageCreateTable", successCallback, failureCallback, dbName, tableName, fields);
        try {
            SQLiteDatabase sqLiteDatabase = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            StringBuilder sb = new StringBuilder();
            // Builds the statement from the fields array in order. Table notes with
            // [{name:id,type:INTEGER},{name:title,type:TEXT}] gives CREATE TABLE IF NOT EXISTS
            // notes (id INTEGER, title TEXT). An existing table is left as it is, even if its
            // columns differ.
            sb.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
            JSONArray jsonArray = new JSONArray(fields);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = (JSONObject) jsonArray.get(i);
                sb.append(json.get("name")).append(" ").append(json.get("type"));
                if (i < jsonArray.length() - 1)
                    sb.append(", ");
            }
            sb.append(")");
            sqLiteDatabase.execSQL(sb.toString());
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageInsertData(String successCallback, String failureCallback, String dbName, String tableName, String data) {
        logMethodCall("storageInsertData", successCallback, failureCallback, dbName, tableName, data);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // The cursor is used only for its column names. They are available even when the table
            // has no rows, and they fix the column order for the insert.
            Cursor ti = db.rawQuery("SELECT * FROM " + tableName, new String[0]);
            String[] columns = ti.getColumnNames();

            JSONArray jsonArray = new JSONArray(data);
            // Values map to columns by position, so the array needs exactly one entry per column;
            // three columns need three values. On a mismatch nothing is inserted, and the success
            // callback still gets "true".
            if (columns.length == jsonArray.length()) {
                ContentValues values = new ContentValues(columns.length);
                for (int i = 0; i < columns.length; i++) {
                    String value = jsonArray.getString(i);
                    // One pair of surrounding single quotes is removed, so 'abc' is stored as abc.
                    // Every value is passed to the insert as a string.
                    if (value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    values.put(columns[i], value);
                }
                db.insert(tableName, null, values);
            }
            ti.close();
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageSelectData(String successCallback, String failureCallback, String dbName, String query) {
        logMethodCall("storageSelectData", successCallback, failureCallback, dbName, query);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            JSONObject result = new JSONObject();

            // The query runs with no bind arguments. Each cell is read as a string. A NULL cell
            // gives null, and JSONObject.put with null removes the key, so that column is absent
            // from the row object rather than present with a null value.
            Cursor ti = db.rawQuery(query, new String[0]);
            String[] columns = ti.getColumnNames();
            result.put("columns", new JSONArray(Arrays.asList(columns)));
            JSONArray data = new JSONArray();
            result.put("data", data);
            while (ti.moveToNext()) {
                JSONObject item = new JSONObject();
                for (int i = 0; i < columns.length; i++)
                    item.put(columns[i], ti.getString(i));
                data.put(item);
            }
            ti.close();

            call(successCallback, result.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageUpdateData(String successCallback, String failureCallback, String dbName, String tableName, String values, String where) {
        logMethodCall("storageUpdateData", successCallback, failureCallback, dbName, tableName, values, where);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // values is an array of {name, value} pairs, each stored as a string, and a repeated
            // name keeps its last value. where is passed unchanged with no arguments, and a null
            // where updates every row. The success callback gets the number of rows changed.
            JSONArray data = new JSONArray(values);
            ContentValues val = new ContentValues(data.length());
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = (JSONObject) data.get(i);
                val.put(o.getString("name"), o.getString("value"));
            }
            int res = db.update(tableName, val, where, new String[0]);
            call(successCallback, Integer.toString(res));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageDeleteData(String successCallback, String failureCallback, String dbName, String tableName, String where) {
        logMethodCall("storageDeleteData", successCallback, failureCallback, dbName, tableName, where);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // The where text is passed unchanged, and null removes every row. The count from
            // delete goes to the success callback as text.
            int res = db.delete(tableName, where, new String[0]);
            call(successCallback, Integer.toString(res));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageDeleteTable(String successCallback, String failureCallback, String dbName, String tableName) {
        logMethodCall("storageDeleteTable", successCallback, failureCallback, dbName, tableName);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // Table names can't be bound as arguments, so the name is quoted as an identifier
            db.execSQL("DROP TABLE IF EXISTS \"" + tableName.replace("\"", "\"\"") + "\"");
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageDeleteDatabase(String successCallback, String failureCallback, String dbName) {
        logMethodCall("storageDeleteDatabase", successCallback, failureCallback, dbName);
        try {
            // deleteDatabase returns false for a name that does not exist, and that arrives as
            // "false" in the success callback.
            boolean b = SnappiiApplication.getContext().deleteDatabase(dbName);
            call(successCallback, Boolean.toString(b));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    // ============= DATA SOURCES API ==============
    @JavascriptInterface
    public void datasourcesGetDatasource(String successCallback, String failureCallback, String dsName) {
        // Returns the data source's raw entry from the JSON config. An unknown name yields null,
        // which String.valueOf turns into the text null, and that text still goes to the success
        // callback.
        logMethodCall("datasourcesGetDatasource", successCallback, failureCallback, dsName);
        try {
            call(successCallback, String.valueOf(getDataSourceJson(dsName)));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesGetData(String successCallback, String failureCallback, String dsName) {
        // Selects every non-deleted row with no filter and no sort. An unknown name leaves
        // dataSource null, so getFieldTypes throws and the failure callback answers.
        logMethodCall("datasourcesGetData", successCallback, failureCallback, dsName);
        try {
            DataSource dataSource = getDataSourceByName(dsName);
            Map<String, String> fieldTypes = getFieldTypes(dataSource);
            JSONObject jsonResult = new JSONObject();
            int id = dataSource.getId();
            String orderBy = null;
            List<WhereItem> queryItemsList = new ArrayList<>();
            JSONArray jsonData = selectJsonFromDatasource(fieldTypes, id, orderBy, queryItemsList);
            jsonResult.put("data", jsonData);

            call(successCallback, jsonResult.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    /**
     * Maps each field id to its type name so that rows can label every value; a repeated id keeps
     * the last type.
     */
    private Map<String, String> getFieldTypes(DataSource dataSource) throws JSONException {
        Map<String, String> fieldTypes = new HashMap<>();
        List<DataField> fields = dataSource.getFields();
        for (DataField field : fields)
            fieldTypes.put(field.getId(), field.getFieldType());
        return fieldTypes;
    }

    /**
     * Turns each row into {fieldId: {value, type}}. A key that is not among the fields gets a null
     * type, and JSONObject.put with null drops it, so that entry holds only its value:
     * {title:{value:Hi,type:text}} versus {extra:{value:1}}.
     */
    private JSONArray selectJsonFromDatasource(Map<String, String> fieldTypes, int datasourceId, String orderBy, List<WhereItem> queryItemsList) throws Exception {
        List<Map> data = selectFromDatasource(datasourceId, queryItemsList, orderBy);
        JSONArray jsonData = new JSONArray();
        for (Map d : data) {
            @SuppressWarnings("unchecked")
            Map<String, String> row = (Map<String, String>) d;
            JSONObject rowData = new JSONObject();
            for (String key : row.keySet()) {
                String val = row.get(key);
                JSONObject v = new JSONObject();
                v.put("value", val);
                v.put("type", fieldTypes.get(key));

                rowData.put(key, v);
            }
            jsonData.put(rowData);
        }
        return jsonData;
    }

    /**
     * Runs a synchronous select with page size Integer.MAX_VALUE so that one page covers the whole
     * result, then keeps only rows not flagged as deleted. orderBy passes through String.valueOf
     * before parsing, so a null sort reaches the parser as the text null.
     */
    private List<Map> selectFromDatasource(int datasourceId, List<WhereItem> queryItemsList, String orderBy) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(datasourceId);
        query.setPageSize(Integer.MAX_VALUE);
        query.setWhereItems(queryItemsList);
        query.setSortOptions(ParsingUtils.parseServerSortConditions(new JsonParser().parse(String.valueOf(orderBy))).serverSortOptions);
        List<Map> rows = new ArrayList<>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems())
            if (!item.isSnappiiIsDeleted())
                rows.add(item.getRawValues());
        return rows;
    }

    @JavascriptInterface
    public void datasourcesSelectData(String successCallback, String failureCallback, String dsName, String where, String sort) {
        logMethodCall("datasourcesSelectData", successCallback, failureCallback, dsName, where, sort);
        try {
            DataSource dataSource = getDataSourceByName(dsName);
            List<WhereItem> whereList = getAdvancedSearchQueryItems(where);
            Map<String, String> fieldTypes = getFieldTypes(dataSource);
            int id = dataSource.getId();

            JSONArray jsonData = selectJsonFromDatasource(fieldTypes, id, sort, whereList);
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("data", jsonData);

            call(successCallback, jsonResult.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    /**
     * Parses {where:[{fieldId, operator, comparator, value}, ...]} into WhereItem objects, each
     * with a DataField that holds only the id. Blank or null input gives an empty list, and any
     * missing key throws JSONException.
     */
    private List<WhereItem> getAdvancedSearchQueryItems(String where) throws JSONException {
        List<WhereItem> whereList = new ArrayList<>();
        if (StringUtils.isNotBlank(where)) {
            JSONArray whereJsonArray = new JSONObject(where).getJSONArray("where");
            for (int i = 0; i < whereJsonArray.length(); i++) {
                JSONObject wi = whereJsonArray.getJSONObject(i);
                DataField field = new DataField();
                field.setId(wi.getString("fieldId"));
                AdvancedSearchCondition operator = AdvancedSearchCondition.getByOperator(wi.getString("operator"));
                String comparator = wi.getString("comparator");
                String value = wi.getString("value");

                WhereItem item = new WhereItem(field, operator, value, comparator);
                whereList.add(item);
            }
        }
        return whereList;
    }

    @JavascriptInterface
    public void datasourcesAddData(String successCallback, String failureCallback, String dsName, String strData) {
        logMethodCall("datasourcesAddData", successCallback, failureCallback, dsName, strData);
        try {
            // errorCode records whether the add reported failure, and from it the success callback
            // gets "true" or "false". A missing data source, unparsable or empty data, or an
            // exception from the manager goes to the failure callback instead.
            int errorCode = 0;
            DataSource dataSourceBean = getDataSourceByName(dsName);
            if (dataSourceBean == null)
                throw new Exception("Can't find datasource: " + dsName);

            Map<String, String> mapData = parseDataString(strData);
            if (mapData.isEmpty())
                throw new Exception("Empty data map!");
            if (!DataSourceManager.getInstance().add(dataSourceBean.getId(), mapData).isSuccess())
                errorCode = 1;

            call(successCallback, Boolean.toString(errorCode == 0));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesUpdateData(String successCallback, String failureCallback, String dsName, String strData, String where) {
        // Updates each non-deleted row that matches where, or every row when where is blank, with
        // one update call per row keyed by its primary-key value. The success callback gets
        // "false" if any row's update reported failure, even when other rows succeeded.
        logMethodCall("datasourcesUpdateData", successCallback, failureCallback, dsName, strData, where);
        try {
            int errorCode = 0;
            DataSource dataSource = getDataSourceByName(dsName);
            if (dataSource == null)
                throw new Exception("Can't find datasource: " + dsName);

            Map<String, String> updatesForRow = parseDataString(strData);
            if (updatesForRow.isEmpty()) {
                throw new Exception("Empty data map!");
            }

            List<WhereItem> whereItems = getAdvancedSearchQueryItems(where);
            int dataSourceId = dataSource.getId();
            List<Map> storedRows = selectFromDatasource(dataSourceId, whereItems, null);
            // The update values are merged into each stored row before the primary key is read
            // from it. If the updates include the primary-key field, the new value is the one used
            // to find the record.
            for (Map<String, String> storedRow : storedRows) {
                try {
                    for (String key : updatesForRow.keySet()) {
                        String updatedValue = updatesForRow.get(key);
                        storedRow.put(key, updatedValue);
                    }
                    if (!DataSourceManager.getInstance().update(dataSourceId, storedRow.get(dataSource.getPrimaryKeyField().getId()), updatesForRow).isSuccess())
                        errorCode = 1;
                } catch (Exception e) {
                    // A row that throws is logged with its contents and skipped without setting
                    // errorCode, and the remaining rows are still processed.
                    Log.e(TAG, "Can't update record in Datasource:" + dataSource.getName() + new JSONObject(storedRow).toString(), e);
                }
            }

            call(successCallback, Boolean.toString(errorCode == 0));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesDeleteData(String successCallback, String failureCallback, String dsName, String where) {
        // Removes each non-deleted row that matches where, with a blank where meaning every row,
        // through one remove call per primary-key value. errorCode and per-row exceptions behave
        // as in datasourcesUpdateData.
        logMethodCall("datasourcesDeleteData", successCallback, failureCallback, dsName, where);
        try {
            int errorCode = 0;
            DataSource dataSource = getDataSourceByName(dsName);
            if (dataSource == null)
                throw new Exception("Can't find datasource: " + dsName);

            List<WhereItem> whereItems = getAdvancedSearchQueryItems(where);
            int dataSourceId = dataSource.getId();
            List<Map> storedRows = selectFromDatasource(dataSourceId, whereItems, null);
            for (Map<String, String> storedRow : storedRows) {
                try {
                    if (!DataSourceManager.getInstance().remove(dataSourceId, storedRow.get(dataSource.getPrimaryKeyField().getId())).isSuccess())
                        errorCode = 1;
                } catch (Exception e) {
                    Log.e(TAG, "Can't delete record in Datasource:" + dataSource.getName() +", "+ new JSONObject(storedRow).toString(), e);
                }
            }

            call(successCallback, Boolean.toString(errorCode == 0));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    /**
     * Flattens a JSON object into string pairs. getString turns numbers and booleans into text, so
     * {name:Ann, age:30} maps name to Ann and age to the string 30. An empty object gives an empty
     * map, which the add and update methods reject.
     */
    private Map<String, String> parseDataString(String strData) throws JSONException {
        Map<String, String> mapData = new HashMap<>();
        JSONObject data = new JSONObject(strData);

        @SuppressWarnings("unchecked")
        Iterator<String> keys = data.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = data.getString(key);
            mapData.put(key, value);
        }
        return mapData;
    }

    // ================= For debug =================
    private void logMethodCall(String methodName, String... arguments) {
        // Logs the call as name(arg1, arg2) at info level, and null arguments print as null.
        // userLogin hands over a masked password before this runs.
        StringBuilder sb = new StringBuilder();
        sb.append(methodName).append('(');
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(arguments[i]);
        }
        sb.append(')');
        Log.i(TAG, sb.toString());
    }

    // ================= Helpers =================

    private JSONObject getDataSourceJson(String dsName) throws Exception {
        // Scans the raw JSON config, not the parsed DataSource objects, and returns the first
        // entry whose name matches, or null. A config without a dataSources array throws.
        JSONObject result = null;
        String jsonConfigString = SnappiiApplication.getConfig().getJsonConfigString();
        JSONArray dataSources = new JSONObject(jsonConfigString).getJSONArray("dataSources");
        for (int i = 0; i < dataSources.length(); i++) {
            JSONObject dataSource = dataSources.getJSONObject(i);
            String name = dataSource.getString("name");
            if (dsName.equals(name)) {
                result = dataSource;
                break;
            }
        }

        return result;
    }

    /**
     * The scan has no break, so when two data sources share a name the last one wins.
     * getDataSourceJson, by contrast, stops at the first match.
     */
    private DataSource getDataSourceByName(String dsName) {
        DataSource result = null;

        DataSource[] dataSources = SnappiiApplication.getConfig().getDataSources();
        for (DataSource dataSource : dataSources) {
            if (dataSource.getName().equals(dsName))
                result = dataSource;
        }
        return result;
    }

    /**
     * Shapes a login record for the page. Latitude goes under the key ltd, and registrationType
     * and expirationDate are always empty strings.
     */
    private JSONObject userLoginInfoToJson(UserLoginInfo loginInfo) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", loginInfo.getId());
        json.put("userName", loginInfo.getName());
        json.put("emailAddress", loginInfo.getEmail());

        JSONObject location = new JSONObject();
        location.put("ltd", loginInfo.getLatitude());
        location.put("lng", loginInfo.getLongitude());

        json.put("location", location);
        json.put("userType", loginInfo.getUserType());
        json.put("memberId", loginInfo.getMemberId());
        json.put("registrationType", "");
        json.put("expirationDate", "");
        return json;
    }

    /**
     * Puts the color's four components under red, green, blue and alpha, each on whatever scale
     * AppColor reports.
     */
    private JSONObject colorToJson(AppColor color) throws JSONException {
        JSONObject jsonColor = new JSONObject();
        jsonColor.put("red", color.getRed());
        jsonColor.put("green", color.getGreen());
        jsonColor.put("blue", color.getBlue());
        jsonColor.put("alpha", color.getAlpha());
        return jsonColor;
    }

    /**
     * Uses Guava's standard Base64 alphabet with = padding.
     */
    private String encodeString(byte[] dataToEncode) throws UnsupportedEncodingException {
        return BaseEncoding.base64().encode(dataToEncode);
    }

    /**
     * Builds the text from the decoded bytes with the platform default charset, UTF-8 on Android,
     * so text encoded by toolsBase64Encode comes back unchanged.
     */
    private String decodeString(String dataToDecode) {
        return new String(BaseEncoding.base64().decode(dataToDecode));
    }

    /**
     * Builds a javascript: URL that calls the named global function, with each argument quoted by
     * JSONObject.quote. call("done", "a\"b", "5") produces javascript:done("a\"b","5"); so every
     * argument arrives as a JavaScript string, and the page must convert numbers, booleans and
     * JSON text itself. Bridge methods run off the UI thread, so the load is posted through
     * runOnUiThread.
     */
    private void call(String function, String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:").append(function).append("(");
        for (int i = 0; i < args.length; i++) {
            sb.append(JSONObject.quote(args[i]));
            if (i < args.length - 1)
                sb.append(',');
        }
        sb.append(");");
        String script = sb.toString();
        Log.d(TAG, "Call: " + script);
        ((Activity) context).runOnUiThread(new JsCall(view, script));
    }

    /**
     * Handles results that the host activity forwards, normally after isJsApiRequest matched the
     * code. Each branch answers through the temp callback names. Result codes other than OK and
     * CANCELED are ignored, and only the photo branch clears the temp state.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1449) {
            String successCallback = tempSuccessMethod;
            String failureCallback = tempFailMethod;

            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The scanner returns its text in the SCAN_RESULT extra, which is passed to
                    // the page unchanged.
                    String contents = data.getStringExtra("SCAN_RESULT");
                    onScanSuccess(successCallback, contents);
                    break;
                case Activity.RESULT_CANCELED:
                    call(failureCallback, CANCEL);
                    break;
            }
        } else if (requestCode == 1450) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    onPhotoSuccess();
                    break;
                case Activity.RESULT_CANCELED:
                    onPhotoCancelled();
                    break;
            }

        } else if (requestCode == 1451) {
            String successCallback = tempSuccessMethod;
            String failureCallback = tempFailMethod;

            switch (resultCode) {
                case Activity.RESULT_OK:
                    String file = data.getStringExtra("file");
                    onDrawSuccess(successCallback, file);
                    break;
                case Activity.RESULT_CANCELED:
                    call(failureCallback, CANCEL);
                    break;
            }

        } else if (requestCode == 1452) {
            String successCallback = tempSuccessMethod;
            String failureCallback = tempFailMethod;

            switch (resultCode) {
                case Activity.RESULT_OK:
                    try {
                        // The picker answers with longitude and latitude extras, which are
                        // different keys from the lng and lat used to seed it.
                        double lng = data.getDoubleExtra("longitude", 0);
                        double lat = data.getDoubleExtra("latitude", 0);
                        onLocationSuccess(successCallback, lng, lat);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        call(failureCallback, e.getMessage());
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    call(failureCallback, CANCEL);
                    break;
            }
        } else if (requestCode == 1453) {
            String successCallback = tempSuccessMethod;
            String failureCallback = tempFailMethod;

            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The settings screen returns no data, so success carries an empty string.
                    call(successCallback, "");
                    break;
                case Activity.RESULT_CANCELED:
                    call(failureCallback, CANCEL);
                    break;
            }

        }
    }

    /**
     * Tells the host whether a request code belongs to this class: 1450 gives true and 1454 gives
     * false.
     */
    public static boolean isJsApiRequest(int requestCode) {
        return ArrayUtils.contains(codes, requestCode);
    }



    /**
     * Resets the pending-request fields without deleting tempFile from disk. onPhotoSuccess and
     * onPhotoCancelled call it, and because it is public, code outside this class can reset the
     * state too.
     */
    public void clearTempData() {
        tempFailMethod = null;
        tempSuccessMethod = null;
        tempFile = null;
        tempBundle = null;
        tempWidth = null;
        tempHeight = null;
    }

    /**
     * Runnable that loads a javascript: URL into the WebView, which runs the script in the page
     * currently shown. It is posted to the UI thread because WebView methods must be called on the
     * thread that created the view.
     */
    private static class JsCall implements Runnable {
        private final WebView view;
        private String javascript;

        public JsCall(WebView view, String javascript) {
            this.view = view;
            this.javascript = javascript;
        }

        @Override
        public void run() {
            view.loadUrl(javascript);
        }
    }
}
