package com.solrafen.snappii.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.SharedReportDownloader;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SharedReport;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19-22: charts, the form reports list, XLSX data upload and PDF forms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfRendererOnHost.class, PdfRendererOnHost.PageOnHost.class})
public class ReportJobsTest {
    private StubServer server;
    private final AppRunner app = new AppRunner();

    /** The server's data with the PDF form template (a "Name" field) and a sample PDF the definition links to. */
    @Before
    public void startServer() throws Exception {
        File dir = Files.createTempDirectory("report-jobs").toFile();
        FileUtils.copyDirectory(new File("stubs/server/data"), dir);
        File apps = new File(dir, "apps.json");
        String root = dir.toPath().relativize(new File("").getAbsoluteFile().toPath()) + "/";
        FileUtils.writeStringToFile(apps, FileUtils.readFileToString(apps, "UTF-8").replace("../../../", root), "UTF-8");
        pdfForm(new File(dir, "files/form.pdf"));
        pdfForm(new File(dir, "files/sample.pdf"));
        server = new StubServer(8080, dir).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void chartsGroupAndAggregateTheirDataSourceRows() {
        app.launch(false);
        app.tap("More");
        tapItem("Charts");
        Line line = first(root(), LineChartView.class).getLineChartData().getLines().get(0);
        assertTrue(line.hasLines());
        assertEquals("[4.5, 18.0, 0.0, 6.0, 12.0]", ys(line));

        app.tap("Price by category");
        ColumnChartData columns = first(root(), ColumnChartView.class).getColumnChartData();
        assertEquals("Museum", new String(columns.getAxisXBottom().getValues().get(1).getLabelAsChars()));
        assertEquals(30f, columns.getColumns().get(1).getValues().get(0).getValue(), 0);
        assertEquals("Price by category: Cafe 10.5", new String(columns.getColumns().get(0).getValues().get(0).getLabelAsChars()));
        app.back().tap("Places by category");
        List<Float> counts = new ArrayList<Float>();
        for (Column column : first(root(), ColumnChartView.class).getColumnChartData().getColumns()) {
            counts.add(column.getValues().get(0).getValue());
        }
        assertEquals("[2.0, 2.0, 1.0]", counts.toString());

        app.back().tap("Share by category");
        List<SliceValue> slices = first(root(), PieChartView.class).getPieChartData().getValues();
        assertEquals("Museum 74.07%", new String(slices.get(1).getLabelAsChars()));
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Cafe\nMuseum\nPark"));

        app.back().tap("Price against rating");
        line = first(root(), LineChartView.class).getLineChartData().getLines().get(0);
        assertFalse(line.hasLines());
        assertEquals(4.8f, line.getValues().get(1).getX(), 0.001);
        assertEquals(18f, line.getValues().get(1).getY(), 0);
    }

    @Test
    public void storedReportsAreListedOpenedAndSharedOnceTheServerHasThem() throws Exception {
        app.launch(false);
        storeMainFormReport("Every input.pdf", "1", true);
        storeMainFormReport("Draft.pdf", "7", false);
        app.tap("More");
        tapItem("Reports");
        assertTrue(app.screenText(), app.screenText().contains("Every input.pdf\nEvery input"));
        openReport("Draft.pdf", "Report is not ready. Try again later");
        app.tap("OK");

        openReport("Every input.pdf", "Share");
        tapItem("Share");
        app.tap("Ok");
        Intent share = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Every input.pdf", shared.getName());
        assertEquals("", nameIn(Uri.fromFile(shared)));

        openReport("Every input.pdf", "Share");
        app.tap("Ok");
        Intent view = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void anXlsxFileIsAppendedToTheDataSource() throws Exception {
        uploadXlsx("places.xlsx", new String[][] {{"Title", "Category", "Price"}, {"Tea House", "Cafe", "3"}, {"City Zoo", "Park", "20"}});
        assertEquals("Your file was uploaded successfully", ShadowToast.getTextOfLatestToast());
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(2);
        List<String> titles = new ArrayList<String>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            titles.add(item.getValues().get("title").getTextValue());
        }
        assertEquals(7, titles.size());
        assertTrue(titles.toString(), titles.contains("Tea House") && titles.contains("City Zoo") && titles.contains("Corner Cafe"));
    }

    @Test
    public void uploadErrorsTellTheReason() throws Exception {
        uploadXlsx("prices.xlsx", new String[][] {{"Title", "Price"}, {"Tea House", "cheap"}});
        assertEquals("The file contains columns with invalid type of data:  Price", ShadowToast.getTextOfLatestToast());
        uploadXlsx("twice.xlsx", new String[][] {{"Title", "title"}, {"Tea House", "Tea"}});
        assertEquals("The file contains duplicated columns:  title", ShadowToast.getTextOfLatestToast());
        uploadXlsx("other.xlsx", new String[][] {{"Colour", "Size"}, {"Red", "L"}});
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The file doesn't contain columns:  Title, Description"));
        uploadXlsx("places.csv", new String[][] {{"Title"}, {"Tea House"}});
        assertEquals("The file format is invalid. Please use excel spreadsheet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPdfFormIsFilledSubmittedAndItsReportOpened() throws Exception {
        app.launch(false);
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        packages.addIntentFilterForActivity(viewer, pdf);
        app.tap("More");
        tapItem("PDF form");
        addTextField("Name", "Ann Lee");
        app.tap("Submit");

        String sent = server.getData().submissions.get(0).toString();
        assertTrue(sent, sent.contains("{\"name\":\"Name\",\"type\":\"text\",\"value\":\"Ann Lee\"}"));
        Intent chooser = app.outside.get(app.outside.size() - 1);
        Intent opened = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(viewer.getPackageName(), opened.getPackage());
        assertEquals("Ann Lee", nameIn(opened.getData()));
    }

    @Test
    @Config(application = DeviceWithStorage.class)
    public void aPdfFromAnotherAppOpensInTheImportForm() throws Exception {
        File pdf = pdfForm(new File(Files.createTempDirectory("download").toFile(), "contract.pdf"));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        app.open(intent.setClass(RuntimeEnvironment.getApplication(), com.solrafen.snappii.ui.activities.SplashScreen.class));
        PdfViewer viewer = first(root(), PdfViewer.class);
        assertTrue(viewer.getValue().getPath().endsWith("contract.pdf"));
        assertTrue(first(viewer, ImageView.class).getDrawable() != null);
        addTextField("Name", "Bo Chen");
        assertEquals("Bo Chen", viewer.getValue().getPdfFormFields().get(0).value);
    }

    @Test
    public void thePdfButtonOpensTheDocumentInAViewer() {
        app.launch(false);
        app.tap("More");
        tapItem("Launchers");
        app.tap("PDF button");
        Intent view = app.outside.get(app.outside.size() - 1);
        assertEquals(app.outside.toString(), "application/pdf", view.getType());
    }

    /** A device whose user granted storage: files the app keeps live outside its private data folder. */
    public static class DeviceWithStorage extends SnappiiApplication {
        @Override
        public void onCreate() {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(this).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            super.onCreate();
        }
    }

    /** Taps the report row until the app answers: the list may still be refilling from storage when first tapped. */
    private void openReport(String name, String answer) {
        for (int i = 0; i < 5 && !app.screenText().contains(answer); i++) {
            app.tap(name);
        }
    }

    /** The main form's report as its report sharing saves it (SharedReportDownloader), from a file the server hands out. */
    private void storeMainFormReport(String name, String reportId, boolean complete) {
        SharedReport report = new SharedReport();
        report.name = name;
        report.url = server.getBaseUrl() + "/files/form.pdf";
        report.type = SharedReport.Type.PDF;
        report.formId = "tab-form";
        report.reportId = reportId;
        report.isComplete = complete;
        new SharedReportDownloader(app.current(), report, EnumSet.of(SharedReport.Action.SAVE), false).execute();
        app.settle();
    }

    /** The main form's "Upload XLSX to Places" button, with the file picked in another app. */
    private void uploadXlsx(String name, String[][] rows) throws Exception {
        if (app.current() == null) {
            app.launch(false);
            ViewPager pager = first(root(), ViewPager.class);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            app.settle();
        }
        app.tap("Upload XLSX to Places");
        tapItem("Select from another app");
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
        returnFromOutside(app.outside.get(app.outside.size() - 1), new Intent().setData(Uri.fromFile(file)));
    }

    /** The other app answers: the activity is paused under it, gets the result and resumes. */
    private void returnFromOutside(Intent started, Intent result) {
        Activity activity = app.current();
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        ReflectionHelpers.callInstanceMethod(activity, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "result"));
        app.settle();
    }

    /** A long press on the first page offers the kinds of field to add there. */
    private void addField(String kind) {
        first(first(root(), PdfViewer.class), ImageView.class).performLongClick();
        app.settle();
        tapItem(kind);
    }

    private void addTextField(String name, String value) {
        addField("Text");
        Dialog dialog = ShadowDialog.getLatestDialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        app.tap("OK");
        List<View> fields = fields();
        ((EditText) fields.get(fields.size() - 1)).setText(value);
        app.settle();
    }

    /** The field views over the first page. */
    private List<View> fields() {
        FrameLayout page = (FrameLayout) first(first(root(), PdfViewer.class), ImageView.class).getParent();
        List<View> fields = new ArrayList<View>();
        for (int i = 1; i < page.getChildCount(); i++) {
            fields.add(page.getChildAt(i));
        }
        return fields;
    }

    /** Taps the row of the shown list (the front dialog's, if one shows) that holds the text, scrolling to it. */
    private void tapItem(String text) {
        AdapterView<?> list = first(root(), AdapterView.class);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (first(row, TextView.class, text) != null) {
                list.setSelection(i);
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                app.settle();
                return;
            }
        }
        throw new IllegalStateException("no row shows " + text + ":\n" + app.screenText());
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : app.current().getWindow().getDecorView();
    }

    private static <T> T first(View view, Class<T> type) {
        return first(view, type, null);
    }

    private static <T> T first(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String ys(Line line) {
        List<Float> ys = new ArrayList<Float>();
        for (PointValue point : line.getValues()) {
            ys.add(point.getY());
        }
        return ys.toString();
    }

    /** A one-page PDF form with a "Name" text field. */
    private static File pdfForm(File target) throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDAcroForm form = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(form);
        PDResources resources = new PDResources();
        resources.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        form.setDefaultResources(resources);
        form.setDefaultAppearance("/Helv 12 Tf 0 g");
        PDTextField name = new PDTextField(form);
        name.setPartialName("Name");
        form.getFields().add(name);
        PDAnnotationWidget widget = name.getWidgets().get(0);
        widget.setRectangle(new PDRectangle(50, 700, 200, 20));
        widget.setPage(page);
        page.getAnnotations().add(widget);
        doc.save(target);
        doc.close();
        return target;
    }

    private static String nameIn(Uri pdf) throws Exception {
        PDDocument doc = Loader.loadPDF(new File(pdf.getPath()));
        try {
            return doc.getDocumentCatalog().getAcroForm().getField("Name").getValueAsString();
        } finally {
            doc.close();
        }
    }
}
