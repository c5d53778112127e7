/*
 * A WebView control that shows one of four things: a remote page, a PDF, inline HTML, or a
 * downloaded HTML zip bundle, with a JavaScript bridge added. setValue chooses the path. A present
 * bundle goes to showHtmlBundle, a missing bundle is fetched by HTMLBundleDownloader when online,
 * and an offline missing bundle shows an error dialog. Every other source goes straight to
 * startBrowser. startBrowser replaces the progress dialog, chrome client, bridge, download
 * listener and usually the link handling, then loads the content. The back button walks web
 * history first.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.api.JsApi;
import com.solrafen.snappii.asynctask.FileDownloader;
import com.solrafen.snappii.asynctask.HTMLBundleDownloader;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SWebViewValue;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SWebView extends WebView implements ActivityLifecycleListener, BackButtonListener, SView<SWebViewValue>, WaitActivityResult {
    private static final String TAG = SWebView.class.getSimpleName();
    /**
     * When true, the next setValue only clears the flag and loads nothing. Nothing shown here sets
     * it.
     */
    private boolean isJsApiResume;
    private String controlId;
    private SnappiiFrame frame;

    private SWebViewValue value;
    /**
     * Replaced on each startBrowser call and set back to null whenever it is dismissed.
     */
    ProgressDialog progressDialog;
    private JsApi jsApi;

    /**
     * Only this constructor runs init. The attribute-set constructors leave controlId, frame and
     * the web settings at their defaults.
     */
    public SWebView(Context context, String controlId) {
        super(context);
        init(context, controlId);
    }

    public SWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void init(Context context, String controlId) {
        this.controlId = controlId;

        // The control id must exist in the app config, because getFrame is called on the lookup
        // result.
        SnappiiButton snappiiButton = SnappiiApplication.getConfig().getControlById(controlId);
        this.frame = snappiiButton.getFrame();
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        WebSettings s = getSettings();
        s.setSupportZoom(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);

        s.setJavaScriptEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setLoadsImagesAutomatically(true);
        s.setBlockNetworkLoads(false);
        s.setBlockNetworkImage(false);

        s.setDomStorageEnabled(true);
        // Mixed-content mode exists only from API 21, so older devices keep their platform
        // default.
        if (Build.VERSION.SDK_INT >= 21) {
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        setWebChromeClient(new WebChromeClient());
        getSettings().setPluginState(WebSettings.PluginState.ON);
        // Used as-is for new web tabs. For other values, startBrowser replaces this client with
        // one that also handles mailto, intent and SSL errors.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openOutside(request);
            }
        });

        // Forwards each touch to the inner-scroll helper. Returning false lets the WebView still
        // handle the touch itself.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewUtils.processInnerScroll(SWebView.this, event);
                return false;
            }
        });

        // Remote debugging of web contents can only be switched on from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        setPadding(0,0,0,0);
        // Starts at 100 percent scale.
        setInitialScale(100);
    }

    @Override
    public void onPause() {
        super.onPause();
        // jsApi stays null until startBrowser runs, hence the check. Listeners are unregistered on
        // every pause.
        if (jsApi != null) {
            jsApi.unregisterListeners();
        }
    }

    /**
     * Needs value to be set. The bundle counts as present when the file mapped from the zip URL
     * exists.
     */
    private boolean checkHTMLBundleExisting() {
        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
        File resultDir = fileManager.getFile(value.getZipFileUrl());
        return resultDir.exists();
    }


    public void showHtmlBundle() {
        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
        File resultFile = fileManager.getFile(value.getZipFileUrl());
        // Builds the bundle's file URI, then a slash, the index path, and the current user's info
        // as JSON, URL-encoded into a user query parameter.
        value.setUrl(Uri.fromFile(resultFile).toString() + "/" + value.getIndexPath() + "?user=" + URLEncoder.encode(Utils.getUserInfoInJSON()));
        startBrowser();
    }

    private void startBrowser() {
        WebSettings s = getSettings();

        // For non-PDF values this branch only logs the user agent. For PDFs it acts only offline,
        // falling back to a cached copy stored under the URL with a pdf suffix.
        if (!value.isPDFViewer()) {
            Log.d(TAG, s.getUserAgentString());
        } else if (!Utils.isConnected()) {
            FileManager fileManager = new FileManager(getContext());
            File resultFile = fileManager.getFile(value.getUrl(), "pdf");
            if (resultFile.exists()) {
                loadData("<HTML><BODY><h3>Tap to open file.</h3></BODY></HTML>", "text/html",
                        "utf-8");

                // Replaces the inner-scroll touch listener from init. Returning true consumes
                // every touch, and only ACTION_UP launches a PDF viewer on the cached file.
                setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            FileManager fileManager = new FileManager(getContext());
                            File resultFile = fileManager.getFile(value.getUrl(), "pdf");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(resultFile), "application/pdf");
                            v.getContext().startActivity(intent);
                        }
                        return true;
                    }
                });

            } else {
                loadData("<HTML><BODY><h3>File not found.</h3></BODY></HTML>", "text/html", "utf-8");
            }

        }
        // Dismisses any dialog left from an earlier call, so repeated loads never stack dialogs.
        removeProgressDialog();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(Utils.getLocalString("loadingLabel"));
        progressDialog.setCancelable(true);
        progressDialog.show();
        // Replaces the plain chrome client from init. Progress runs from 0 to 100, and the dialog
        // is dismissed on 100.
        setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
            	try{
	                progressDialog.setProgress(progress);
	                if (progress == 100) {
	                    removeProgressDialog();
	                }
	            }catch(Exception ex){}
            }
        });

        // A new bridge is built on every load, bound to the work folder for the current value.
        // Page scripts reach it as SnappiiDroid.
        jsApi = new JsApi(getContext(), this, getWorkFolder());
        addJavascriptInterface(jsApi, "SnappiiDroid");

        // Downloads the linked file, then offers a chooser to open it. The MIME type comes from
        // the file extension, so an unknown extension gives a null type.
        setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    new FileDownloader(getContext(), url, true) {
                        @Override
                        protected void onPostExecute(File resultFile) {
                            super.onPostExecute(resultFile);
                            Uri fileUri = Uri.fromFile(resultFile);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            String fileExt = MimeTypeMap.getFileExtensionFromUrl(fileUri.getPath());
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                            i.setDataAndType(fileUri, mime);
                            context.startActivity(Intent.createChooser(i, ""));
                        }
                    }.execute();
                }
            });

        // New web tabs keep the init client, which only sends other-site links outside.
        if (!value.isNewWebTab()) {
            setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);


                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if (url.startsWith("mailto:")) {

                        Activity activity = (Activity) getContext();
                        if (activity != null) {
                            int i1 = url.indexOf('?');
                            // a mailto link may come without a query part
                            String to = i1 >= 0 ? url.substring("mailto:".length(), i1) : url.substring("mailto:".length());
                            String query = i1 >= 0 ? url.substring(i1 + 1) : "";

                            // With no query, splitting the empty string yields one empty
                            // parameter, so the map gets an empty key and the subject, body and cc
                            // lookups return null.
                            String[] params = query.split("&");
                            Map<String, String> p = new HashMap<String, String>(params.length);

                            for (String param : params) {
                                // Only a pair with exactly one equals sign keeps its decoded
                                // value. A pair like k or k=a=b is stored with an empty value.
                                String[] split = param.split("=");
                                try {
                                    p.put(split[0], (split.length == 2) ? URLDecoder.decode(split[1], "UTF-8") : "");
                                } catch (UnsupportedEncodingException e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }

                            Intent i = newEmailIntent(to, p.get("subject"), p.get("body"), p.get("cc"));
                            activity.startActivity(i);
                            // Reloads the current page after starting the email app.
                            view.reload();

                            return true;
                        }

                    } else if (url.startsWith("intent:")) {

                        // Intent links that contain market are consumed and nothing loads. Other
                        // intent links fall through to the WebView.
                        if (url.contains("market")) {
                            return true;
                        }
                    }

                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // WebViewClient's default returns false, so in practice openOutside decides
                    // whether the link leaves the view.
                    return super.shouldOverrideUrlLoading(view, request) || openOutside(request);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    Log.e(TAG, "Loading site with untrusted SSL certificate. " + error.toString());
                    Toast.makeText(view.getContext(), "Can't load page. " + "Invalid certificate", Toast.LENGTH_LONG).show();
                    // Cancelling stops the load, so sites with certificate errors are never shown.
                    handler.cancel();
                }

            });
        }

        // A URL takes precedence over inline HTML. An online PDF is shown through the Google Docs
        // viewer, with the URL encoded except for the colon and slash. An offline PDF was handled
        // above and nothing is loaded here.
        if (StringUtils.isNotBlank(value.getUrl())) {
            if (value.isPDFViewer()) {
                Log.d(TAG, "PDF: " + value.getUrl());
                if (Utils.isConnected()) {
                    loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(value.getUrl(), ":/"));
                }
            } else {
                Log.d(TAG, "URL: " + value.getUrl());
                loadUrl(value.getUrl());
            }
        } else if (StringUtils.isNotBlank(value.getHtml())) {
            Log.d(TAG, "HTML: " + value.getHtml());
            // Placeholders #CDATAOPEN and #CDATACLOSE become real CDATA markers. The asset base
            // URL makes relative references resolve against the app's assets folder.
            loadDataWithBaseURL("file:///android_asset/", value.getHtml()
                    .replace("#CDATAOPEN", "<![CDATA[")
                    .replace("#CDATACLOSE", "]]>"), "text/html", "utf-8", "");
        }
    }

    /**
     * Safe to call repeatedly: it does nothing once the field is null.
     */
    private void removeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the content is taller than the view, the parent is told not to steal the gesture,
        // so the web page scrolls itself.
        if (checkIsScrollNeeded()) {
            ViewParent p = getParent();
            if (p != null) {
                p.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean checkIsScrollNeeded() {
        return this.getHeight() < this.getContentHeight()
                + getPaddingBottom() + getPaddingTop();
    }

    /**
     * Reports every activity result as unhandled.
     */
    @Override
    public boolean onActivityResult(SBundle sbundle) {
        return false;
    }

    public JsApi getJsApi() {
        return jsApi;
    }


    /**
     * Picks a folder for the bridge's files. A zip source uses the bundle folder; otherwise the
     * folder is derived from the URL, or failing that from the HTML, with a _jsapi suffix. It
     * returns null when none of these applies.
     */
    private File getWorkFolder() {
        File dir = null;

        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
        if ("Zip file".equals(value.getCodeSource())) {
            dir = fileManager.getFile(value.getZipFileUrl());
        } else if (StringUtils.isNotBlank(value.getUrl())) {
            dir = fileManager.getFile(value.getUrl(), "_jsapi");
        } else if (StringUtils.isNotBlank(value.getHtml())) {
            dir = fileManager.getFile(value.getHtml(), "_jsapi");
        }

        // Creates the folder on first use. A null folder is passed to JsApi unchanged.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Only the view's own pages get the bridge: a link to another site opens in the browser
     * instead. A redirect of the page that is loading stays in the view.
     */
    private boolean openOutside(WebResourceRequest request) {
        Uri page = request.getUrl();
        if (request.isRedirect() || !page.toString().startsWith("http") || StringUtils.equalsIgnoreCase(page.getHost(), Uri.parse(StringUtils.defaultString(value.getUrl())).getHost())) {
            return false;
        }
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, page));
        return true;
    }

    /**
     * Adds only the extras whose values are non-null. The body is parsed as HTML and the intent is
     * typed text/html, so any app accepting that type may answer.
     */
    private Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        if (address != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }

        intent.setType("text/html");
        return intent;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SWebViewValue getValue() {
        return value;
    }

    @Override
    public void setValue(SWebViewValue value) {
        this.value = value;

        // Only a value whose code source is exactly Zip file takes the bundle path.
        if (isJsApiResume) {
            isJsApiResume = false;
        } else if ("Zip file".equals(value.getCodeSource())) {
            if (checkHTMLBundleExisting()) {                                     // file already exist
                showHtmlBundle();
            } else if (Utils.isConnected()) {                                             // file not found, but we can download it
                // The downloader receives this view and the zip URL. execute is called with a
                // single empty argument.
                HTMLBundleDownloader htmlBundleDownloader = new HTMLBundleDownloader(value.getZipFileUrl(), this);
                htmlBundleDownloader.execute("");
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle(Utils.getLocalString("alertErrorTitle"));
                alertDialog.setMessage("Can't download HTML bundle.");
                alertDialog.setButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                );
                alertDialog.show();
            }
        } else {
            startBrowser();
        }

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Listeners are ignored by this view.
     */
    @Override
    public void setSViewListener(SViewListener svlistner) {
    }

    @Override
    public boolean onBackButtonPressed() {
        // Returns true when a history step was taken. Returning false lets the caller handle the
        // back press.
        boolean f = canGoBack();
        if (f) {
            goBack();
        }
        return f;
    }


}
