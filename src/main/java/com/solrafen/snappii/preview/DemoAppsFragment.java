/*
 * Lists demo applications in a paged, pull-to-refresh list. Pages are requested from the shared
 * requestor and results arrive through an ApplicationHandler. Picking an app makes it the current
 * app, opens it in the tabbed app activity and closes the host activity.
 */
package com.solrafen.snappii.preview;

import android.content.Intent;
import android.os.Bundle;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

public class DemoAppsFragment extends SwipeRefreshRecyclerFragment {
    private static final String TAG = DemoAppsFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEmptyMessage(getResources().getString(R.string.preview_apps_empty_message));
    }

    @Override
    protected void refresh(int page, boolean showProgress) {
        // Page 0 means the list is being reloaded from the start. Any later page appends to what
        // is already shown.
        boolean isReloadContent = page == 0;
        onDownloadPrepare(isReloadContent, showProgress);

        ApplicationHandler applicationHandler = new ApplicationHandler(this, isReloadContent);
        try {
            SnappiiApplication.getRequestor().getDemoApps(page, applicationHandler);
        } catch (Exception e) {
            applicationHandler.onError(e);
        }
    }

    @Override
    protected void startApp(Application app) {
        Intent appIntent = new Intent(getActivity(), TabBottomAppActivity.class);

        // The extras carry the app's id, name and version, plus fixed string values for the
        // finished flag and the store version.
        Bundle bundle = new Bundle();
        bundle.putInt("appid", app.getId());
        bundle.putString("appname", app.getName());
        bundle.putString("appversion", app.getVersion());
        bundle.putString("isFinished", "false");
        bundle.putString("itunesversion", "1.0.0");

        // The app is stored as the current one before the activity starts, and the host activity
        // is finished so Back does not return to this list.
        SnappiiApplication.getInstance().setCurrentApp(app);
        appIntent.putExtras(bundle);
        startActivity(appIntent);
        getActivity().finish();
    }

}
