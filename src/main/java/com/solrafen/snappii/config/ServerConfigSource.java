/*
 * Loads the app config from the server through the requestor, using the app id, versions and
 * preview and finished flags given at construction. getConfig calls getConfigString, which fetches
 * the response, converts it with Config.getConfigString and caches the result. getConfig then
 * parses that string once and caches the Config. Network and conversion errors are logged and
 * turned into null rather than thrown.
 */
package com.solrafen.snappii.config;

import android.app.Activity;
import android.util.Log;

import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

 public class ServerConfigSource extends ConfigSource {

    private static final String TAG = ServerConfigSource.class.getSimpleName();

    private final NewSnappiiRequestor requestor;
    private final int appDbId;
    private final String appVersion;
    private final String iTunesVersion;
    private final boolean isPreview;
    private final boolean isFinished;
    
    /**
     * Lazy caches; null means not yet loaded or a failed load, so a failure is retried on the next
     * call.
     */
    private Config config;
    private String configString;

    public ServerConfigSource(NewSnappiiRequestor requestor,
                              int appDbId, String appVersion, String iTunesVersion,
                              boolean isPreview, boolean isFinished) {
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.appVersion = appVersion;
        this.iTunesVersion = iTunesVersion;
        this.isPreview = isPreview;
        this.isFinished = isFinished;
    }

    @Override
    public AppVersionResult getConfigVersion() {
        // Stays null when the request throws IOException, so callers must handle a null result.
        AppVersionResult result = null;
        try {
            result = requestor.getAppVersion(appDbId, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getConfigString() {
        if (this.configString == null) {
            String response = loadConfigFromServer();
            try {
                // Any exception during conversion is logged and leaves the cache null, so the next
                // call fetches again.
                configString = response == null ? null : Config.getConfigString(response, 0);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                configString = null;
            }
        }

        return configString;
    }
    
    private String loadConfigFromServer() {

        String validResponse;
        try {
            // Only validResponse of the requestor's result is kept; an IOException yields null.
            validResponse = requestor.getAppConfigExt(appDbId, appVersion, iTunesVersion, isPreview, isFinished, null).validResponse;
        } catch (IOException e) {
            Log.e(TAG, "Failed to load app config from server", e);
            validResponse = null;
        }
        return validResponse;
    }

    @Override
    public Config getConfig(Activity activity) throws Exception {
        
        if (this.config == null) {
            String configString = getConfigString();
            // A null or empty string leaves config null and returns null, while exceptions from
            // Config.parse propagate to the caller.
            if (StringUtils.isNotEmpty(configString)) {
                this.config = Config.parse(activity, configString, 1);
            }
        }

        return this.config;
    }


    /**
     * Reads the integer "appVersion" key from the raw JSON and returns -1 when parsing fails or
     * the key is absent.
     */
    private int getConfigVersionFromString(String rawConfigString) {
        int version;
        try {
            JSONObject configObject = new JSONObject(rawConfigString);
            version = configObject.getInt("appVersion");
        } catch (JSONException e) {
            e.printStackTrace();
            version = -1;
        }

        return version;
    }
}
