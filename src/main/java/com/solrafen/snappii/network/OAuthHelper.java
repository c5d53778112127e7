/*
 * Finds whether a control depends on a web-service data source with OAuth enabled and, if so, runs
 * the browser sign-in for it. getOAuthDatasourceId returns that data source id or a sentinel,
 * which needRegistrationOAuth tests. startOAuth fetches the authorization URL off the UI thread
 * and hands it to showOAuthDialog. That dialog loads the URL in a WebView with cookie acceptance
 * off, and reports to the AsyncHandler when a success or failure callback page finishes or the
 * user cancels. The earlier cookie setting is restored whenever the dialog is dismissed.
 */
package com.solrafen.snappii.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OAuthHelper {

    /**
     * Sentinel meaning no OAuth data source was found; needRegistrationOAuth compares against it.
     */
    private static int EMPTY_DATASOURCE_ID = -100;

    /**
     * For a control of any other type, or when nothing matches, the sentinel is returned.
     */
    public static int getOAuthDatasourceId(SnappiiButton control) {
        if (control instanceof UniversalFormControl) {
            // check all the actions if they exist datasource that is needed registration
            UniversalFormControl uniformControl = (UniversalFormControl) control;
            List<FormAction> actionList = uniformControl.getActions();

            for(FormAction action: actionList) {
                DataSource ds = SnappiiApplication.getConfig().getDataSourceById(action.getDataSourceId());

                // An action qualifies only if it is a data-source action whose data source exists,
                // is a web service and has an OAuth mode other than "none". The first match in
                // list order wins.
                if (action.isDataSourceAction() && ds!=null && DataSource.Type.WEB_SERVICE.equals(ds.getType())) {
                    if (!"none".equals(ds.getWebSettings().getoAuthMode())) {
                        return ds.getId();
                    }
                }
            }

        } else if (control instanceof AdvancedControl) {
            // An AdvancedControl has a single data source id, checked with the same web-service
            // and OAuth-mode rules.
            AdvancedControl advancedControl = (AdvancedControl) control;
            int id = advancedControl.getDataSourceId();
            DataSource ds = SnappiiApplication.getConfig().getDataSourceById(id);

            if (ds!=null && DataSource.Type.WEB_SERVICE.equals(ds.getType())) {
                if (!"none".equals(ds.getWebSettings().getoAuthMode())) {
                    return id;
                }
            }
        }

       return EMPTY_DATASOURCE_ID;
    }

    /**
     * True for any id other than the sentinel, so it is meant for values returned by
     * getOAuthDatasourceId.
     */
    public static boolean needRegistrationOAuth(int id) {
        return EMPTY_DATASOURCE_ID != id;
    }

    /**
     * Shows a toast, then runs a task whose progress dialog requires context to be an Activity
     * because of the cast in onPreExecute.
     */
    public static void startOAuth(final NewSnappiiRequestor requestor, final int datasourceId,
                                  final Context context, final AsyncHandler<String> handler) {

        String dialogMessage = Utils.getLocalString("oAuthTitle", "Authentication Needed");
        Toast.makeText(context, dialogMessage, Toast.LENGTH_LONG).show();

        new AsyncTask<Void, Void, String>() {

            FullScreenProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = FullScreenProgressDialog.show((Activity) context);
            }

            @Override
            protected String doInBackground(Void... params) {
                String url = "";
                try {
                    // If requestor.startOAuth throws, url stays empty.
                    url = requestor.startOAuth(datasourceId);
                } catch (Exception e) {
                    // an empty url is reported as an error in onPostExecute
                }

                return url;
            }

            @Override
            protected void onPostExecute(String uri) {
                super.onPostExecute(uri);
                progressDialog.dismiss();

                // An exception and an empty returned URL both end in the same unknown-error
                // callback.
                if (StringUtils.isEmpty(uri)) {
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                } else {
                    showOAuthDialog(uri, context, handler);
                }
            }
        }.execute();

    }

    @SuppressLint("SetJavaScriptEnabled")
    private static void showOAuthDialog(final String authenticationUrl, Context context,
                                        final AsyncHandler<String> handler) {
        final Dialog oAuthDialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        oAuthDialog.setCancelable(true);
        oAuthDialog.setContentView(R.layout.oauth_dialog);
        oAuthDialog.setTitle(Utils.getLocalString("oAuthTitle", "Authentication Needed"));

        final WebView wv = (WebView) oAuthDialog.findViewById(R.id.oauth_web_view);

        // Form data and passwords are not saved and the cache is bypassed, so each sign-in page is
        // loaded without stored input or cached copies.
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The current cookie acceptance is captured before turning it off, so onDismiss can
        // restore exactly that value.
        final boolean oldCookiesEnabled = isCookiesEnabled(wv);
        setCookiesEnabled(wv, false);

        // Existing cookies for the authorization URL are overwritten before the page loads.
        removeCookieForUrl(authenticationUrl);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Matching is a substring test of each finished page URL against two string
                // resources. On success the whole callback URL, query included, is passed to
                // onSuccess.
                String successUrl = view.getContext().getString(R.string.oauthCallbackSuccessUrl);
                String failureUrl = view.getContext().getString(R.string.oauthCallbackFailureUrl);

                if (url.contains(successUrl)) {
                    oAuthDialog.dismiss();
                    handler.onSuccess(url);
                } else if (url.contains(failureUrl)) {
                    oAuthDialog.dismiss();
                    handler.onError(new RuntimeException(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error")));
                }
            }
        });

        oAuthDialog.setCancelable(true);
        // Cancelling, for example with the back key, reports a verification error, and the dismiss
        // that follows still triggers onDismiss.
        oAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                handler.onError(new RuntimeException(Utils.getLocalString("OAuthVerificationErrorMsg",
                        "Verification of credentials failed")));
            }
        });

        // Success, failure and cancel all close the dialog through dismiss, so the cookie setting
        // is restored here for each of them.
        oAuthDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish(wv, oldCookiesEnabled);
            }
        });

        oAuthDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                wv.loadUrl(authenticationUrl);
            }
        });

        oAuthDialog.show();
    }

    /**
     * Splits the cookie string for the URL, for example "sid=abc; lang=en", into the names sid and
     * lang, and sets each to an empty value with an Expires attribute. The store is then persisted
     * with CookieSyncManager.sync below API 21 and with flush from 21 on. Nothing happens when the
     * manager holds no cookies at all.
     */
    private static void removeCookieForUrl(String authenticationUrl) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager.hasCookies()) {
            String cookies = cookieManager.getCookie(authenticationUrl);
            if (StringUtils.isNotEmpty(cookies)){
                String[] cookiesArray = cookies.split(";");
                for(int i = 0; i < cookiesArray.length; i++) {
                    String[] cookieParts = cookiesArray[i].split("=");
                    cookieManager.setCookie(authenticationUrl, cookieParts[0].trim() +"=; Expires=Wed, 31 Dec 2025 23:59:59 GMT");
                }
            }
            if (android.os.Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }
        }
    }

    private static void finish(WebView wv, boolean oldCookiesEnabled) {
        setCookiesEnabled(wv, oldCookiesEnabled);
    }

    /**
     * From API 21 this reads the per-WebView third-party cookie flag, and below 21 the global
     * accept flag. setCookiesEnabled uses the same version check, so a save and restore pair
     * touches one setting.
     */
    private static boolean isCookiesEnabled(WebView wv) {
        boolean isCookiesEnabled;
        if (Build.VERSION.SDK_INT >= 21){
            isCookiesEnabled = CookieManager.getInstance().acceptThirdPartyCookies(wv);
        }else {
            isCookiesEnabled = CookieManager.getInstance().acceptCookie();
        }
        return isCookiesEnabled;
    }

    private static void setCookiesEnabled(WebView wv, boolean isEnabled) {
        if (Build.VERSION.SDK_INT >= 21){
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, isEnabled);
        } else {
            CookieManager.getInstance().setAcceptCookie(isEnabled);
        }
    }
}
