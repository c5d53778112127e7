/*
 * Shows a list of form reports and lets the user open one. A click first passes through
 * checkIsReportComplete, which for an unfinished report asks the requestor for its link, stores it
 * and retries the click. openReport then either downloads the file when there is no local copy or
 * offers a View/Share dialog that hands the file to another app through an intent. Report state
 * lives in the item's raw values (isComplete, reportId, reportUrl, localPath, reportContentType)
 * and is written back to the data source with id -1 after each of these changes, so later passes
 * see it. Deleting a row also tries to delete its local file.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.FileDownloader;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FormReportListView extends SAdvancedListView {
    public static final String TAG = FormReportListView.class.getSimpleName();

    public static SView createView(Context context, FormReportList control, DatasourceItem datasourceItem, NewSnappiiRequestor requestor) {
        FormReportListView view = new FormReportListView(context, control, datasourceItem);
        return view;
    }

    FormReportListView(Context context, FormReportList control, DatasourceItem datasourceItem) {
        super(context, control, datasourceItem);
    }

    /**
     * Opens the file in an app registered for ACTION_VIEW with the given MIME type; with no such
     * app, startActivity throws ActivityNotFoundException and the user sees a toast instead.
     */
    private void viewReport(String localPath, String reportContentType) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(localPath)), reportContentType);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());

            Toast.makeText(getContext(), "No viewers", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers the file to apps accepting ACTION_SEND of that MIME type, passing the file URI as
     * EXTRA_STREAM; the no-receiver case is handled the same way as in viewReport.
     */
    private void shareReport(String localPath, String reportContentType) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(reportContentType);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(localPath)));
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());

            Toast.makeText(getContext(), "No receivers", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onItemClick(final int position) {
        // Clicks do nothing while the adapter is in its data source error state.
        if (!getAdapter().isDataSourceError()) {
            openReport(getAdapter().getItem(position), position);
        }
    }

    private void openReport(final DatasourceItem item, final int position) {
        // An unfinished report returns false here and is handled asynchronously by
        // checkIsReportComplete, so nothing more happens on this pass.
        if (checkIsReportComplete(item, position)) {
            Map<String, SValue> values = item.getValues();
            SValue localPathValue = values.get("localPath");
            final String localPath = localPathValue.getTextValue();
            // A missing path or a deleted file starts a download. The download opens
            // the report again, so the second pass reaches the dialog.
            if (StringUtils.isEmpty(localPath) || !IOUtils.isFileExists(localPath)) {
                downloadReport(item, position);
            } else {
                // reportContentType is the MIME type used by both the view and the share intent.
                final String reportContentType = values.get("reportContentType").getTextValue();

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                CharSequence[] variants = {Utils.getLocalString("viewReport", "View"),
                        Utils.getLocalString("shareReport", "Share")

                };
                // Item 0 (View) is preselected and no listener is given, so tapping a choice only
                // moves the check mark; the action runs when OK is pressed.
                builder.setSingleChoiceItems(variants, 0, null /* do nothing */);

                builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Position 0 maps to view and 1 to share, in the order of the
                                // variants array.
                                int checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                                if (checkedItem == 0) {
                                    viewReport(localPath, reportContentType);
                                    dialog.dismiss();
                                } else if (checkedItem == 1) {
                                    shareReport(localPath, reportContentType);
                                    dialog.dismiss();
                                }
                            }
                        });

                builder.show();
            }
        }
    }

    private void downloadReport(final DatasourceItem item, final int position) {
        // Fetches the file at the item's reportUrl asynchronously; the result arrives in
        // onPostExecute.
        FileDownloader fd = new FileDownloader(getContext(),
                item.getRawValues().get("reportUrl"), true) {
            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                DataSource dataSources = SnappiiApplication.getConfig().getDataSourceById(-1);
                // Recording the downloaded path as localPath and persisting it lets later clicks
                // open the file directly instead of downloading again.
                DataSourceUtils.fillDataSourceItem(dataSources, item, "localPath", file.getPath());
                try {
                    DataSourceManager.getInstance().update(Integer.valueOf(-1),
                            item.getPrimaryKey(), item.getRawValues());
                } catch (Exception e) {
                    // A failed update is only logged; the in-memory item already holds localPath,
                    // so the reopen below still works.
                    Log.e(TAG, e.getMessage(), e);
                }
                // localPath is now set, so this pass shows the view/share dialog. The item is
                // passed on, as the update reloads the list.
                openReport(item, position);
            }
        };

        fd.execute();
    }

    private boolean checkIsReportComplete(final DatasourceItem item, final int position) {
        // A missing isComplete key counts as complete; otherwise Boolean.parseBoolean accepts only
        // the text "true" in any case, so "false", "" or "yes" all mark the report unfinished.
        boolean isComplete = true;
        if (item.getRawValues().containsKey("isComplete")) {
            isComplete = Boolean.parseBoolean(item.getRawValues().get("isComplete"));
        }

        if (!isComplete) {
            String reportId = item.getRawValues().get("reportId");

            // The link request is asynchronous; this method returns false before either callback
            // runs.
            NewSnappiiRequestor requestor = getRequestor();
            try {
                requestor.getReportLink(reportId, new AsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        DataSource dataSources = SnappiiApplication.getConfig().getDataSourceById(-1);
                        // Storing the link, marking the report complete and emptying localPath
                        // makes the retried click take the download branch of openReport, so an
                        // older local file is not opened.
                        DataSourceUtils.fillDataSourceItem(dataSources, item, "reportUrl", result);
                        DataSourceUtils.fillDataSourceItem(dataSources, item, "isComplete", String.valueOf(true));
                        DataSourceUtils.fillDataSourceItem(dataSources, item, "localPath", "");
                        try {
                            DataSourceManager.getInstance().update(Integer.valueOf(-1),
                                    item.getPrimaryKey(), item.getRawValues());
                            // Re-runs the click through the adapter position, which now finds
                            // isComplete true and proceeds to openReport.
                            onItemClick(position);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            // A failure to persist or reopen is shown through the same "not ready"
                            // dialog as a failed request.
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        new AlertDialog.Builder(getContext())
                                .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                                .setMessage("Report is not ready. Try again later").show();
                    }
                });
            } catch (Exception e) {
                // A synchronous exception from getReportLink shows a generic loading error
                // instead; the method still returns false.
                new AlertDialog.Builder(getContext())
                        .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                        .setMessage("Report loading error")
                        .setTitle(Utils.getLocalString("error", "Error"))
                        .show();
            }

        }
        return isComplete;
    }

    @Override
    public void onItemDelete(CellViewAdapter adapter, int position) {
        // The item is read before the base deletion so that the position still refers to it; its
        // local file is then removed, and a failed delete, including a missing file, is only
        // logged.
        DatasourceItem item = adapter.getItem(position);
        super.onItemDelete(adapter, position);
        SValue localPathValue = item.getValues().get("localPath");
        String localPath = localPathValue.getTextValue();
        File file = new File(localPath);
        if (!file.delete()) {
            Log.e(TAG, "Error delete file " + localPath);
        }
    }

    @Override
    protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter eventListEditAdapter) {
        FormReportList control = (FormReportList) getAdvancedControl();
        // Grouping by date is taken from the FormReportList control.
        return new FormReportAdapter(context, this, eventListEditAdapter, control.isGroupByDate());
    }
}
