/*
 * Builds a title-less dialog in code: a vertical list of labelled single-line fields, with name
 * and email prefilled from the current user, and an update button. The button runs updateUser,
 * which validates the input, disables the button and sends the request with the current user's id.
 * The request goes through a requestor created in onCreate and destroyed in onDestroy. A
 * LoginResponseHandler handles the reply. Its success callback closes the dialog, shows a toast
 * and forwards the info to the listener set by setLoginListener; its error callback re-enables the
 * button.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that changes the logged in user's name, email and, optionally, password (updateUser).
 * The current password is always required. On success the new user info is stored as a login
 * and passed to the listener.
 */
public class UpdateUserFragment extends DialogFragment {
    private static final String TAG = UpdateUserFragment.class.getName();

    /**
     * Optional; while it is null, success is shown only as a toast.
     */
    private LoginListener listener;
    private NewSnappiiRequestor requestor;

    private EditText txtName;
    private EditText txtEmail;
    private EditText txtOldPassword;
    private EditText txtNewPassword;
    private EditText txtVerifyPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestor = new NewSnappiiRequestor(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content view is set, which happens after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        txtName = addField(layout, Utils.getLocalString("userNamePlaceholder", "Name"), InputType.TYPE_CLASS_TEXT);
        txtName.setText(userInfo.getName());
        txtEmail = addField(layout, Utils.getLocalString("sortEmailAddressHeader", "Email"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        txtEmail.setText(userInfo.getEmail());
        int passwordType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        txtOldPassword = addField(layout, Utils.getLocalString("oldPasswordPlaceholder", "Current password"), passwordType);
        txtNewPassword = addField(layout, Utils.getLocalString("newPasswordPlaceholder", "New password"), passwordType);
        txtVerifyPassword = addField(layout, Utils.getLocalString("verifyPasswordPlaceholder", "Verify new password"), passwordType);

        Button btnUpdate = new Button(getActivity());
        btnUpdate.setText(Utils.getLocalString("updateProfileButton", "Update profile"));
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUser(v);
            }
        });
        layout.addView(btnUpdate);

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);
        return scrollView;
    }

    /**
     * Appends a label and then its field, so the order of calls sets the on-screen order. It
     * returns the field so its text can be read later.
     */
    private EditText addField(LinearLayout layout, String label, int inputType) {
        TextView textView = new TextView(getActivity());
        textView.setText(label);
        layout.addView(textView);
        EditText editText = new EditText(getActivity());
        editText.setSingleLine(true);
        editText.setInputType(inputType);
        layout.addView(editText);
        return editText;
    }

    private void updateUser(final View button) {
        Utils.hideKeyboard(button.getContext(), button);
        String name = txtName.getText().toString();
        String email = txtEmail.getText().toString();
        String oldPassword = txtOldPassword.getText().toString();
        String newPassword = txtNewPassword.getText().toString();
        // An empty new password keeps the current one. In that case the current password is
        // validated as both password and confirmation, and the verify field is ignored. For
        // example, new "" and old "abc" checks "abc" against "abc", while new "xyz" checks "xyz"
        // against the verify field.
        boolean changePassword = StringUtils.isNotEmpty(newPassword);
        String password = changePassword ? newPassword : oldPassword;
        String errMsg = LoginUtils.validateUserCredentials(email, name, password,
                changePassword ? txtVerifyPassword.getText().toString() : oldPassword);
        // A non-empty result is the message to show, and it stops the update.
        if (!errMsg.isEmpty()) {
            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled to block repeated taps while the request is pending; it is enabled again only
        // by the error listener or by the catch below.
        button.setEnabled(false);
        // The handler receives the password that applies after the update: the new one if it was
        // given, otherwise the current one.
        LoginResponseHandler responseHandler = new LoginResponseHandler(getActivity(), email, password, new LoginListener() {
            @Override
            public void onLogin(UserLoginInfo loginInfo) {
                // The reply can arrive after the fragment has left its activity, when
                // getFragmentManager is null. dismissAllowingStateLoss avoids an exception if the
                // activity state has already been saved.
                if (UpdateUserFragment.this.getFragmentManager() != null) {
                    UpdateUserFragment.this.dismissAllowingStateLoss();
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), Utils.getLocalString("updateProfileSuccessMessage", "Your profile was updated"), Toast.LENGTH_LONG).show();
                }
                if (listener != null) {
                    listener.onLogin(loginInfo);
                }
            }
        });
        responseHandler.setErrorListener(new LoginResponseHandler.OnErrorListener() {
            @Override
            public void onError() {
                button.setEnabled(true);
            }
        });
        try {
            // Both passwords are sent; newPassword is empty when only the name or email changes.
            requestor.getUpdateUser(SnappiiApplication.getInstance().getUserInfo().getId(), email, name,
                    newPassword, oldPassword, responseHandler.getAsyncHandler());
        } catch (Exception e) {
            // A failure to start the request is logged and the button is enabled again so the user
            // can retry.
            Log.e(TAG, "On update user", e);
            button.setEnabled(true);
        }
    }

    public void setLoginListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the requestor created in onCreate.
        requestor.destroy();
    }
}
