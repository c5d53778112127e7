/*
 * Handles a browser button that may point at a downloadable file. The button config is looked up
 * by control id. A browser button flagged for file download has its URL fetched with
 * XLSXDownloader, and the result is opened in a viewing app. Any other control, or a browser
 * button without that flag, falls back to the inherited form-button click.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.XLSXDownloader;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.io.File;

public class SBrowserDownloadFileListener extends SFormButtonClick {
    private Context context;

    public SBrowserDownloadFileListener(Context context, String controlId, SFormValue formValue) {
        super(controlId, formValue);
        this.context = context;
    }

    @Override
    public void execute() {
        BrowserButton browserButton = BrowserButton.getBrowserControl(SnappiiApplication.getConfig().getControlById(getControlId()));
        if (browserButton != null && browserButton.isFileDownload()) {
            XLSXDownloader xlsxDownloader = new XLSXDownloader(context, browserButton.getUrl(), true) {
                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    // On success, the downloader's MIME type selects the viewer. resolveActivity
                    // is checked first, so a device without a matching app gets a toast instead of
                    // an ActivityNotFoundException.
                    if (!isHasErrors()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, getMimeType());
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "No viewers", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // After a failed download, the connection is checked again to tell a
                        // network error apart from having no connection at all.
                        String message = Utils.isConnected() ? Utils.getLocalString("networkErrorTitle", "Network error") : Utils.getLocalString("noInternetConnection", "No internet connection");
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            xlsxDownloader.execute();
        } else {
            super.execute();
        }
    }
}
