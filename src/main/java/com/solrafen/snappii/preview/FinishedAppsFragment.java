/*
 * Lists finished applications in a paged, pull-to-refresh list, fetched through the shared
 * requestor into an ApplicationHandler. Picking an app opens its download link with a view intent.
 */
package com.solrafen.snappii.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Application;

public class FinishedAppsFragment extends SwipeRefreshRecyclerFragment {
    private static final String TAG = FinishedAppsFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEmptyMessage(getResources().getString(R.string.preview_apps_empty_message));
    }

    @Override
    protected void refresh(int page, boolean showProgress) {
        // Page 0 reloads the list, and later pages append. A synchronous exception is handed to
        // the handler's onError.
        boolean isReloadContent = page == 0;
        onDownloadPrepare(isReloadContent, showProgress);

        ApplicationHandler applicationHandler = new ApplicationHandler(this, isReloadContent);
        try {
            SnappiiApplication.getRequestor().getFinishedApps(page, applicationHandler);
        } catch (Exception e) {
            applicationHandler.onError(e);
        }
    }

    @Override
    protected void startApp(Application item) {
        String url = item.getDownloadLink();
        // The download link is parsed as a URI and given to whichever app handles ACTION_VIEW for
        // it. The host activity stays open.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(myIntent);
    }
}
