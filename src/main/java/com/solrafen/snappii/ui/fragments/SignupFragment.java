/*
 * Sign-up dialog that validates email, user name and password, sends them to the server and passes
 * a successful login on to an optional listener. A member-id field is shown only when the config's
 * member type is "ownerAssigned", and its value is sent only when it is non-empty. The sign-up
 * button is disabled while a request is pending and enabled again after a validation error or when
 * the response handler reports an error. On success the dialog dismisses itself, shows a localized
 * toast and forwards the login info.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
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
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class SignupFragment extends DialogFragment {

  private static final String TAG = SignupFragment.class.getName();

  /**
   * Application config, read in onCreateView for the member type.
   */
  Config config;
  private LoginListener listener;
  private View view;
  /**
   * Created in onCreate and released in onDestroy, so it lives exactly as long as the fragment.
   */
  private NewSnappiiRequestor requestor;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestor = new NewSnappiiRequestor(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    view = inflater.inflate(R.layout.signup_layout, container, false);
    // requestFeature has to run before the dialog's content is set, and DialogFragment sets that
    // content after onCreateView returns.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    try {
      config = SnappiiApplication.getConfig();

      final Button btnSignup = (Button)view.findViewById(R.id.btn_signup);

      // One listener is shared by both check items; it flips the checked state of the tapped item.
      final View.OnClickListener checkedTextViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          CheckedTextView ctv = (CheckedTextView) v;
          ctv.setChecked(!ctv.isChecked());
        }
      };

      final CheckedTextView receiveEmailsCheckBox = (CheckedTextView) view.findViewById(R.id.checkBox_receive_emails);
      receiveEmailsCheckBox.setOnClickListener(checkedTextViewOnClickListener);

      final CheckedTextView useLocationCheckBox = (CheckedTextView) view.findViewById(R.id.checkBox_use_location);
      useLocationCheckBox.setOnClickListener(checkedTextViewOnClickListener);

      config = SnappiiApplication.getConfig();
      if (config.getMemberType() != null && config.getMemberType().equals("ownerAssigned")) {
        ((TextView)view.findViewById(R.id.textView5)).setVisibility(View.VISIBLE);
        ((EditText)view.findViewById(R.id.txt_member_id)).setVisibility(View.VISIBLE);
      }

      btnSignup.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          Utils.hideKeyboard(v.getContext(), v);
          // Disabled at once so repeated taps cannot send duplicate requests.
          v.setEnabled(false);
          try{
            EditText txtLogin = (EditText) view.findViewById(R.id.txt_signup_email);
            EditText txtPass = (EditText) view.findViewById(R.id.txt_signup_password);
            EditText txtName = (EditText) view.findViewById(R.id.txt_signup_username);
            EditText txtMemberId = (EditText) view.findViewById(R.id.txt_member_id);
            String pass = txtPass.getText().toString();
            String name = txtName.getText().toString();
            String email = txtLogin.getText().toString();
            // A non-empty message means the input failed validation; the message is shown and the
            // button is enabled again.
            String errMsg = LoginUtils.validateUserCredentials(email, name, pass);
            if (!errMsg.isEmpty()) {
              Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
              v.setEnabled(true);
              return;
            }

            // The handler gets the name and password along with the listener that runs after a
            // successful response.
            LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), name, pass, new LoginListener() {
              @Override
              public void onLogin(UserLoginInfo loginInfo) {
                // These guards stop the callback from acting on a detached fragment, and
                // dismissing with state loss lets the dialog close even after the activity has
                // saved its state.
                if (SignupFragment.this.getFragmentManager() != null) {
                  SignupFragment.this.dismissAllowingStateLoss();
                }
                if (getActivity() != null) {
                  String successMessage = Utils.getLocalString("signupSuccessMessage", "You have successfully registered");
                  Toast.makeText(getActivity(), successMessage, Toast.LENGTH_LONG).show();
                }
                if (listener != null) {
                  listener.onLogin(loginInfo);
                }
              }
            });
            loginResponseHandler.setErrorListener(new LoginResponseHandler.OnErrorListener() {
              @Override
              public void onError() {
                // This is the only path that enables the button again once a request has been
                // sent.
                v.setEnabled(true);
              }
            });

            // Email, name, password and the optional member id are sent; an empty member id
            // becomes null.
            requestor.signupUser(txtLogin.getText().toString(), name, pass, null, null, null, null, null, StringUtils.isEmpty(txtMemberId.getText()) ? null : txtMemberId.getText().toString(), null, loginResponseHandler.getAsyncHandler());
          }catch(Exception e){
            Log.e(TAG, "On signup", e);
          }
        }
      });

      localize(view);
    } catch (Exception e) {
      Log.e(TAG, "Signup activity", e);
    }
    return view;
  }

  public void setListener(LoginListener listener) {
    this.listener = listener;
  }

  /**
   * Replaces the label and button texts with localized strings looked up by key.
   */
  private void localize(View view) {
    ViewUtils.localizeView(view, R.id.textView1, "userNamePlaceholder");
    ViewUtils.localizeView(view, R.id.textView2, "sortEmailAddressHeader");
    ViewUtils.localizeView(view, R.id.textView3, "passwordPlaceholder");

    ViewUtils.localizeView(view, R.id.btn_signup, "signupButton");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the requestor created in onCreate.
    requestor.destroy();
  }

}
