/*
 * Hosts the login and signup form for a custom-login control, shown over whatever the back stack
 * holds. create() builds it with default navigation arguments and the control id. After a login or
 * signup it pops itself off the back stack. While resumed, it also watches the user settings and,
 * when "username" changes, unwinds the back stack. The control id is kept across recreation
 * through the saved instance state.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.PreferencesDelegate;

public class CustomLoginSignupFormFragment extends FormFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Key under which the control id is saved and restored across recreation.
     */
    private static final String CONTROL_ID_KEY = "CustomLoginFormControlId";
    private String controlId;

    public static CustomLoginSignupFormFragment create(String controlId) {
        CustomLoginSignupFormFragment customLoginForm = new CustomLoginSignupFormFragment();
        // The field is set directly, so after recreation it comes back only from the saved state
        // read in onCreateView.
        customLoginForm.controlId = controlId;

        Bundle args = new Bundle();
        args.putSerializable("action_from", FormManager.NavigationAction.DEFAULT);
        args.putSerializable("action_to", FormManager.NavigationAction.DEFAULT);
        // The control id is put into the arguments under "controlId" as well as the field.
        args.putInt("navigationDirection", 1);
        args.putString("controlId", controlId);
        customLoginForm.setArguments(args);

        return customLoginForm;
    }
    
    @Override
    public void onLogin(UserLoginInfo userLoginInfo) {
        super.onLogin(userLoginInfo);
        // Each completed login pops one back-stack entry.
        getActivity().getFragmentManager().popBackStack();
    }
    
    @Override
    public void onSignup(UserLoginInfo userLoginInfo) {
        super.onSignup(userLoginInfo);
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.setBackgroundColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());
        }

        // The saved value replaces the field before it is used in the activity report below.
        if (savedInstanceState != null && savedInstanceState.containsKey(CONTROL_ID_KEY)) {
            controlId = savedInstanceState.getString(CONTROL_ID_KEY);
        }

        // Reported each time the view is created, including after recreation.
        UserActivitySender.sendActivity("Custom login from settings", controlId);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CONTROL_ID_KEY, controlId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters in onPause to pair with onResume, so preference changes are seen only while
        // this fragment is in front.
        PreferencesDelegate.getUserSettings().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesDelegate.getUserSettings().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
       if (key.equals("username") ) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            // Pops down to, and including, the entry named like the bottom entry; with an empty
            // stack it pops once, which does nothing if there is nothing to pop.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                fragmentManager.popBackStack();
            }
        }
    }
}
