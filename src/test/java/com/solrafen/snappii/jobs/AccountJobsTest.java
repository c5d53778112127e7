/*
 * Drives the app's account features through AppRunner against the stub server. It covers login
 * through the app's own dialogs and through a definition form, confirmation resend, forgotten
 * password, sign-up, profile update, logout, account removal and a user-mode OAuth data source.
 * Results are read from the screen or latest toast, from the stub server's users and outbox, and
 * from the stored user in SnappiiApplication and PreferencesDelegate.
 */
package com.solrafen.snappii.jobs;

import android.app.Activity;
import android.webkit.WebView;
import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.PreferencesDelegate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 32: the user account of a published or previewed app. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public final AppRunner app = new AppRunner();

    @Before
    public void start() throws Exception {
        // Clears the application's static config and the preferences cache, so a user or setting
        // kept from an earlier test is not read back at launch.
        SnappiiApplication.setConfig(null);
        PreferencesDelegate.resetCache();
    }

    /** Previews app 1 with its login and sign-up tabs not set as default forms, so the app's own dialogs are used. */
    private void previewWithAccountDialogs() throws Exception {
        JsonObject definition = ShellJobsTest.definition();
        ShellJobsTest.tab(definition, 26).addProperty("isDefaultForm", 0);
        ShellJobsTest.tab(definition, 27).addProperty("isDefaultForm", 0);
        // The changed definition must be served before launch, since the preview build fetches it
        // only after the login and the tap on "Demo" below.
        ShellJobsTest.serve(app.server(), definition);
        app.launch(true);
        app.type("txt_preview_login", "demo@example.com").type("txt_preview_password", "demo1234").tap("Login").tap("Demo");
    }

    /**
     * Looks up a shown DialogFragment by its tag and returns its Dialog; a tag with no fragment
     * ends in a NullPointerException here.
     */
    private Dialog dialog(String tag) {
        return ((DialogFragment) app.current().getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void fill(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // settle runs the request to the stub server and the UI work that follows, so the caller
        // can assert on toasts and dialogs right after.
        app.settle();
    }

    private void assertShows(String text) {
        String screen = app.screenText();
        assertTrue(text + " not in:\n" + screen, screen.contains(text));
    }

    /**
     * Scans the stub server's users for an exact email match; null means no such user, which the
     * account-removal test relies on.
     */
    private JsonObject serverUser(String email) {
        for (int i = 0; i < app.server().getData().users.size(); i++) {
            JsonObject user = app.server().getData().users.get(i).getAsJsonObject();
            if (email.equals(user.get("email").getAsString())) {
                return user;
            }
        }
        return null;
    }

    @Test
    public void loginShowsServerErrorsResendsConfirmationLogsInUpdatesProfileAndLogsOut() throws Exception {
        previewWithAccountDialogs();
        shadowOf(app.current()).clickMenuItem(R.id.menu_login);
        app.settle();
        Dialog login = dialog("user_info_fragment");
        fill(login, R.id.txt_login_email, "demo@example.com");
        fill(login, R.id.txt_login_password, "wrong");
        // A wrong password yields the server's error text in an alert, which must be dismissed
        // with OK before the dialog is used again.
        click(login, R.id.btn_login);
        assertShows("Email address and password do not match");
        app.tap("OK");
        fill(login, R.id.txt_login_email, "pending@example.com");
        fill(login, R.id.txt_login_password, "pending1234");
        // This account has not confirmed its email, so login offers Resend, and the newest outbox
        // entry must be addressed to it.
        click(login, R.id.btn_login);
        app.tap("Resend");
        assertEquals("Confirmation email has been sent successfully. Check your email", ShadowToast.getTextOfLatestToast());
        assertEquals("pending@example.com", app.server().getData().outbox.get(app.server().getData().outbox.size() - 1).getAsJsonObject().get("to").getAsString());
        fill(login, R.id.txt_login_password, "demo1234");
        fill(login, R.id.txt_login_email, "demo@example.com");
        click(login, R.id.btn_login);
        assertEquals("Your login is successful.", ShadowToast.getTextOfLatestToast());
        // A successful login stores the email under "useremail" in the user preferences; logout
        // later empties it.
        assertEquals("demo@example.com", PreferencesDelegate.getUserSettings().getString("useremail", ""));

        Activity main = app.current();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        app.settle();
        app.tapRow("Update profile");
        // The profile dialog's text fields come back in window order; index 0 holds the name and
        // index 2 the password, as the server-side checks below confirm.
        List<EditText> fields = AppRunner.all(dialog("dialog").getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("Demo Renamed");
        fields.get(2).setText("demo1234");
        app.tap("Update profile");
        assertEquals("Your profile was updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Demo Renamed", serverUser("demo@example.com").get("name").getAsString());
        assertEquals("demo1234", serverUser("demo@example.com").get("password").getAsString());
        app.back();

        shadowOf(main).clickMenuItem(R.id.menu_logout);
        app.settle();
        // Logout puts back the shared EMPTY_USER instance, so assertSame checks identity, not
        // equality.
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        assertEquals("", PreferencesDelegate.getUserSettings().getString("useremail", ""));
    }

    @Test
    public void forgotPasswordAndSignUpFromTheLoginDialog() throws Exception {
        previewWithAccountDialogs();
        shadowOf(app.current()).clickMenuItem(R.id.menu_login);
        app.settle();
        Dialog login = dialog("user_info_fragment");
        fill(login, R.id.txt_login_email, "demo@example.com");
        click(login, R.id.btn_forgot_password);
        assertEquals("Email with password was send on your email.", ShadowToast.getTextOfLatestToast());
        assertEquals("Your password", app.server().getData().outbox.get(app.server().getData().outbox.size() - 1).getAsJsonObject().get("subject").getAsString());
        click(login, R.id.btn_signup);
        Dialog signup = dialog("dialog");
        fill(signup, R.id.txt_signup_username, "New User");
        // Submitting with only a name is refused with a toast; the second submit has all three
        // fields, creates the user on the server and logs it in.
        click(signup, R.id.btn_signup);
        assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());
        fill(signup, R.id.txt_signup_email, "new@example.com");
        fill(signup, R.id.txt_signup_password, "newpass123");
        click(signup, R.id.btn_signup);
        assertEquals("New User", serverUser("new@example.com").get("name").getAsString());
        assertEquals("new@example.com", SnappiiApplication.getInstance().getUserInfo().getEmail());
    }

    @Test
    public void definitionLoginFormChecksFieldsLogsInAndRemoveAccountDeletesTheUser() throws Exception {
        // The published build's login is a form from its definition, not the dialogs above; its
        // first two text fields take email and password.
        app.launch(false);
        shadowOf(app.current()).clickMenuItem(R.id.menu_login);
        app.settle();
        List<EditText> fields = AppRunner.all(app.current().getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
        app.tap("Submit");
        assertShows("Please fill out at least one field");
        app.tap("OK");
        fields.get(0).setText("demo@example.com");
        fields.get(1).setText("wrong");
        app.tap("Submit");
        assertShows("Email address and password do not match");
        app.tap("OK");
        fields.get(1).setText("demo1234");
        app.tap("Submit");
        assertEquals("Your login is successful.", ShadowToast.getTextOfLatestToast());
        assertEquals("demo@example.com", SnappiiApplication.getInstance().getUserInfo().getEmail());
        app.more("Launchers");
        // Confirming with Yes both clears the local user and deletes the account on the server.
        app.tap("Remove account");
        app.tap("Yes");
        assertSame(UserLoginInfo.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        assertEquals(null, serverUser("demo@example.com"));
    }

    /**
     * Asks the server through verifyOAuth whether the data source's sign-in is granted, giving
     * "True", "False" or the error text. The one-element array lets the anonymous handler pass a
     * value out, and settle makes the callback run before it is read; null comes back if neither
     * callback fired.
     */
    private String verified() throws Exception {
        final String[] answer = new String[1];
        NewSnappiiRequestor.getSharedInstance().verifyOAuth(2, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                answer[0] = result;
            }

            @Override
            public void onError(Exception e) {
                answer[0] = e.toString();
            }
        });
        app.settle();
        return answer[0];
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void oauthDataSourceStartsSignInOnSubmitVerifiesAndLogsOutFromSettings() throws Exception {
        JsonObject definition = ShellJobsTest.definition();
        // The second data source becomes a web service with user-mode OAuth, so adding a record
        // needs a sign-in to it first.
        JsonObject places = definition.getAsJsonArray("dataSources").get(1).getAsJsonObject();
        places.addProperty("type", "webService");
        places.add("webService", new JsonParser().parse("{\"oAuthMode\": \"user\", \"add\": {}}"));
        ShellJobsTest.serve(app.server(), definition);
        app.launch(true);
        app.type("txt_preview_login", "demo@example.com").type("txt_preview_password", "demo1234").tap("Login").tap("Demo");
        Activity main = app.current();
        app.more("Add place");
        List<EditText> fields = AppRunner.all(main.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("Harbour");
        app.tap("Submit");
        // Submit opens the OAuth dialog; its WebView's last loaded URL is the authorize address,
        // and with no grant yet verification says False.
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.oauth_web_view);
        String authorize = shadowOf(page).getLastLoadedUrl();
        assertEquals("False", verified());
        // Requesting the URL with /oauth/success in place of /oauth/authorize gives the consent on
        // the stub server; onPageFinished with that URL then lets the app's WebView client react
        // as after a real redirect.
        String allowed = authorize.replace("/oauth/authorize", "/oauth/success");
        ((HttpURLConnection) new URL(allowed).openConnection()).getInputStream().close();
        shadowOf(page).getWebViewClient().onPageFinished(page, allowed);
        app.settle();
        assertEquals("True", verified());

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        app.settle();
        // Logging out from data sources in settings withdraws the grant, so verification reads
        // False again.
        app.tapRow("Log out from data sources");
        assertEquals("False", verified());
    }
}
