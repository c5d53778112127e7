/*
 * Downloads a shared report to a local file, then records it in the data source and/or opens it in
 * a viewer, depending on the requested actions. The constructor stamps the report name, picks the
 * destination file and hands the URL to FileDownloader. After the inherited download finishes,
 * onPostExecute saves the entry only when no error was flagged, and opens a chooser whether or not
 * the download succeeded. One Calendar, created on first use, feeds the file-name stamp and the
 * stored timestamp and date, so all three describe the same moment.
 */
package com.solrafen.snappii.asynctask;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.google.common.io.Files;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.activities.SplashScreen;
import com.solrafen.snappii.ui.view.SharedReport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SharedReportDownloader extends FileDownloader {
    private static final String TAG = SharedReportDownloader.class.getName();
    /**
     * The caller's object is changed in place: replaceTags rewrites report.name, so the caller
     * sees the stamped name too.
     */
    SharedReport report;
    /**
     * Read unconditionally in onPostExecute, so it must be non-null by then.
     */
    Set<SharedReport.Action> postActions;
    private static final String TIMESTAMP_TAG = "TIMESTAMP";

    /**
     * Set on first use by getReportTimeStamp and never reset. The first use is the constructor's
     * replaceTags, so every later stamp reuses that instant.
     */
    private Calendar timeStamp = null;

    public SharedReportDownloader(Context pContext, SharedReport pReport, Set<SharedReport.Action> pPostActions, boolean pShowProgressDlg) {
        super(pContext, pReport.url, pShowProgressDlg);
        report = pReport;

        // Must run before the destination path is built, because the path uses report.name, e.g.
        // "Sales TIMESTAMP.pdf" becomes "Sales <yyyy-MM-dd HH-mm>.pdf".
        replaceTags();

        String reportFileName = fileManager.getFileStorageDir() + File.separator + report.name;
        reportFileName = FileManager.getNearestAvailableName(reportFileName);
        File resultFile = new File(reportFileName);
        setDst(resultFile);

        postActions = pPostActions;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // Saving is skipped after a failed download, but the VIEW step below has no such check and
        // runs even when errors were reported.
        if (postActions.contains(SharedReport.Action.SAVE) && !isHasErrors())
            saveReportToDataSource(file);

        if (postActions.contains(SharedReport.Action.VIEW))
            viewReport(file);
    }

    private void replaceTags() {
        // replaceAll reads the tag as a regex, but "TIMESTAMP" has no special characters and the
        // replacement holds only digits, dashes and a space, so every occurrence is swapped
        // literally.
        report.name = report.name.replaceAll(TIMESTAMP_TAG, getReportPrettyTimeStamp());
    }

    /**
     * Saves report local url, isComplete, reportId fields in Database,
     * associated with report url and formId
     *
     * @param resultFile - valid local file
     */
    private void saveReportToDataSource(File resultFile) {
        String timeStamp = getReportSystemTimeStamp();
        String date = getReportDate();
        String formName = SnappiiApplication.getConfig().getControlById(report.formId).getTitle();

        Map<String, String> values = new HashMap<>();
        int resId = -1;

        switch (report.type) {
            case PDF:
                resId = R.drawable.document_pdf;
                break;
            case XLS:
                resId = R.drawable.document_xls;
                break;
            case INVALID:
                resId = 0;
                break;
            default:
                break;
        }

        String iconUri = "drawable://" + resId;

        // The stored name comes from the actual destination file, not report.name, so the path
        // returned by getNearestAvailableName is what gets saved; a file without an extension
        // yields the base name with no trailing dot.
        String fileBaseName = Files.getNameWithoutExtension(resultFile.getPath());
        String extension = Files.getFileExtension(resultFile.getPath());

        String reportName = fileBaseName +
                (StringUtils.isNotEmpty(extension) ? "." + extension : "");

        values.put("formId", report.formId);
        values.put("reportName", reportName);
        values.put("reportContentType", report.type.getValue());
        values.put("reportContentTypeEnum", report.type.getTitle());
        values.put("formName", formName);
        values.put("timestamp", timeStamp);
        values.put("date", date);
        values.put("icon", iconUri);
        values.put("reportUrl", report.url);
        values.put("localPath", resultFile.getPath());
        values.put("isComplete", String.valueOf(report.isComplete));
        values.put("reportId", String.valueOf(report.reportId));

        try {
            DataSourceManager.getInstance().add(-1, values);

        } catch (Exception e) {
            Log.e(TAG, "on saveReportToDataSource", e);
        }
    }

    private Calendar getReportTimeStamp() {
        if (timeStamp == null)
            timeStamp = Calendar.getInstance();
        return timeStamp;
    }

    private String getReportPrettyTimeStamp() {
        // Used only for the file name, with a dash between hour and minute, so 14:37 renders as
        // "14-37".
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US);
        outFormat.setTimeZone(TimeZone.getDefault());
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private String getReportSystemTimeStamp() {
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.0000000Z", Locale.US);
        // getAvailableIDs(0) lists zone IDs whose raw offset is zero, and the first is used.
        // Seconds are a literal 00, and the unquoted Z appends that zone's numeric offset.
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private String getReportDate() {
        // Same zone as the system stamp, but the time fields are literal, so only the calendar day
        // varies and the time reads T00:00:00.0000000 followed by the offset.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000Z", Locale.US);
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private void viewReport(File file) {
        try {
            filterAppAndShowChooser(Intent.ACTION_VIEW, report.type.getValue(), file);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.toString());
            Toast.makeText(context, "No viewers", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Excludes this app's SplashScreen and pins one intent to the package of each other resolving
     * activity. The first becomes the chooser target and the rest go into EXTRA_INITIAL_INTENTS,
     * so with resolvers A, SplashScreen and B, A is the target and B the only extra.
     */
    private void filterAppAndShowChooser(String action, String type, File file) {
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent shareIntent = new Intent(action);
        shareIntent.setDataAndType(Uri.fromFile(file), type);
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        // Thrown here when nothing resolves, and again below when SplashScreen was the only
        // resolver, so viewReport shows the same toast in both cases.
        if (resInfo.isEmpty()) {
            throw new ActivityNotFoundException("No viewers");
        }
        for (ResolveInfo resolveInfo : resInfo) {
            String activityName = resolveInfo.activityInfo.name;
            if (activityName.equals(SplashScreen.class.getName()))
                continue;
            Intent targetedShareIntent = new Intent(action);
            targetedShareIntent.setDataAndType(Uri.fromFile(file), type);
            targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName);
            targetedShareIntents.add(targetedShareIntent);
        }
        if (targetedShareIntents.isEmpty()) {
            throw new ActivityNotFoundException("No viewers");
        }
        // remove(0) takes the target out of the list so it is not repeated among the initial
        // intents; the list is known non-empty at this point.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "");
        chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()])
        );
        context.startActivity(chooserIntent);
    }
}
