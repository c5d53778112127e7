/*
 * Shows a login dialog with email and password fields, plus a member ID row when the config member
 * type is "ownerAssigned". The login button sends the credentials through the requestor, with a
 * LoginResponseHandler as callback. On success the dialog is dismissed, a toast is shown and the
 * result goes to the listener given to setLoginListener. On error the button is enabled again. A
 * forgot-password link and, when enabled, a sign-up button open the other flows. The requestor is
 * created in onCreate and destroyed in onDestroy, so it lives as long as the fragment.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.ForgotPasswordListener;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class LoginFragment extends DialogFragment {

    private View view;
    /**
     * Shared by the login button and the forgot-password listener.
     */
    private NewSnappiiRequestor requestor;
    /**
     * Optional and may be null. It is passed on to SignupFragment, so a sign-up reports to the
     * same receiver as a login.
     */
    private LoginListener loginListener;
    private Config config;

    private static final String TAG = LoginFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onCreateView wires the button handlers to it.
        requestor = new NewSnappiiRequestor(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.login_layout, container, false);
        // remove title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        try {
            config = SnappiiApplication.getConfig();

            Button btnLogin = (Button) view.findViewById(R.id.btn_login);

            // The null check comes before equals, so a config with no member type keeps the row
            // hidden.
            if (config.getMemberType() != null && config.getMemberType().equals("ownerAssigned") ) {
                ((TextView) view.findViewById(R.id.textView5)).setVisibility(View.VISIBLE);
                ((EditText) view.findViewById(R.id.txt_member_id)).setVisibility(View.VISIBLE);
            }

            final EditText txtLogin = (EditText) view.findViewById(R.id.txt_login_email);
            final EditText txtPass = (EditText) view.findViewById(R.id.txt_login_password);

            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // Disabling the button stops repeat taps from sending duplicate requests.
                        // The error listener or a failed send re-enables it. On success the dialog is
                        // dismissed, so it stays disabled.
                        v.setEnabled(false);
                        Utils.hideKeyboard(v.getContext(), v);

                        final String username = txtLogin.getText().toString();
                        String password = txtPass.getText().toString();

                        // The handler gets the raw credentials, and its listener runs when the
                        // login succeeds.
                        LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), username, password, new LoginListener() {
                            @Override
                            public void onLogin(UserLoginInfo userInfo) {
                                // The response can arrive after the fragment is detached, so the
                                // manager and activity are checked first. dismissAllowingStateLoss
                                // still works after the state has been saved.
                                if (getFragmentManager() != null) {
                                    dismissAllowingStateLoss();
                                }
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), Utils.getLocalString("loginSuccessMessage", "Your login is successful."), Toast.LENGTH_LONG).show();
                                }
                                if (loginListener != null) {
                                    loginListener.onLogin(userInfo);
                                }
                            }
                        });

                        // Only the error path enables the button again. On success it stays
                        // disabled because the dialog closes.
                        loginResponseHandler.setErrorListener(new LoginResponseHandler.OnErrorListener() {
                            @Override
                            public void onError() {
                                v.setEnabled(true);
                            }
                        });

                        // The app ID is read fresh from the config. The handler's async handler
                        // receives the network response.
                        requestor.getUserLogin(username, password, SnappiiApplication.getConfig().getAppId(), loginResponseHandler.getAsyncHandler());
                    } catch (Exception exc) {
                        Log.e(TAG, "On login button click", exc);
                        // A failure before or during the send enables the button again so the user
                        // can retry.
                        v.setEnabled(true);
                    }
                }
            });
            TextView btnForgot = (TextView) view.findViewById(R.id.btn_forgot_password);
            // The listener reads the email field and sends its request through the shared
            // requestor.
            btnForgot.setOnClickListener(new ForgotPasswordListener(txtLogin, requestor));

            Button btnSignup = (Button) view.findViewById(R.id.btn_signup);

            // When sign-up is disabled the button is hidden and gets no listener.
            if(LoginUtils.isSignUpEnabled()) {
                btnSignup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the keyboard before dismissing, while the view's window token is
                        // still valid.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        dismiss();

                        FragmentTransaction ft = getFragmentManager().beginTransaction();

                        // A blank form ID shows the standard SignupFragment dialog. Otherwise the
                        // custom form replaces the activity content with a slide animation, and
                        // Back returns to the previous screen.
                        if (StringUtils.isBlank(config.getDefaultSignUpFormId())) { // use common sign up form fragment
                            SignupFragment signupFragment = new SignupFragment();
                            signupFragment.setListener(loginListener);
                            signupFragment.show(ft, "dialog");
                        } else {
                            FormFragment formFragment = CustomLoginSignupFormFragment.create(config.getDefaultSignUpFormId());
                            ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left)
                                    .replace(android.R.id.content, formFragment)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }
                });
            } else {
                btnSignup.setVisibility(View.GONE);
            }

            localize(view);
        } catch (Exception exc) {
            Log.e(TAG, "Login activity", exc);
        }
        return view;
    }

    /**
     * Swaps each label's text for the localized string under the given key.
     */
    private void localize(View view) {
        ViewUtils.localizeView(view, R.id.textView1, "sortEmailAddressHeader");
        ViewUtils.localizeView(view, R.id.textView2, "passwordPlaceholder");
        ViewUtils.localizeView(view, R.id.textView4, "loginNotRegisteredText");
        ViewUtils.localizeView(view, R.id.textView5, "memberIdPlaceholder");
        ViewUtils.localizeView(view, R.id.btn_login, "loginButton");
        ViewUtils.localizeView(view, R.id.btn_forgot_password, "loginForgotPasswordText");
        ViewUtils.localizeView(view, R.id.btn_signup, "signUpNowButton");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the requestor made in onCreate.
        requestor.destroy();
    }

    /**
     * Must be set before a login completes to receive the result.
     */
    public void setLoginListener(LoginListener listener) {
        this.loginListener = listener;
    }
}
