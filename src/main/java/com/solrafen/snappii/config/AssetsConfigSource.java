/*
 * Supplies the configuration bundled with the app. The version numbers come from integer and
 * string resources, and the config text is decrypted from the assets once, cached, then parsed
 * into a Config on first request. The context is held weakly, so it must still be alive whenever
 * these methods run.
 */
package com.solrafen.snappii.config;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.R;
import com.solrafen.snappii.utils.Encryptor;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsConfigSource extends ConfigSource {

    private static final String TAG = AssetsConfigSource.class.getSimpleName();

    private WeakReference<Context> contextWeakReference = null;

    private Config config = null;
    private String configString = null;

    public AssetsConfigSource(Context context) {
        contextWeakReference = new WeakReference<Context>(context);
    }

    @Override
    public AppVersionResult getConfigVersion() {
        // A resource value of -1 becomes null, so -1 marks an unset version; the timestamp string
        // must parse as a long or this throws.
        int appVersionIntRes = contextWeakReference.get().getResources().getInteger(R.integer.appVersion);
        long appVersionTimestampRes = Long.parseLong(contextWeakReference.get().getResources().getString(R.string.versionTimestamp));
        return new AppVersionResult(appVersionIntRes == -1 ? null : appVersionIntRes, appVersionTimestampRes == -1 ? null : appVersionTimestampRes);
    }

    @Override
    public String getConfigString() {
        // Cached after the first non-null result; a null result is retried on the next call.
        if (configString == null) {
            configString = Encryptor.DecryptConfig(contextWeakReference.get().getAssets());
        }
        return configString;
    }

    @Override
    public Config getConfig(Activity activity) throws Exception {
        if (config == null) {
            String configString = getConfigString();
            // An empty config leaves config null and returns null, and the next call tries again.
            if (StringUtils.isNotEmpty(configString)) {
                config = Config.parse(activity, getConfigString(), 1);
            }
        }
        return config;
    }

    @SuppressWarnings("unused")
    private int getConfigVersionFromString(String configString) {
        // Returns -1 for empty input or for JSON that has no integer appVersion.
        int version = -1;
        if (!StringUtils.isEmpty(configString)) {
            try {
                JSONObject root = new JSONObject(configString);
                version = root.getInt("appVersion");
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return version;
    }
}
