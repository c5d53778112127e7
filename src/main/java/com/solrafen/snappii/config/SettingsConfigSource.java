/*
 * Reads a stored app config and its version from SharedPreferences under three fixed keys. Missing
 * version values are reported as null, and the stored config string is parsed again by
 * Config.parse on every getConfig call.
 */
package com.solrafen.snappii.config;

import android.app.Activity;
import android.content.SharedPreferences;

 public class SettingsConfigSource extends ConfigSource {

    public static final String CONFIG_VERSION_SETTINGS_KEY = "configVersion";
    public static final String CONFIG_VERSION_TIME_STAMP_SETTINGS_KEY = "configVersionTimeStamp";
    public static final String CONFIG_SETTINGS_KEY = "config";

    private SharedPreferences preferences;

    public SettingsConfigSource(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public AppVersionResult getConfigVersion() {
        int appVersion = preferences.getInt(CONFIG_VERSION_SETTINGS_KEY, -1);
        long versionTimeStamp  = preferences.getLong(CONFIG_VERSION_TIME_STAMP_SETTINGS_KEY, -1);

        // -1 is the read default and serves as "not stored": a missing configVersion key yields a
        // null version, while a stored 12 yields 12.
        return new AppVersionResult(appVersion == -1 ? null : Integer.valueOf(appVersion),
                versionTimeStamp == -1 ? null : Long.valueOf(versionTimeStamp));
    }

    @Override
    public String getConfigString() {
        return preferences.getString(CONFIG_SETTINGS_KEY, null);
    }

    @Override
    public Config getConfig(Activity activity) throws Exception {
        // Unlike ServerConfigSource, nothing is cached, and a missing config key passes null to
        // Config.parse.
        return Config.parse(activity, getConfigString(), 1);
    }
}
