/*
 * Lists the signed-in user's applications in a paged, pull-to-refresh list, using the user id
 * stored in preferences. Picking an app launches the tabbed app activity with the app's details
 * and any fragment arguments, then finishes the host activity. When the isSuperUser resource is
 * true, a menu action view accepts a typed app ID. It suggests recently used IDs from a static set
 * shared by every instance, and it opens that ID through a placeholder Application.
 */
package com.solrafen.snappii.preview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class MyAppsFragment extends SwipeRefreshRecyclerFragment {
    private static final String TAG = MyAppsFragment.class.getName();
    /**
     * Recently opened app IDs in insertion order. Being static, the set outlives any one fragment
     * and is shared by all of them.
     */
    private static LinkedHashSet<Integer> lastApps = new LinkedHashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setEmptyMessage(getResources().getString(R.string.preview_my_apps_empty_message));
    }

    @Override
    protected void refresh(int page, boolean showProgress) {
        // A stored id of -1 means no user is set, and then nothing is requested.
        Integer userId = PreferencesDelegate.getUserSettings().getInt("userid", -1);
        if (userId != -1)
            downloadApplications(page, userId, showProgress);
    }

    private void downloadApplications(int page, Integer userId, boolean showProgress) {
        // Page 0 reloads the list and later pages append. A request that throws at once is handed
        // to the handler's onError.
        boolean isReloadContent = page == 0;
        onDownloadPrepare(isReloadContent, showProgress);

        ApplicationHandler applicationHandler = new ApplicationHandler(this, isReloadContent);
        try {
            SnappiiApplication.getRequestor().
                getUserApps(page, userId, applicationHandler);
        } catch (Exception e) {
            applicationHandler.onError(e);
        }
    }

    @Override
    protected void startApp(Application app) {
        Intent appIntent = new Intent(getActivity(), TabBottomAppActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("appid", app.getId());
        bundle.putString("appname", app.getName());
        bundle.putString("isFinished", "false");
        bundle.putString("appversion", app.getVersion());
        bundle.putString("itunesversion", "1.0.0");
        appIntent.putExtras(bundle);

        // Add runData if any
        if (getArguments() != null) {
            // Fragment arguments are merged after the bundle, so any argument with a key used
            // above replaces that value.
            appIntent.putExtras(getArguments());
            String runDataKey = getResources().getString(R.string.runData);
            if (getArguments().containsKey(runDataKey)) {
                // When a run-data entry is present, its Uri becomes the intent's data, in addition
                // to the extras.
                appIntent.setData((Uri) getArguments().getParcelable(runDataKey));
            }
        }

        startActivity(appIntent);
        // Close current activity
        getActivity().finish();
    }

    /* Menu specific */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_apps_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item is hidden unless the isSuperUser resource is true, and its action view is wired
        // only in that case.
        boolean isSuperUser = getResources().getBoolean(R.bool.isSuperUser);
        final MenuItem superUserItem = menu.findItem(R.id.menu_superuser);
        superUserItem.setVisible(isSuperUser);
        if (isSuperUser) {
            ViewGroup actionView = (ViewGroup) superUserItem.getActionView();
            final View showAppButton = actionView.findViewById(R.id.showAppByIdButton);
            final AutoCompleteTextView appIdView = (AutoCompleteTextView)actionView.findViewById(R.id.applicationId);

            PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();
            // A zero value is treated as no saved ID. Otherwise the ID pre-fills the field and is
            // recorded among the recent IDs.
            int lastOpenedAppId = preferencesDelegate.getLastOpenedAppId();

            if(lastOpenedAppId != 0) {
                appIdView.setText(String.valueOf(lastOpenedAppId));
            }
            if (lastOpenedAppId != 0) {
                loadLastApps(lastOpenedAppId);
            }

            // The adapter is built from a copy of the set's current contents, so IDs added later
            // appear only after the menu is prepared again.
            ArrayAdapter arrayAdapter = new ArrayAdapter<> (getActivity().getApplicationContext(),
                R.layout.dropdown_item_1line, lastApps.toArray());
            appIdView.setAdapter(arrayAdapter);
            //Start suggesting from the first character typed
            appIdView.setThreshold(1);
            TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Only the Done action opens the typed ID. Returning false lets the default
                    // editor handling continue.
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        Utils.hideKeyboard(getActivity(), appIdView);
                        loadAppById(appIdView.getText().toString());
                    }
                    return false;
                }
            };

            appIdView.setOnEditorActionListener(onEditorActionListener);
            MenuItemCompat.setOnActionExpandListener(superUserItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // The keyboard does not show up by itself when the action view
                        // expands, so show it programmatically and select the current text.
                        appIdView.post(new Runnable() {
                            @Override
                            public void run() {
                                Utils.showKeyboard(appIdView);
                                // The whole current text is selected, so typing replaces the
                                // previous ID.
                                int len = appIdView.getText().length();
                                appIdView.setSelection(0, len);
                            }
                        });

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        Utils.hideKeyboard(getActivity(), appIdView);
                        // Returning true lets the action view collapse.
                        return true;
                    }
                });

            showAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideKeyboard(getActivity(), appIdView);
                    loadAppById(appIdView.getText().toString());
                }
            });
        }
    }

    private void loadLastApps(int appId) {
        // Below five entries the ID is simply added. Otherwise the oldest entry is dropped first.
        // Adding an ID that is already present does not move it to the end.
        if (lastApps.size() < 5) {
            lastApps.add(appId);
        } else {
            Iterator<Integer> iter = lastApps.iterator();
            iter.next();
            iter.remove();
            lastApps.add(appId);
        }
    }

    private void loadAppById(String idStr) {
        Utils.hideKeyboard(getActivity(), getView());
        try {
            // Text that is not a number, including empty text, throws here. The error is logged
            // and no app is opened.
            Integer id = Integer.valueOf(idStr);
            // The ID is saved before launching, so the next menu preparation pre-fills it. For
            // example, "42" yields an Application with id 42, an empty name and version "0".
            PreferencesDelegate.getInstance().setLastOpenedAppId(id);
            Application app = new Application();
            app.setId(id);
            app.setName("");
            app.setVersion("0");
            loadLastApps(id);
            SnappiiApplication.getInstance().setCurrentApp(app);
            startApp(app);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
