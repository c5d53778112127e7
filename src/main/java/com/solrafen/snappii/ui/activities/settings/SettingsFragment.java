/*
 * Builds the settings screen from R.xml.settings and wires each entry: location, distance unit,
 * log in or out, profile update, OAuth logout, cookie clearing and removal of unfinished queued
 * work. The OAuth and cookie entries are removed from the user info category when the app has no
 * OAuth data source or no web view. While resumed, the fragment listens to the user settings
 * preferences and refreshes the user entries when "username" changes; onResume also refreshes
 * summaries after returning from other screens. The action bar is styled from the app config, with
 * an icon loaded asynchronously in preview mode.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.PendingQueryHelper;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.fragments.UpdateUserFragment;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.PreferencesListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

import java.sql.SQLException;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    private Preference clearUnfinishedPreference;

    private PreferencesDelegate preferencesDelegate;

    private PreferenceCategory userInfoCategory;
    private PreferenceCategory appSettingsCategory;

    private LocationPreference locationPreference;
    private DistanceUnitPreference distanceUnitPreference;
    private UserInfoPreference userInfoPreference;
    private UpdateProfilePreference updateProfilePreference;

    private Preference oAuthLogoutPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the action bar is read below, so the title and color are set first.
        applyActionBarStyle();

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
        }

        preferencesDelegate = PreferencesDelegate.getInstance();

        // Must come before any findPreference call. The casts below expect the XML to declare
        // these keys with the matching preference classes.
        addPreferencesFromResource(R.xml.settings);

        userInfoCategory = (PreferenceCategory) findPreference("user_info_cat");
        userInfoCategory.setTitle(Utils.getLocalString("userInfoButton", "User Info"));
        appSettingsCategory = (PreferenceCategory) findPreference("app_settings_cat");
        appSettingsCategory.setTitle(Utils.getLocalString("settingsTitle"));

        locationPreference = (LocationPreference) findPreference("pref_location");
        locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), LocationSettingsActivity.class);
                // Opens the location screen in change mode, so choices are saved there directly;
                // the summary is refreshed in onResume on return.
                intent.putExtra(LocationSettingsActivity.GOAL_KEY, LocationSettingsActivity.GOAL_CHANGE_USER_LOCATION);
                startActivity(intent);
                return false;
            }
        });

        distanceUnitPreference = (DistanceUnitPreference) findPreference("pref_distance_unit");
        userInfoPreference = (UserInfoPreference) findPreference("pref_user_info");
        userInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                // Checks identity against the EMPTY_USER sentinel to tell whether no one is logged
                // in. A configured default login form is pushed through the form manager;
                // otherwise the login dialog is shown. A logged-in user is logged out instead.
                if (userInfo == UserLoginInfo.EMPTY_USER) {
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

                    Config config = SnappiiApplication.getConfig();
                    if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                        SFormValue sFormValue = new SFormValue(config.getDefaultLoginFormId());
                        SnappiiApplication.getFormManager().pushForm(sFormValue);
                    } else {
                        LoginFragment newFragment = new LoginFragment();
                        newFragment.show(ft, "user_info_fragment");
                    }
                } else {
                    LoginUtils.logout(false, getActivity());
                }
                return false;
            }
        });

        updateProfilePreference = (UpdateProfilePreference) findPreference("pref_update_profile");
        updateProfilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                UpdateUserFragment newFragment = new UpdateUserFragment();
                // After a profile update, marks the user as changed for other screens.
                newFragment.setLoginListener(new LoginListener() {
                    @Override
                    public void onLogin(UserLoginInfo userLoginInfo) {
                        PreferencesListener.getInstance().setUserChanged(true);
                    }
                });
                newFragment.show(ft, "dialog");
                return false;
            }
        });

        updateUserInfoCategory();

        oAuthLogoutPreference = findPreference("pref_oauth_logout");
        // The entry is kept only when a data source uses OAuth. Logging out runs on a background
        // thread and then closes the settings activity. The fragment may have been detached by
        // then, so getActivity() can be null.
        if(DataSourceUtils.hasDataSourceWithOAuth()) {
            oAuthLogoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... arguments) {
                            DataSourceUtils.logoutFromOAuthDataSources();
                            PreferencesListener.getInstance().setUserChanged(true);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            if(getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }.execute();

                    return true;
                }
            });
        } else {
            userInfoCategory.removePreference(oAuthLogoutPreference);
        }

        final Preference clearCookiesPreference = findPreference("pref_clear_cookies");
        if(SnappiiApplication.getConfig().isWebViewExist()) {
            // Enabled only while cookies exist; the clear callback checks again, so the entry
            // turns grey once everything is gone.
            clearCookiesPreference.setEnabled(CookieManager.getInstance().hasCookies());

            clearCookiesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    clearCookies(getActivity(), new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean removed) {
                            clearCookiesPreference.setEnabled(CookieManager.getInstance().hasCookies());
                        }
                    });
                    return true;
                }
            });
        } else {
            userInfoCategory.removePreference(clearCookiesPreference);
        }

        
        clearUnfinishedPreference = (Preference) findPreference("clearUnfinishedPreference");
        // Deletes unfinished form submissions and pending queries. If the first delete throws, the
        // second is skipped and the error is logged, but both helpers are closed in finally in
        // every case.
        clearUnfinishedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FormSubmitTaskHelper formHelper = FormSubmitTaskHelper.getHelper(getActivity());
                PendingQueryHelper queryHelper = PendingQueryHelper.getHelper(getActivity());
                try {
                    formHelper.deleteUnfinished();
                    queryHelper.deleteUnfinished();
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    formHelper.close();
                    queryHelper.close();
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /**
     * Styles the bar only when both the action bar and the config exist: title, nav bar color
     * background, and in preview mode the app icon loaded asynchronously. The icon is set only on
     * success and on ICS or later; the exception guard covers getResources() on a fragment
     * detached before the load finished.
     */
    private void applyActionBarStyle() {
        Config config = SnappiiApplication.getConfig();
        final SnappiiApplication application = SnappiiApplication.getInstance();

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null && config != null) {
            actionBar.show();
            actionBar.setTitle(Utils.getLocalString("settingsButton", "Settings"));
            actionBar.setBackgroundDrawable(new ColorDrawable(SnappiiApplication.getConfig().getNavBarColor().toColor()));
            if (application.isPreview()) {
                String iconUrl = application.getCurrentApp().getIcon();
                if (StringUtils.isNotBlank(iconUrl)) {
                    ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            //  unsupported
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            //  unsupported
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                try {
                                    actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.toString());
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            //  unsupported
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from onCreate, onResume and username changes, so the login and profile entries match
     * the current user.
     */
    private void updateUserInfoCategory() {
        userInfoPreference.update();
        updateProfilePreference.update();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with the unregister in onPause, so changes are heard only while
        // visible.
        PreferencesDelegate.getUserSettings().registerOnSharedPreferenceChangeListener(this);

        locationPreference.updateSummary();
        distanceUnitPreference.updateSummary();
        updateUserInfoCategory();

        // Make sure settings title is correct on resume
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(Utils.getLocalString("settingsButton", "Settings"));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        PreferencesDelegate.getUserSettings().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Only the "username" key affects these entries; other keys are ignored.
        if (s.equals("username")) {
            updateUserInfoCategory();
        }
    }

    /**
     * The callback runs on both paths, so callers can update their UI the same way.
     */
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context, ValueCallback<Boolean> removed) {
        // From API 22 on, removal goes through CookieManager, which calls removed when it is done,
        // and flush() writes the result to storage. Older versions need the deprecated
        // CookieSyncManager around the removal to sync it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(removed);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
            // The legacy path cannot tell whether anything was removed and always reports true,
            // right after the sync.
            removed.onReceiveValue(true);
        }
    }
}
