/*
 * Stores user settings for the app in Android SharedPreferences as JSON or plain values, and keeps
 * form submission counters in a JSON file on storage. A lazily created singleton holds one Gson
 * instance, which the inner ListProperty and ObjectProperty helpers use to turn a single
 * preference key into a list or a single object. All user-setting reads and writes go through
 * getUserSettings, which caches one SharedPreferences until resetCache clears it. Every
 * preferences file opened through getSharedPreferences is wiped whenever its stored format version
 * differs from VERSION.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.common.io.Files;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.Codes;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public class PreferencesDelegate {

    // Volatile so the double-checked locking in getInstance never hands out a partly built
    // instance to another thread.
    private static volatile PreferencesDelegate instance;

    private static SharedPreferences userSettings;
    private static SharedPreferences.Editor userSettingsEdit;

    private static final String TAG = PreferencesDelegate.class.getSimpleName();

    // Format version written into every preferences file and given to Gson; raising it clears all
    // existing user settings on the next open.
    public static final int VERSION = 3;
    public static final String PREF_VERSION_KEY = "prefVersion";

    public static final String LAST_OPENED_APP_ID = "lastOpenedAppId";
    public static final String APP_CONFIG_PREFERENCES_KEY = "appconfig";
    public static final String FIRST_APP_RUN = "firstAppRun";
    public static final String FIRST_OPEN_COMMUNITY_TAB = "communityTabOpened";
    public static final String USE_CURRENT_LOCATION = "useCurrentLocation";
    public static final String DISTANCE_UNIT = "distanceUnit";
    public static final String FORM_SUBMISSION_COUNT = "formSubmissionCount";
    public static final String FORM_SUBMISSION_START_DATE = "formSubmissionStartDate";

    private final Gson gson;

    public static PreferencesDelegate getInstance() {
        PreferencesDelegate localInstance = instance;
        // Checks the local copy first so the lock is only taken while no instance exists yet.
        if (localInstance == null) {
            synchronized (PreferencesDelegate.class) {
                if (instance == null) {
                    instance = localInstance = new PreferencesDelegate();
                }
            }
        }
        return instance;
    }

    private PreferencesDelegate() {
        // Bundle-typed fields are skipped only when writing JSON; reading is unaffected.
        ExclusionStrategy exclusionStrategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return false;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return clazz.getName().equals(Bundle.class.getName());
            }
        };
        // setVersion makes Gson ignore fields marked @Since with a version above VERSION.
        gson = new GsonBuilder().addSerializationExclusionStrategy(exclusionStrategy).setVersion(VERSION).create();
    }

    @SuppressWarnings("unchecked")
    private class ListProperty<T> {

        private final String TAG;
        private final String key;
        private final Type type;

        public ListProperty(String key, Class<T> clazz, Type type) {
            this.key = key;
            this.type = type;

            TAG = "ListProperty<" + clazz.getSimpleName() + ">";
        }

        public void delete(T item) {
            List<T> objects = all();
            if (!objects.isEmpty()) {
                for (T saved : objects) {
                    // Items match by toString, not equals, so two objects with the same text count
                    // as the same item.
                    if (saved.toString().equals(item.toString())) {
                        // Removing the first match then breaking out stops the loop before it goes
                        // on over the changed list.
                        objects.remove(saved);
                        save(objects);
                        break;
                    }
                }
            }
        }

        public void add(T item) {
            List<T> objects = all();
            for (T search : objects) {
                // An item whose toString matches one already stored is not added again, so the
                // list holds no text duplicates.
                if (search.toString().equals(item.toString())) {
                    return;
                }
            }
            objects.add(item);
            save(objects);
        }

        public void save(List<T> objects) {
            SharedPreferences settings = getUserSettings();
            SharedPreferences.Editor editor = settings.edit();
            String json = gson.toJson(objects);
            editor.putString(key, json);
            editor.apply();
        }

        /**
         * Returns a new list on each call; a missing or blank value yields an empty list rather
         * than null.
         */
        public List<T> all() {
            SharedPreferences settings = getUserSettings();
            String json = settings.getString(key, null);

            ArrayList<T> objects = new ArrayList<>();
            if (StringUtils.isNotBlank(json)) {
                objects = gson.fromJson(json, type);
            }

            return objects;
        }

    }

    @SuppressWarnings("unchecked")
    private class ObjectProperty<T> {

        private final String TAG;
        private final String key;
        private final Class<T> clazz;

        public ObjectProperty(String key, Class<T> clazz) {
            this.key = key;
            this.clazz = clazz;

            TAG = "ObjectProperty<" + clazz.getSimpleName() + ">";
        }

        public T get() {
            SharedPreferences settings = getUserSettings();
            String json = settings.getString(key, null);

            T object = null;
            // set(null) stores the text "null", which is not blank, and Gson parses it back to
            // null here.
            if (StringUtils.isNotBlank(json)) {
                try {
                    object = gson.fromJson(json, clazz);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            return object;
        }

        public void set(T object) {
            getUserSettings().edit().putString(key, gson.toJson(object)).apply();
        }

    }

    private final ListProperty<Address> addresses = new ListProperty<Address>("addresses", Address.class, new TypeToken<ArrayList<Address>>(){}.getType());
    private final ObjectProperty<Address> currentAddress = new ObjectProperty<Address>("currentAddress", Address.class);
    private final ObjectProperty<Location> currentLocation = new ObjectProperty<Location>("currentLocation", Location.class);


    public List<Address> getAddresses() {
        return addresses.all();
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses.save(addresses);
    }

    public void deleteAddress(Address address) {
        this.addresses.delete(address);
    }

    public void addAddress(Address address) {
        this.addresses.add(address);
    }


    // Falls back to an address looked up from the current location, which itself falls back to a
    // default; the fallback is not saved.
    public Address getCurrentAddress() {
        Address address = currentAddress.get();
        if (address == null) {
            address = LocationUtils.getAddressByLocation(getCurrentLocation());
        }
        return address;
    }

    public void setCurrentAddress(Address currentAddress) {
        this.currentAddress.set(currentAddress);
    }


    public Location getCurrentLocation() {
        Location location = currentLocation.get();
        if (location == null) {
            location = LocationUtils.getDefaultLocation();
        }
        return location;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation.set(currentLocation);
    }


    public boolean getUseCurrentLocation() {
        // Defaults to true while the key was never set.
        return getUserSettings().getBoolean(USE_CURRENT_LOCATION, true);
    }

    public void setUseCurrentLocation(boolean value) {
        getUserSettings().edit().putBoolean(USE_CURRENT_LOCATION, value).apply();
    }


    public String getDistanceUnit() {
        // Defaults to "Kilometers" while no unit has been stored.
        return getUserSettings().getString(DISTANCE_UNIT, "Kilometers");
    }

    public void setDistanceUnit(String value) {
        getUserSettings().edit().putString(DISTANCE_UNIT, value).apply();
    }


    public static SharedPreferences getUserSettings() {
        // The lock makes only one thread load the cached preferences; resetCache takes the same
        // lock to drop it.
        synchronized (PreferencesDelegate.class) {
            if (userSettings == null) {
                String setName = Codes.getUserInfoSettingsName();
                Log.d(TAG, setName);
                // Goes through getSharedPreferences so the version check clears stale data before
                // first use.
                userSettings = getSharedPreferences(setName);
            }
        }

        return userSettings;
    }

    public int getLastOpenedAppId() {
        return getUserSettings().getInt(LAST_OPENED_APP_ID, 0);
    }

    public void setLastOpenedAppId(int id) {
        getUserSettings().edit().putInt(LAST_OPENED_APP_ID, id).apply();
    }

    // Reads and clears the flag in one call, so it returns true only the first time for a given
    // key.
    public boolean isFirstAppRun() {

        SharedPreferences settings = getSharedPreferences("appinfo");
        String key = FIRST_APP_RUN;
        if (SnappiiApplication.getInstance().isPreview()) {
            // Preview runs add the app id to the key, e.g. id 42 gives "firstAppRun-42", so each
            // previewed app gets its own first run.
            key += "-" + SnappiiApplication.getConfig().getAppId();
        }
        boolean result = settings.getBoolean(key, true);
        settings.edit().putBoolean(key, false).apply();
        return result;
    }

    // Same read-once pattern as isFirstAppRun, without a per-app key.
    public boolean isCommunityTabFirstOpened() {
        SharedPreferences settings = getSharedPreferences("appinfo");
        boolean result = settings.getBoolean(FIRST_OPEN_COMMUNITY_TAB, true);
        settings.edit().putBoolean(FIRST_OPEN_COMMUNITY_TAB, false).apply();
        return result;
    }


    public List<String> getHistoryForControl(String key) {
        // Each control gets its own key with "_history" added, e.g. "city" is stored under
        // "city_history".
        ListProperty<String> list = new ListProperty<String>(key + "_history", String.class, new TypeToken<ArrayList<String>>(){}.getType());
        return list.all();
    }

    public void setHistoryForControl(String key, List<String> items) {
        ListProperty<String> list = new ListProperty<String>(key + "_history", String.class, new TypeToken<ArrayList<String>>(){}.getType());
        list.save(items);
    }

    public static SharedPreferences getSharedPreferences(String name) {
        SharedPreferences preferences;
        preferences = SnappiiApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        // A stored version of 2, or none at all, differs from VERSION 3, so every key is cleared
        // and prefVersion is set to 3.
        if (!preferences.contains(PREF_VERSION_KEY) || preferences.getInt(PREF_VERSION_KEY, -1) != VERSION) {
            preferences.edit().clear().putInt(PREF_VERSION_KEY, VERSION).apply();
        }
        return preferences;
    }

    // When the file does not exist, returns a default object with count 0 and start date 0 without
    // writing it.
    public JsonElement readPersistentSettings() throws Exception {
        String filename = Codes.getUserInfoSettingsName();
        File file = SnappiiApplication.getInstance().getFileManager().fileToStorage("settings", filename, "json");
        JsonElement jsonElement;
        if (file.exists()) {
            FileReader reader = new FileReader(file);
            try {
                jsonElement = new JsonParser().parse(reader);
            } finally {
                reader.close();
            }
        } else {
            jsonElement = new JsonObject();
            jsonElement.getAsJsonObject().addProperty(FORM_SUBMISSION_COUNT, 0);
            jsonElement.getAsJsonObject().addProperty(FORM_SUBMISSION_START_DATE, 0L);
        }
        return jsonElement;
    }

    public void writePersistentSettings(JsonElement jsonElement) throws Exception {
        String filename = Codes.getUserInfoSettingsName();
        File file = SnappiiApplication.getInstance().getFileManager().fileToStorage("settings", filename, "json");
        // Replaces the whole file with the element's JSON text in UTF-8.
        Files.write(jsonElement.toString(), file, Charset.forName("UTF-8"));
    }

    public int getFormSubmissionCount() {
        int result = 0;
        try {
            JsonElement jsonElement = readPersistentSettings();
            // Any failure, such as an unreadable file or a missing field, leads to 0.
            result = jsonElement.getAsJsonObject().get(FORM_SUBMISSION_COUNT).getAsInt();
        } catch (Exception e) {
            //ignore
        }
        return result;
    }

    public void setFormSubmissionCount(int count) {
        // The count goes into both the user settings and the file, but getFormSubmissionCount
        // reads only the file.
        getUserSettings().edit().putInt(FORM_SUBMISSION_COUNT, count).apply();
        try {
            // Reads the file, changes one field and writes it all back, so other fields in the
            // file are kept.
            JsonElement jsonElement = readPersistentSettings();
            jsonElement.getAsJsonObject().addProperty(FORM_SUBMISSION_COUNT, count);
            writePersistentSettings(jsonElement);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName() + " while saving form submission count");
        }
    }

    public Date getFormSubmissionStartPeriod() {
        Date result = null;
        try {
            JsonElement jsonElement = readPersistentSettings();
            long timestamp = jsonElement.getAsJsonObject().get(FORM_SUBMISSION_START_DATE).getAsLong();
            // A stored 0 means no start date, so null is returned.
            if (timestamp != 0) {
                result = new Date(timestamp);
            }
        } catch (Exception e) {
            //ignore
        }
        return result;
    }

    public void setFormSubmissionStartPeriod(Date date) {
        try {
            JsonElement jsonElement = readPersistentSettings();
            // Stores the date as milliseconds since the epoch, the form
            // getFormSubmissionStartPeriod reads back.
            jsonElement.getAsJsonObject().addProperty(FORM_SUBMISSION_START_DATE, date.getTime());
            writePersistentSettings(jsonElement);
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName() + " while saving form submission start period");
        }
    }

    // Only drops the cached reference; the next getUserSettings call loads preferences again,
    // using whatever name Codes gives then.
    public static void resetCache() {
        synchronized (PreferencesDelegate.class) {
            userSettings = null;
        }
    }
}
