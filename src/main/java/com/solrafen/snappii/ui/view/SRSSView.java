/*
 * Lists the items of an RSS feed, whose URL is the bound value's text, and opens a tapped item's
 * link in a web view form. The constructor reads the frame from the config entry for the given
 * control id and registers the view as its own item click listener. setValue notifies the listener
 * and starts DownloadRSS. DownloadRSS shows a progress dialog, fetches and parses the feed in the
 * background, then sets an RSSArrayAdapter or shows a warning when nothing was loaded. onItemClick
 * reads the RssItem at the tapped position from that adapter.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.rssfeeds.RSS;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.ui.adapters.RSSArrayAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SWebViewValue;

public class SRSSView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {
    private static final String TAG = SRSSView.class.getName();
    private SnappiiFrame frame;
    private String controlId;
    private SValue value;
    /**
     * Starts as the DUMMY listener, so setValue can call it before any listener is set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;


    public SRSSView(Context context, String controlId) {
        super(context);
        // The control id must exist in the app config, because its frame is read straight away.
        SnappiiButton controlConf = SnappiiApplication.getConfig().getControlById(controlId);
        this.controlId = controlId;
        this.frame = controlConf.getFrame();
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the RssItem objects set by DownloadRSS.
        RssItem rss = (RssItem) getAdapter().getItem(position);
        SWebViewValue value = new SWebViewValue();
        // The link is wrapped in a web view value with the id "web-item", inside a new form keyed
        // by this list's control id.
        value.setControlId("web-item");
        value.setUrl(rss.getLink());

        SFormValue form = new SFormValue(getControlId());
        form.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(form);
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
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // The listener is told of the change only when it asks to receive changes, and this
        // happens before the download starts.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
        DownloadRSS rssDownloader = new DownloadRSS();
        // Each call starts a new download task, using the value text as the feed URL.
        rssDownloader.execute(new String[]{value.getTextValue()});
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    private class DownloadRSS extends AsyncTask<String, Void, RssItem[]> {
        /**
         * Kept so that onPostExecute can name the URL in the warning.
         */
        private String url;
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // A failure to show the dialog is logged and leaves dialog null, and the guarded
                // dismiss in onPostExecute handles that.
                dialog = ProgressDialog.show(SRSSView.this.getContext(), "", Utils.getLocalString("loadingLabel"), true);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        @Override
        protected RssItem[] doInBackground(String... params) {
            RssItem[] items = null;
            // Any failure, such as a bad URL, a network error or a parse error, is logged and
            // returns null. A non-successful HTTP status also returns null.
            try {
                url = params[0];
                OkHttpClient httpClient = HttpClientFactory.createHttpClient();
                Request request = new Request.Builder().get().url(url).build();
                Response response = httpClient.newCall(request).execute();
                try {
                    if (response.isSuccessful()) {
                        RSS rssFeed = new RSS();
                        rssFeed.parse(response.body().byteStream());
                        items = rssFeed.getChannel().getItems();
                    }
                } finally {
                    // The response body is closed in finally, whether or not parsing succeeded.
                    response.body().close();
                }
            } catch (Exception exc) {
                Log.e(TAG, "On Download RSS error.", exc);
            }
            return items;
        }

        @Override
        protected void onPostExecute(RssItem[] result) {
            try {
                // A non-null result replaces the adapter even when it is empty, so an empty feed
                // clears the list and also triggers the warning.
                if (null != result) {
                    RSSArrayAdapter adapter = new RSSArrayAdapter(SRSSView.this.getContext(), result);
                    SRSSView.this.setAdapter(adapter);
                }
                // Null and zero-item results both show a warning with the localized error text,
                // then a space, then the URL.
                if ((null == result) || (0 == result.length)) {
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(SRSSView.this.getContext()).create();
                    alertDialog.setTitle("Warning");
                    alertDialog.setMessage(Utils.getLocalString("rssLoadingError") + ' ' + url);
                    alertDialog.show();
                }
            } catch (Exception exc) {
                Log.e(TAG, "On Download RSS post execute error.", exc);
            } finally {
                try {
                    // Dismissal is attempted even after an error, and a null dialog or a failed
                    // dismiss is logged as a warning.
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
        }
    }

}
