/*
 * A single instance is created lazily from the application context. The id is fixed at creation:
 * ANDROID_ID when it is not blank, or else a UUID stored in private preferences. The other getters
 * read Build and Locale on every call.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * What the app tells the server and the <device.*> tags about this device. The id is the
 * system's ANDROID_ID, or else a random one kept in the app's preferences.
 */
public class DeviceInfo {
	private static final String PREFERENCES = "deviceInfo";
	private static final String DEVICE_ID_KEY = "deviceId";

	/**
	 * One per process, created on first use.
	 */
	private static DeviceInfo instance;

	private final String deviceId;

	private DeviceInfo(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// When ANDROID_ID is blank, the id falls back to the stored value.
		if (StringUtils.isBlank(id)) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			id = preferences.getString(DEVICE_ID_KEY, null);
			// A UUID is generated only when none is stored yet, then saved so later launches reuse
			// it. apply() writes it asynchronously.
			if (id == null) {
				id = UUID.randomUUID().toString();
				preferences.edit().putString(DEVICE_ID_KEY, id).apply();
			}
		}
		deviceId = id;
	}

	/**
	 * The method is synchronized so that concurrent first calls create only one instance. The
	 * application context is used so that no activity is kept alive by the singleton.
	 */
	public static synchronized DeviceInfo getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceInfo(context.getApplicationContext());
		}
		return instance;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceModel() {
		// The manufacturer and model joined by one space.
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getDeviceLanguage() {
		// The default locale's language code, such as "en".
		return Locale.getDefault().getLanguage();
	}
}
