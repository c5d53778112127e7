/*
 * Hosts either the login fragment or the app-list fragment in R.id.app_container. On every resume
 * it chooses between them from the stored user id, and it switches between them on LoginListener
 * callbacks. It also records app bar expansion for OnAppBarFullyExpanded, which
 * SwipeRefreshRecyclerFragment queries before allowing pull-to-refresh. Pressing back asks for
 * confirmation instead of leaving at once.
 */
package com.solrafen.snappii.preview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.PreferencesListener;

public class SnappiiNativeActivity extends AppCompatActivity implements LoginListener, OnAppBarFullyExpanded{
    private static final String TAG = SnappiiNativeActivity.class.getName();

    /**
     * Starts true, so pull-to-refresh is allowed before the first expansion callback arrives.
     */
    private boolean hasShowAppBar = true;

    @Override public void onExpandedShowing(boolean hasExpanded) {
        hasShowAppBar = hasExpanded;
    }

    @Override public boolean isExpandedShowing() {
        return hasShowAppBar;
    }

    @Override
    public void onLoggedIn() {
        showAppsFragment();
    }

    @Override
    public void onLoggedOut() {
        showLoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_activity_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both resets run on every resume, before the user settings are read.
        PreferencesDelegate.resetCache();
        PreferencesListener.getInstance().reset();

        SharedPreferences settings = PreferencesDelegate.getSharedPreferences("userinfo");
        // The default is -1 when no id is stored, and both 0 and -1 count as no user. For example,
        // a stored 42 restores the session, while 0 shows the login form.
        int userId = settings.getInt("userid", -1);
        if (userId != 0 && -1 != userId) {
            // auto login
            UserLoginInfo uInfo = new UserLoginInfo();
            uInfo.setEmail(settings.getString("useremail", ""));
            uInfo.setId(userId);
            uInfo.setName(settings.getString("username", ""));
            uInfo.setMemberId(settings.getString("memberid", ""));
            uInfo.setUserType(settings.getString("usertype", ""));
            SnappiiApplication.getInstance().setUserInfo(uInfo);
            // Each resume puts a new fragment instance into the container, replacing whatever it
            // held.
            showAppsFragment();
        } else {
            showLoginFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showAppsFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.app_container, new PreviewAppListsFragment()).commit();
        // Rebuilds the options menu so it matches the fragment just placed.
        invalidateOptionsMenu();
    }

    private void showLoginFragment() {
        PreviewAppLoginFragment loginFragment = new PreviewAppLoginFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.app_container, loginFragment).commit();
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back never pops the fragment stack. Because setCancelable(false) is set, only Yes
        // (finish) or No can close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want close app?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
