/*
 * Shows a login form and sends the entered username and password through the application's shared
 * requestor when the user taps the button or presses Done on the password field. Both triggers
 * hide the keyboard and check connectivity before any request is made. The result comes back
 * through BaseAsyncHandler callbacks. On success the user info is set on the application, written
 * to the user settings and reported to the hosting activity if it implements LoginListener. A
 * progress dialog kept in a field is shown before the request, and each success, error and
 * exception path dismisses it.
 */
package com.solrafen.snappii.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.SHttpException;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

public class PreviewAppLoginFragment extends Fragment {

    private static final String TAG = PreviewAppLoginFragment.class.getSimpleName();
    private NewSnappiiRequestor requestor;
    private EditText txtLogin;
    private EditText txtPass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views inflated through the cloned inflater take Theme_NoTitleBar whatever theme the
        // activity uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_NoTitleBar);
        // clone the inflater using the ContextThemeWrapper
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup layout = (ViewGroup) localInflater.inflate(R.layout.preview_login_layout, container, false);

        txtLogin = (EditText) layout.findViewById(R.id.txt_preview_login);
        txtPass = (EditText) layout.findViewById(R.id.txt_preview_password);
        // Done on the password field runs the same login path as the button. Returning false for
        // any other action lets the default editor handling proceed.
        txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login(v);
                    handled = true;
                }
                return handled;
            }
        });

        // The requestor is fetched here, so login only works after onCreateView has run.
        requestor = SnappiiApplication.getRequestor();

        Button loginButton = (Button) layout.findViewById(R.id.btn_preview_login);
        loginButton.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v) {
                login(v);
            }
        }));

        return layout;
    }

    /**
     * v is used only for its window token, so the keyboard can be hidden from whichever view
     * triggered the login.
     */
    private void login(View v) {
        // Close virtual keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // When offline, only an alert is shown: no request is sent and no progress dialog opens.
        if (!Utils.isConnected()) {

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.networkErrorTitle));
            alertDialog.setMessage(getString(R.string.loginErrorTitle) + ": Not connected to internet.");
            alertDialog.show();
        } else {
            String username = txtLogin.getText().toString();
            String password = txtPass.getText().toString();
            doLogin(username, password);
        }
    }

    /**
     * Holds the dialog most recently shown by doLogin. The callbacks dismiss whichever dialog this
     * field holds when they run.
     */
    private ProgressDialog dialog;

    private void doLogin(String login, final String password) {
        // An indeterminate spinner with an empty title, shown until one of the outcome paths below
        // dismisses it.
        dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loggingInText), true);
        try {
            String customerId = "YOUR_CUSTOMER_ID";
            requestor.getUserLogin(login, password, customerId, new BaseAsyncHandler<UserLoginInfo>() {
                @Override
                public void onSuccess(UserLoginInfo loginInfo) {
                    try {
                        // An id of -1 means the email and password do not match. In that case
                        // nothing is stored and the listener is not told.
                        if (loginInfo.getId() == -1) {
                            Toast.makeText(getActivity(),
                                    "Email address and password do not match",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            SnappiiApplication.getInstance().setUserInfo(loginInfo);

                            // These keys (username, userid, useremail, memberid, usertype) match
                            // the ones SnappiiNativeActivity.onResume reads to restore a login.
                            SharedPreferences settings = PreferencesDelegate.getUserSettings();
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("username", loginInfo.getName());
                            editor.putInt("userid", loginInfo.getId());
                            editor.putString("useremail", loginInfo.getEmail());
                            editor.putString("memberid", loginInfo.getMemberId());
                            editor.putString("usertype", loginInfo.getUserType());
                            // The password is never written, and any existing "userpass" entry is
                            // removed in the same edit.
                            editor.remove("userpass");
                            // apply commits the edit in memory at once and writes it to disk in
                            // the background.
                            editor.apply();

                            String msg = "Your login is successful";
                            Toast.makeText(getActivity(), msg,
                                    Toast.LENGTH_LONG).show();

                            notifyLoggedIn();
                        }
                    } finally {
                        // Runs in finally, so the dialog closes even if storing the data or the
                        // toast throws.
                        dialog.dismiss();
                    }
                }

                @Override
                public void onError(Exception e) {
                    StringBuilder errorTextBuilder = new StringBuilder();
                    errorTextBuilder.append("Your login is unsuccessful");

                    // The server message is appended only for SHttpException, giving "Your login
                    // is unsuccessful. <message>". Any other exception gives just the first
                    // sentence.
                    if (e instanceof SHttpException) {
                        errorTextBuilder.append(". ").append(((SHttpException) e).getSnappiiMessage());
                    }
                    Toast.makeText(getActivity(), errorTextBuilder.toString(),
                            Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while the request is being issued, as distinct from
            // failures reported later through onError.
            Log.e(TAG, e.getMessage(), e);
            dialog.dismiss();
            Toast.makeText(getActivity(), "Your login is unsuccessful",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the activity does not implement LoginListener, nothing happens after a successful login
     * beyond the toast.
     */
    private void notifyLoggedIn() {
        Activity activity = getActivity();
        if (activity instanceof LoginListener) {
            LoginListener loginListener = (LoginListener) activity;
            loginListener.onLoggedIn();
        }
    }
}
