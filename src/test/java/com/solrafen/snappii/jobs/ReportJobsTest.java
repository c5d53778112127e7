/*
 * Robolectric tests of the app's reporting features, run with the PDF renderer shadows so pages
 * can be drawn on the host. They check that charts group and aggregate data-source rows and that
 * stored form reports can be listed, opened and shared. They also cover XLSX uploads and their
 * errors, filling, signing and submitting a PDF form, PDFs opened from other apps, and the PDF
 * button and tab. Helpers build XLSX files by hand, rewrite stored report rows to look unfinished,
 * and add PDF form fields by long press.
 */
package com.solrafen.snappii.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.SharedReportDownloader;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SharedReport;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19-22: charts, the form reports list, XLSX data upload and PDF forms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfRendererOnHost.class, PdfRendererOnHost.PageOnHost.class})
public class ReportJobsTest {
    // The PDF the stub server serves; the PDF button's download must match it byte for byte.
    private final File sample = new File("stubs/server/data/files/sample.pdf");
    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void chartsGroupAndAggregateTheirDataSourceRows() {
        app.launch(false);
        app.more("Charts");
        // Y values of the first series in the order of its points: five points, joined by lines.
        Line line = app.find(LineChartView.class).getLineChartData().getLines().get(0);
        assertTrue(line.hasLines());
        assertEquals("[4.5, 18.0, 0.0, 6.0, 12.0]", ys(line));

        app.tap("Price by category");
        ColumnChartData columns = app.find(ColumnChartView.class).getColumnChartData();
        // The second column is Museum, whose value is 30. The first column's label names the
        // chart, its category and the value, 10.5.
        assertEquals("Museum", new String(columns.getAxisXBottom().getValues().get(1).getLabelAsChars()));
        assertEquals(30f, columns.getColumns().get(1).getValues().get(0).getValue(), 0);
        assertEquals("Price by category: Cafe 10.5", new String(columns.getColumns().get(0).getValues().get(0).getLabelAsChars()));
        app.back().tap("Places by category");
        List<Float> counts = new ArrayList<Float>();
        for (Column column : app.find(ColumnChartView.class).getColumnChartData().getColumns()) {
            counts.add(column.getValues().get(0).getValue());
        }
        // Number of places in each category, five in all.
        assertEquals("[2.0, 2.0, 1.0]", counts.toString());

        app.back().tap("Share by category");
        List<SliceValue> slices = app.find(PieChartView.class).getPieChartData().getValues();
        // Museum's 30 out of about 40.5 in total gives 74.07%, rounded to two decimals.
        assertEquals("Museum 74.07%", new String(slices.get(1).getLabelAsChars()));
        String screen = app.screenText();
        // The legend lists the categories in the order Cafe, Museum, Park.
        assertTrue(screen, screen.contains("Cafe\nMuseum\nPark"));

        app.back().tap("Price against rating");
        line = app.find(LineChartView.class).getLineChartData().getLines().get(0);
        // A scatter chart: points without connecting lines. The second point has rating 4.8 on x
        // and price 18 on y.
        assertFalse(line.hasLines());
        assertEquals(4.8f, line.getValues().get(1).getX(), 0.001);
        assertEquals(18f, line.getValues().get(1).getY(), 0);
    }

    /** The main form's reports, stored when it is sent; one the server had not finished is fetched by getReportLink. */
    @Test
    public void aSentFormsReportsAreListedOpenedAndShared() throws Exception {
        app.launch(false);
        app.fill("Full name", "Ann Lee");
        ViewPager pages = app.find(ViewPager.class);
        // The last page of the main form holds Send.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        app.settle();
        // Send, Ok to confirm, then OK to close the result.
        app.tap("Send").tap("Ok").tap("OK");
        // Makes both stored reports look unfinished; only the XLSX gets a report id to query the
        // server with.
        unfinished("Forms.pdf", null);
        unfinished("Forms.xlsx", "99");
        app.more("Reports");
        // Each list row shows the report name and then the form title.
        assertTrue(app.screenText(), app.screenText().contains("Forms.pdf\nEvery input"));
        openReport("Forms.xlsx", "Report is not ready. Try again later");
        app.tap("OK");

        openReport("Forms.pdf", "Share");
        // Share from the report's actions, then Ok.
        app.tapRow("Share").tap("Ok");
        Intent share = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared file is read back through its stream URI's path, and its text is extracted
        // with PDFBox.
        File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(textOf(shared), textOf(shared).contains("Full name: Ann Lee"));
        // After it was downloaded, the PDF report's stored row is marked complete again.
        assertEquals("true", report("Forms.pdf").getRawValues().get("isComplete"));

        openReport("Forms.pdf", "Share");
        // Confirming without choosing Share sends a view intent for the same local file.
        app.tap("Ok");
        Intent view = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(shared), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void anXlsxFileIsAppendedToTheDataSource() throws Exception {
        // A header row followed by two data rows.
        uploadXlsx("places.xlsx", new String[][] {{"Title", "Category", "Price"}, {"Tea House", "Cafe", "3"}, {"City Zoo", "Park", "20"}});
        assertEquals("Your file was uploaded successfully", ShadowToast.getTextOfLatestToast());
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(2);
        List<String> titles = new ArrayList<String>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            titles.add(item.getValues().get("title").getTextValue());
        }
        // The five places already stored plus the two uploaded rows.
        assertEquals(7, titles.size());
        assertTrue(titles.toString(), titles.contains("Tea House") && titles.contains("City Zoo") && titles.contains("Corner Cafe"));
    }

    @Test
    public void uploadErrorsTellTheReason() throws Exception {
        // "cheap" is not a number, so the Price column fails the type check.
        uploadXlsx("prices.xlsx", new String[][] {{"Title", "Price"}, {"Tea House", "cheap"}});
        assertEquals("The file contains columns with invalid type of data:  Price", ShadowToast.getTextOfLatestToast());
        // "Title" and "title" count as the same column.
        uploadXlsx("twice.xlsx", new String[][] {{"Title", "title"}, {"Tea House", "Tea"}});
        assertEquals("The file contains duplicated columns:  title", ShadowToast.getTextOfLatestToast());
        // Only the start of the message is checked, since the list of missing columns goes on.
        uploadXlsx("other.xlsx", new String[][] {{"Colour", "Size"}, {"Red", "L"}});
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The file doesn't contain columns:  Title, Description"));
        // The content is the same zip layout as the accepted files; only the name's extension
        // differs.
        uploadXlsx("places.csv", new String[][] {{"Title"}, {"Tea House"}});
        assertEquals("The file format is invalid. Please use excel spreadsheet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPdfFormIsFilledSignedSubmittedAndItsReportOpened() throws Exception {
        app.launch(false);
        // Registers a PDF viewer so that the submitted form's report can be handed to it.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        packages.addIntentFilterForActivity(viewer, pdf);
        app.more("PDF form");
        addTextField("Name", "Ann Lee");
        addField("Signature");
        // Clicking the second field, the signature, opens the signing screen.
        fields().get(1).performClick();
        app.settle();
        // Writes the current screen to a temporary PNG; nothing checks it.
        app.screenshot(File.createTempFile("sign", ".png").getPath());
        View sign = app.current().findViewById(R.id.sign_view);
        // One stroke from (10, 10) to (60, 40), with events at 0, 10 and 20 ms.
        sign.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sign.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        sign.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        app.tap("Done");
        // The signature field's value becomes the path of the saved PNG.
        assertTrue(app.find(PdfViewer.class).getValue().getPdfFormFields().get(1).value.endsWith(".png"));
        app.tap("Submit");

        String sent = app.server().getData().submissions.get(0).toString();
        assertTrue(sent, sent.contains("{\"name\":\"Name\",\"type\":\"text\",\"value\":\"Ann Lee\"}"));
        // The signature is sent as an image whose value names the attached file. The field name
        // signature2 comes from the app, not from the test.
        assertTrue(sent, sent.contains("{\"name\":\"signature2\",\"type\":\"image\",\"value\":\"AttachedFile0\"}"));
        // The last outside intent is a chooser wrapping the view intent, aimed at the registered
        // viewer's package.
        Intent opened = app.outside.get(app.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(viewer.getPackageName(), opened.getPackage());
        // The filled PDF holds the Name value in its AcroForm, and its first page has at least one
        // XObject for the signature image.
        PDDocument filled = Loader.loadPDF(new File(opened.getData().getPath()));
        assertEquals("Ann Lee", filled.getDocumentCatalog().getAcroForm().getField("Name").getValueAsString());
        assertTrue(filled.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        filled.close();

        app.back().more("Launchers");
        app.tap("Form reports (button)");
        assertTrue(app.screenText(), app.screenText().contains("PDF form.pdf\nPDF form"));
    }

    @Test
    @Config(application = DeviceWithStorage.class)
    public void aPdfFromAnotherAppOpensInTheImportForm() throws Exception {
        // The PDF sits outside the app's folders, as a download would. Its view intent is aimed at
        // the splash activity, as if another app had opened it.
        File pdf = new File(Files.createTempDirectory("download").toFile(), "contract.pdf");
        FileUtils.copyFile(new File("stubs/server/data/files/form.pdf"), pdf);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        app.open(intent.setClass(RuntimeEnvironment.getApplication(), com.solrafen.snappii.ui.activities.SplashScreen.class));
        PdfViewer viewer = app.find(PdfViewer.class);
        assertTrue(viewer.getValue().getPath().endsWith("contract.pdf"));
        // The first page was drawn, through the shadow renderer, into the viewer's first image.
        assertTrue(AppRunner.all(viewer, ImageView.class, new ArrayList<ImageView>()).get(0).getDrawable() != null);
        addTextField("Name", "Bo Chen");
        assertEquals("Bo Chen", viewer.getValue().getPdfFormFields().get(0).value);
    }

    /** The PDF button hands the downloaded document to a viewer; the PDF tab shows it in the web viewer. */
    @Test
    public void thePdfButtonAndThePdfTabShowTheDocument() throws Exception {
        app.launch(false);
        app.more("Launchers");
        app.tap("PDF button");
        // The PDF button downloads the document and sends a view intent for the local copy.
        Intent view = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(FileUtils.contentEquals(new File(view.getData().getPath()), sample));

        app.back().more("PDF");
        // The PDF tab loads an online document viewer's URL, with the server's file URL appended.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + app.server().getBaseUrl() + "/files/sample.pdf",
                shadowOf(AppRunner.all(app.current().getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0)).getLastLoadedUrl());
    }

    /** A PDF the server no longer has is not handed to a viewer. */
    @Test
    public void aPdfTheServerLacksIsNotHandedToAViewer() throws Exception {
        // A copy of the stub server data without sample.pdf, served in place of the original.
        File data = new File("target/pdf-missing/data");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        new File(data, "files/sample.pdf").delete();
        app.serve(data);
        app.launch(false);
        app.more("Launchers");
        app.tap("PDF button");
        // No intent sent outside may be ACTION_VIEW.
        for (Intent sent : app.outside) {
            assertFalse(Intent.ACTION_VIEW.equals(sent.getAction()));
        }
    }

    /** A report that fails to download is not stored as a report of its form. */
    @Test
    public void aReportThatFailsToDownloadIsNotStored() throws Exception {
        app.launch(false);
        // A PDF report whose URL the server cannot serve.
        SharedReport lost = new SharedReport();
        lost.name = "Lost.pdf";
        lost.url = app.server().getBaseUrl() + "/files/lost.pdf";
        lost.formId = "tab-form";
        lost.type = SharedReport.Type.PDF;
        // The SAVE action alone asks the downloader to store the report, not to open or share it.
        new SharedReportDownloader(app.current(), lost, EnumSet.of(SharedReport.Action.SAVE), false).execute();
        app.settle();
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(-1);
        // Nothing may appear among the stored reports.
        assertEquals(0, DataSourceManager.getInstance().selectSync(query).getItems().size());
    }

    /** A device whose user granted storage: files the app keeps live outside its private data folder. */
    public static class DeviceWithStorage extends SnappiiApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate so the app's startup already sees mounted storage and the
            // granted permission.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(this).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            super.onCreate();
        }
    }

    /** Taps the report row until the app answers: the list may still be refilling from storage when first tapped. */
    private void openReport(String name, String answer) {
        // Taps at most five times and stops once the answer is visible. If it never appears, this
        // returns and the caller's next step fails.
        for (int i = 0; i < 5 && !app.screenText().contains(answer); i++) {
            app.tap(name);
        }
    }

    /** The stored report row of that name (data source -1). */
    private DatasourceItem report(String name) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(-1);
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            // The stored row's reportName is the report's file name.
            if (name.equals(item.getRawValues().get("reportName"))) {
                return item;
            }
        }
        throw new IllegalStateException("no report " + name);
    }

    /** The server's answer had called the report not complete (under the given id, if one is given). */
    private void unfinished(String name, String reportId) throws Exception {
        DatasourceItem row = report(name);
        // The raw values are changed in place, then written back by the row's primary key.
        row.getRawValues().put("isComplete", "false");
        if (reportId != null) {
            row.getRawValues().put("reportId", reportId);
        }
        DataSourceManager.getInstance().update(-1, row.getPrimaryKey(), row.getRawValues());
    }

    /** The main form's "Upload XLSX to Places" button, with the file picked in another app. */
    private void uploadXlsx(String name, String[][] rows) throws Exception {
        // Launches only on the first call, so that repeated uploads in one test reuse the same
        // screen.
        if (app.current() == null) {
            app.launch(false);
            ViewPager pager = app.find(ViewPager.class);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            app.settle();
        }
        app.tap("Upload XLSX to Places");
        app.tapRow("Select from another app");
        // A minimal XLSX: a zip holding only the first sheet, with every cell as an inline string,
        // so no shared-strings part is needed.
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
        StringBuilder sheet = new StringBuilder("<worksheet><sheetData>");
        for (String[] row : rows) {
            sheet.append("<row>");
            for (String cell : row) {
                sheet.append("<c t=\"inlineStr\"><is><t>").append(cell).append("</t></is></c>");
            }
            sheet.append("</row>");
        }
        zip.write(sheet.append("</sheetData></worksheet>").toString().getBytes("UTF-8"));
        zip.close();
        // Answers the last outside intent, the file pick, with the file's URI as if another app
        // had returned it.
        app.answer(app.current(), app.outside.get(app.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** A long press on the first page offers the kinds of field to add there. */
    private void addField(String kind) {
        // The viewer's first ImageView is the first page's image.
        AppRunner.all(app.find(PdfViewer.class), ImageView.class, new ArrayList<ImageView>()).get(0).performLongClick();
        app.settle();
        app.tapRow(kind);
    }

    private void addTextField(String name, String value) {
        addField("Text");
        // Names the new field in the dialog, then types the value into the last field view, the
        // one just added.
        app.find(EditText.class).setText(name);
        app.tap("OK");
        List<View> fields = fields();
        ((EditText) fields.get(fields.size() - 1)).setText(value);
        app.settle();
    }

    /** The field views over the first page. */
    private List<View> fields() {
        // The page image's parent holds the image at child 0 and the fields after it, so the loop
        // starts at 1.
        ViewGroup page = (ViewGroup) AppRunner.all(app.find(PdfViewer.class), ImageView.class, new ArrayList<ImageView>()).get(0).getParent();
        List<View> fields = new ArrayList<View>();
        for (int i = 1; i < page.getChildCount(); i++) {
            fields.add(page.getChildAt(i));
        }
        return fields;
    }

    // Y values in point order, as List.toString text.
    private static String ys(Line line) {
        List<Float> ys = new ArrayList<Float>();
        for (PointValue point : line.getValues()) {
            ys.add(point.getY());
        }
        return ys.toString();
    }

    // Extracts the PDF's text and closes the document even if extraction fails.
    private static String textOf(File pdf) throws Exception {
        PDDocument doc = Loader.loadPDF(pdf);
        try {
            return new PDFTextStripper().getText(doc);
        } finally {
            doc.close();
        }
    }
}
