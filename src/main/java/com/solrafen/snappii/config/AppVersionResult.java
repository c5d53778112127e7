/*
 * Holds a config's numeric app version and version timestamp, either of which may be null to mean
 * absent; ConfigSource compares sources through these two values.
 */
package com.solrafen.snappii.config;

public class AppVersionResult {

    public Integer appVersion = null;
    public Long versionTimeStamp = null;

    public AppVersionResult(Integer appVersion, Long versionTimeStamp) {
        this.appVersion = appVersion;
        this.versionTimeStamp = versionTimeStamp;
    }

    public AppVersionResult() {
        this(null, null);
    }

    public AppVersionResult(Integer appVersion) {
        this(appVersion, null);
    }

    public AppVersionResult(Long versionTimeStamp) {
        this(null, versionTimeStamp);
    }

    /**
     * True whenever a version was supplied, so -1 counts as present.
     */
    public boolean hasAppVersion() {
        return appVersion != null;
    }

    public boolean hasVersionTimeStamp() {
        return versionTimeStamp != null;
    }


}
