/*
 * Shows the values passed in the "shareItems" extra as a two-column staggered grid, or a styled
 * "No items for sharing" label when the list is empty. The share menu item copies the adapter's
 * items into an array and runs PrepareItemTask. That task shows a progress dialog, then works on a
 * background thread. File values become URIs, and HTTP ones are downloaded to local files first.
 * All other values become lines of text. Back on the UI thread it passes the task's own URI list
 * and text buffer to startSharing, which builds an ACTION_SEND or ACTION_SEND_MULTIPLE chooser
 * intent. Playback is stopped whenever the screen pauses.
 */
package com.solrafen.snappii.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.audio.AudioController;
import com.solrafen.snappii.audio.PlaybackSession;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.ui.adapters.ShareInputArrayAdapter;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShareInputListActivity extends Activity {
    public static final String TAG = ShareInputListActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    /**
     * Id of the configured control whose email address, subject and message are added to the share
     * intent when it is a ShareButton.
     */
    private String shareButtonId = null;
    private ShareInputArrayAdapter shareAdapter = null;
    /**
     * Set once in onCreate. When true, no adapter is ever attached, so onCreateOptionsMenu must
     * leave out the share item, because share() casts the adapter.
     */
    private boolean isShareEmpty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity_layout);
        ActionBar actionBar = getActionBar();
        actionBar.show();
        actionBar.setBackgroundDrawable(new ColorDrawable(SnappiiApplication.getConfig().getNavBarColor().toColor()));
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        // Precondition: the intent must carry extras with a "shareItems" list. A missing bundle or
        // list fails here or at isEmpty() below.
        List<SValue> shareItemsList = (List<SValue>) b.getSerializable("shareItems");
        shareButtonId = b.getString("shareButtonId");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        isShareEmpty = shareItemsList.isEmpty();
        Config config = SnappiiApplication.getConfig();
        if (isShareEmpty) {
            TextView emptyView = (TextView) findViewById(R.id.empty_view);
            emptyView.setText(Utils.getLocalString("shareEmpty", "No items for sharing"));
            emptyView.setBackgroundColor(config.getBackgroundColor().toColor());
            emptyView.setTextColor(config.getForegroundColor().toColor());
            // Requests the configured global font and passes "Verdana" to the helper as the
            // alternative name.
            Typeface typeFaceOneOf = StylingUtils.getTypeFaceOneOf(config.getGlobalFont(), "Verdana");
            emptyView.setTypeface(typeFaceOneOf);
            // Size is in raw pixels, scaled by the config's vertical factor; for example an
            // initial size of 16 with scaleY 1.5 gives 24 px.
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleY()));
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setBackgroundColor(config.getBackgroundColor().toColor());
            // The adapter gets its own copy of the list, separate from the deserialized one.
            shareAdapter = new ShareInputArrayAdapter(new ArrayList<>(shareItemsList));
            recyclerView.setAdapter(shareAdapter);
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            // GAP_HANDLING_NONE stops the layout manager from moving items around to close gaps
            // between the two columns.
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    public void share(String idSnappiiButton) {
        asyncPrepareAndStart(idSnappiiButton);
    }

    private void asyncPrepareAndStart(final String idSnappiiButton) {
        // Requires that onCreate attached a ShareInputArrayAdapter. The menu guard on isShareEmpty
        // keeps this path unreachable otherwise.
        List<SValue> items = ((ShareInputArrayAdapter) recyclerView.getAdapter()).getItems();
        SValue[] shareArray = null;
        // An empty list leaves shareArray null, and doInBackground then prepares nothing. The
        // chooser still opens with only the button's message, if there is one.
        if (!items.isEmpty()) {
            SValue[] copy = new SValue[items.size()];
            shareArray = items.toArray(copy);
        }
        // A fresh task is created per tap because an AsyncTask instance can execute only once.
        new PrepareItemTask(this, idSnappiiButton).execute(shareArray);
    }

    private void startSharing(final String idSnappiiButton, final List<Uri> shareUris, final StringBuilder shareText) {
        SnappiiButton btn = SnappiiApplication.getConfig().getControlById(idSnappiiButton);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // text/plain is the default type, which a single attached file's MIME type replaces below.
        intent.setType("text/plain");
        if (btn instanceof ShareButton) {
            ShareButton shareButton = (ShareButton) btn;
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{shareButton.getEmailAddress()});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareButton.getSubject());
            // The button message is appended after the item text lines that the task already
            // collected.
            shareText.append(shareButton.getMessage());
            shareText.append(System.getProperty(("line.separator")));
        }
        if (shareText.length() > 0) {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText.toString());
        }
        // With exactly one URI, the MIME type comes from the content resolver. If that returns
        // null, as can happen for file URIs, it is looked up from the path's extension; if both
        // fail, the type stays text/plain.
        if (shareUris.size() == 1) {
            intent.putExtra(android.content.Intent.EXTRA_STREAM, shareUris.get(0));
            ContentResolver resolver = getContentResolver();
            String type = resolver.getType(shareUris.get(0));
            if (type == null) {
                File file = new File(shareUris.get(0).getPath());
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(IOUtils.getFileExtension(file));
            }
            if (type != null) {
                intent.setType(type);
            }
        } else if (shareUris.size() > 1) {
            intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, new ArrayList<>(shareUris));
            intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
        }
        try {
            startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share")));
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "On the device does not have an application opens a message");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isShareEmpty) {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.share_activity_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.share_item:
                share(shareButtonId);
                result = true;
                break;
            default:
                break;
        }
        // Items not handled here fall through to the default handling.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any audio playing through the shared controller is stopped when this screen leaves the
        // foreground.
        PlaybackSession currentPlaying = AudioController.getInstance(this).getCurrentPlaying();
        if (currentPlaying != null) {
            currentPlaying.stop();
        }
    }

    /**
     * Collects share URIs and text off the UI thread. The two fields it fills in doInBackground
     * are only read in onPostExecute, after the background work has finished.
     */
    private class PrepareItemTask extends AsyncTask<SValue[], Void, Void> {
        private ProgressDialog dlg = null;
        private final List<Uri> shareUris = new ArrayList<>();
        private final StringBuilder shareText = new StringBuilder();

        private final Context context;
        private final FileManager fileManager;
        private final String buttonId;
        /**
         * Each task builds its own HTTP client for the downloads in downloadFile.
         */
        private final OkHttpClient httpClient = HttpClientFactory.createHttpClient();

        public PrepareItemTask(Context context, String idSnappiiButton) {
            this.context = context;
            fileManager = new FileManager(context);
            this.buttonId = idSnappiiButton;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate, non-cancelable-by-design progress dialog with an empty title.
            // onPostExecute dismisses it.
            dlg = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        }

        @Override
        protected Void doInBackground(SValue[]... params) {
            List<Uri> notPreparedUri = new ArrayList<>();
            // Null when the list was empty, in which case both loops are skipped.
            SValue[] checkedValues = params[0];
            if (checkedValues != null) {
                for (SValue shareItem : checkedValues) {
                    Uri shareItemUri = null;
                    // First pass: each file value yields at most one candidate URI, or, for some
                    // remote audio and video, a line of text instead.
                    if (shareItem instanceof SFileValue) {
                        SFileValue sFileValue = (SFileValue) shareItem;
                        if (sFileValue != null && StringUtils.isNotEmpty(sFileValue.getPath())) {
                            shareItemUri = Uri.parse(sFileValue.getPath());
                            // A path with no scheme or with the file scheme is used as it is. Any
                            // other scheme, such as http, is first looked up as a local copy
                            // through the application's FileManager.
                            if (StringUtils.isEmpty(shareItemUri.getScheme()) || "file".equals(shareItemUri.getScheme())) {
                                shareItemUri = Uri.parse(sFileValue.getPath());
                            } else {
                                FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
                                File image = fileManager.getFile(sFileValue.getPath());
                                // If a local copy exists, it is shared as a file URI. Audio or
                                // video with no local copy is shared as text. Any other file value
                                // keeps its remote URI for the download pass.
                                if (image.exists()) {
                                    shareItemUri = Uri.fromFile(image);
                                } else if (shareItem instanceof SAudioValue || shareItem instanceof SVideoValue) {
                                    shareItemUri = null;
                                    shareText.append(shareItem.toString() + System.getProperty("line.separator"));
                                }
                            }
                        }
                        if (shareItemUri != null) {
                            notPreparedUri.add(shareItemUri);
                        }
                    } else {
                        // Non-file values are shared as their toString() text, one per line.
                        shareText.append(shareItem.toString() + System.getProperty("line.separator"));
                    }
                }
                for (Uri shareUri : notPreparedUri) {
                    final String scheme = shareUri.getScheme();
                    if (scheme != null && scheme.startsWith("http")) {
                        // Uses this task's FileManager, created from the activity context, not the
                        // application-wide one used in the first pass.
                        File downloadedFile = downloadFile(shareUri);
                        if (downloadedFile == null) {
                            continue;
                        }
                        // File.toURI gives the "file:/..." form of the downloaded file's absolute
                        // path.
                        shareUri = Uri.parse(downloadedFile.toURI().toString());
                    } else if (StringUtils.isEmpty(scheme)) {
                        shareUri = Uri.parse("file://" + shareUri.getPath());
                    }
                    shareUris.add(shareUri);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            // Errors from dismissing the dialog are logged and swallowed, so sharing still starts.
            try {
                if (dlg.isShowing()) {
                    dlg.dismiss();
                }
            } catch (Exception e) {
                Log.e(TAG, "onPostExecute", e);
            }
            startSharing(buttonId, shareUris, shareText);
        }

        /**
         * Saves the URL's body to the file the file manager maps the URL to. On an error status or
         * an I/O error the error is logged, any partly written file is removed and null is returned.
         */
        private File downloadFile(Uri fileUri) {
            InputStream is = null;
            OutputStream os = null;
            final Request request = new Request.Builder().url(fileUri.toString()).build();
            // The destination file is whatever this FileManager maps the full URL string to.
            File resultFile = this.fileManager.getFile(fileUri.toString());
            try {
                com.squareup.okhttp.Response response = httpClient.newCall(request).execute();
                ResponseBody entity = response.body();
                is = entity.byteStream();
                // A non-2xx status is turned into an IOException so that it takes the same cleanup
                // path as a network error.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected response code " + response.code());
                }
                os = new FileOutputStream(resultFile);
                IoUtils.copyStream(is, os, null);
            } catch (
                    IOException e
                    ) {
                Log.e(TAG, "", e);
                // The file is deleted only if the output stream was opened, because before that
                // point nothing has been written to it.
                if (os != null) {
                    org.apache.commons.io.IOUtils.closeQuietly(os);
                    resultFile.delete();
                }
                return null;
            } finally {
                // Both streams are closed on every path. Closing os again after the catch has
                // closed it is harmless with closeQuietly.
                org.apache.commons.io.IOUtils.closeQuietly(os);
                org.apache.commons.io.IOUtils.closeQuietly(is);
            }
            return resultFile;
        }
    }
}
