/*
 * Loads a map of localization strings off the main thread and hands it to the Callback.
 * doInBackground takes the application's cached map when useCache is set. If there is none, it
 * either asks the requestor for the current app's strings, in preview mode, or loads them with
 * Utils.getLocalizationMap. A map found directly arrives through onPostExecute, while the preview
 * request reports through its own handler.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.Map;

public class GetLocalizationTask extends AsyncTask<Void, Map, Map> {
    public static final String TAG = GetLocalizationTask.class.getSimpleName();
    private Context context;
    private final boolean isPreview;
    private final boolean useCache;
    private final Callback callback;
    private NewSnappiiRequestor requestor;


    public GetLocalizationTask(Context context, boolean isPreview, boolean useCache, Callback callback, NewSnappiiRequestor requestor) {
        this.callback = callback;
        this.context = context;
        this.isPreview = isPreview;
        this.useCache = useCache;
        this.requestor = requestor;
    }

    public interface Callback {
        void localizationLoaded(Map map);
    }

    @Override
    protected Map doInBackground(Void... params) {
        Map localizationMap = null;
        if (useCache) {
           localizationMap = SnappiiApplication.getInstance().getLocalizationStrings();
        }
        if (localizationMap == null) {
            // In preview mode localizationMap stays null, so onPostExecute does nothing and the
            // callback is reached only from the request handler or from the catch block below.
            if (isPreview) {
                try {
                    requestor.getLocalizableStrings(SnappiiApplication.getInstance().getCurrentApp().getId(), new BaseAsyncHandler<Map<String, String>>() {
                        @Override
                        public void onSuccess(Map<String, String> result) {
                            callback.localizationLoaded(result);
                        }

                        @Override
                        public void onError(Exception exception) {
                            // A failed request still reaches the callback, with a null map.
                            callback.localizationLoaded(null);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    if (callback != null) {
                        // Posts to the main looper so that the null result arrives on the UI
                        // thread, as onPostExecute results do.
                        Handler threadHandler = new Handler(Looper.getMainLooper());
                        threadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.localizationLoaded(null);
                            }
                        });
                    }
                }
            } else {
                localizationMap = Utils.getLocalizationMap(context);
            }
        }
        return localizationMap;
    }

    @Override
    protected void onPostExecute(Map map) {
        // A null map means either preview mode, which the request handler covers, or a local load
        // that returned nothing. In the second case the callback is not called at all.
        if (map != null) {
            callback.localizationLoaded(map);
        }
    }


}
