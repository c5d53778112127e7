/*
 * Base for sources of app configuration, each reporting a version, raw config text and a parsed
 * Config. Sources are ordered by version so that the newer of two can be picked.
 */
package com.solrafen.snappii.config;

import android.app.Activity;

public abstract class ConfigSource implements Comparable<ConfigSource> {

    /**
     * Used in place of a null version result. Here -1 counts as present, so such a source compares
     * as version -1.
     */
    private static final AppVersionResult CONFIG_VERSION_EMPTY = new AppVersionResult(-1, -1L);

    public abstract AppVersionResult getConfigVersion();

    public abstract String getConfigString();

    public abstract Config getConfig(Activity activity) throws Exception;

    @Override
    public int compareTo(ConfigSource another) {
        if (another == null) {
            return 1;
        }

        AppVersionResult thisConfigVersionResult = getConfigVersion();
        if (thisConfigVersionResult == null) {
            thisConfigVersionResult = CONFIG_VERSION_EMPTY;
        }
        AppVersionResult anotherVersionResult = another.getConfigVersion();
        if (anotherVersionResult == null) {
            anotherVersionResult = CONFIG_VERSION_EMPTY;
        }

        // Timestamps decide only when at least one side lacks an app version and both have
        // timestamps; otherwise such pairs compare equal.
        if (!thisConfigVersionResult.hasAppVersion() || !anotherVersionResult.hasAppVersion()) {
            if (thisConfigVersionResult.hasVersionTimeStamp() && anotherVersionResult.hasVersionTimeStamp()) {
                // For example, timestamps 1200 and 1000 give a positive result, so this source sorts
                // after the other.
                return thisConfigVersionResult.versionTimeStamp < anotherVersionResult.versionTimeStamp ? -1
                        : (thisConfigVersionResult.versionTimeStamp == anotherVersionResult.versionTimeStamp ? 0 : 1);
            }
            else {
                return 0;
            }
        }

        // When both app versions are present, 5 against 3 returns 2, so this source sorts after
        // the other.
        return thisConfigVersionResult.appVersion - anotherVersionResult.appVersion;
    }

    public String toString() {
        return this.getClass().getSimpleName() + " - " + getConfigVersion();
    }

}
