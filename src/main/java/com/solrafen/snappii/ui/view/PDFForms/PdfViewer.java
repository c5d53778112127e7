/*
 * Fills a PDF form over rendered pages. `setValue` keeps private copies of the value's fields and,
 * for a new path, downloads or opens the file. A background task then reads the encryption
 * permissions and renders each page to a bitmap at the view width, recording a pixels-per-point
 * scale per page. `showPages` builds one `FrameLayout` per page with the image as child 0, and
 * `showFields` lays one view per field over it. Text boxes, check boxes and signature drawings
 * write straight into those `PdfField` copies and call `notifyChanged`. A signature result is
 * matched to its field by list index, so the field list's order must not change while a drawing is
 * open.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.asynctask.PDFDownloader;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.PDFForms.Security.PermissionsHandler;
import com.solrafen.snappii.ui.view.PDFForms.Security.PermissionsHandlerDenyCreate;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SPdfFormValue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Fills a PDF form: the pages are drawn one under another (android PdfRenderer) and the form fields
 * of the value are laid over them as text boxes, check boxes and signature boxes. A long press on a
 * page adds a field there, unless the document forbids it.
 */
public class PdfViewer extends FrameLayout implements SView<SPdfFormValue>, SCanBeChanged, WaitActivityResult {

    private static final String TAG = PdfViewer.class.getSimpleName();
    /**
     * Sizes in PDF points for fields added by long press; a checkbox uses `NEW_FIELD_HEIGHT` for
     * both sides, and a signature uses the taller `NEW_SIGNATURE_HEIGHT`.
     */
    private static final float NEW_FIELD_WIDTH = 150;
    private static final float NEW_FIELD_HEIGHT = 24;
    private static final float NEW_SIGNATURE_HEIGHT = 60;

    private String controlId;
    private SnappiiFrame frame;
    private SPdfFormValue value;
    /**
     * Copies of the fields from the first `setValue` only; `reset` restores these, never the
     * fields of a later `setValue`.
     */
    private List<PdfField> initialFields;
    /**
     * Starts as `DUMMY` so `wantReceive` can be called without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private final LinearLayout pagesLayout;
    /**
     * `pageViews` and `pageScales` hold one entry per rendered page at the same index; `showPages`
     * rebuilds both together, and `showFields` relies on that.
     */
    private final List<FrameLayout> pageViews = new ArrayList<FrameLayout>();
    private final List<Float> pageScales = new ArrayList<Float>();
    /**
     * Set as soon as loading starts, so a later `setValue` with the same path does not load the
     * file again, even while a download is still running.
     */
    private String loadedPath;
    /**
     * Copied from the document's permissions once it opens; the long-click handler checks it
     * before offering a new field.
     */
    private boolean canCreateFields = true;
    /**
     * The long-click callback carries no position, so the touch listener stores the last touch
     * point here, in page-image pixels.
     */
    private float touchX;
    private float touchY;

    public PdfViewer(Context context, String controlId) {
        super(context);
        this.controlId = controlId;
        // For an unknown id `frame` stays null, and `openDocument` then falls back to the screen
        // width.
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
        if (control != null) {
            frame = control.getFrame();
        }
        // Pages are stacked vertically inside a scroll view, so a form of any length can be
        // scrolled.
        ScrollView scrollView = new ScrollView(context);
        pagesLayout = new LinearLayout(context);
        pagesLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pagesLayout, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.GRAY);
    }

    @Override
    public SPdfFormValue getValue() {
        return value;
    }

    @Override
    public void setValue(SPdfFormValue value) {
        // The fields list is replaced by per-field copies, so edits change only this view's
        // objects; `copy` still shares each field's `additionalValues` map.
        this.value = value.clone(getControlId());
        this.value.setPdfFormFields(copyFields(value.getPdfFormFields()));
        // Captured only on the first call, which gives `reset` the fields the form was first
        // opened with.
        if (initialFields == null) {
            initialFields = copyFields(this.value.getPdfFormFields());
        }
        // Called before the fields are drawn, because `showFields` gives each new field view the
        // view's enabled state.
        setEnabled(this.value.isEnabled());
        // A blank or unchanged path keeps the pages already shown and only redraws the fields;
        // before any document has loaded, that draws nothing.
        if (StringUtils.isNotBlank(this.value.getPath()) && !this.value.getPath().equals(loadedPath)) {
            loadDocument(this.value.getPath());
        } else {
            showFields();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * A null list yields an empty one, so later code can always call `add` on the fields.
     */
    private static List<PdfField> copyFields(List<PdfField> fields) {
        List<PdfField> copy = new ArrayList<PdfField>();
        if (fields != null) {
            for (PdfField field : fields) {
                copy.add(field.copy());
            }
        }
        return copy;
    }

    /**
     * Empties every field; the fields themselves stay.
     */
    public void clear(boolean autoFillUser) {
        // A checkbox then shows unticked, because "" differs from its `enableValue`, and a
        // signature shows no image; `value` must already be set.
        for (PdfField field : value.getPdfFormFields()) {
            field.value = "";
        }
        showFields();
        notifyChanged();
    }

    /**
     * Puts back the fields the form was opened with.
     */
    public void reset(boolean autoFillUser) {
        // The fields are copied again, so later edits leave `initialFields` untouched and a second
        // reset still works.
        if (initialFields != null) {
            value.setPdfFormFields(copyFields(initialFields));
        }
        showFields();
        notifyChanged();
    }

    private void loadDocument(final String path) {
        loadedPath = path;
        Uri uri = Uri.parse(path);
        // http and https paths are downloaded first with `PDFDownloader`; every other path is
        // opened as a local file.
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            new PDFDownloader(getContext(), path, true, false) {
                @Override
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    // On a failed download only a toast is shown, and no pages are drawn.
                    if (result != null && !isHasErrors()) {
                        openDocument(result);
                    } else {
                        Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        } else {
            openDocument(new File(uri.getScheme() == null ? path : uri.getPath()));
        }
    }

    private void openDocument(final File file) {
        // Uses the laid-out view width, else the frame width, else the screen width; the chosen
        // value fixes the scale for every page.
        final int width = getWidth() > 0 ? getWidth()
                : (frame != null && frame.getWidth() > 0 ? (int) frame.getWidth() : getResources().getDisplayMetrics().widthPixels);
        new AsyncTask<Void, Void, List<Bitmap>>() {
            private PdfPermissions permissions;
            private final List<Float> scales = new ArrayList<Float>();

            @Override
            protected List<Bitmap> doInBackground(Void... params) {
                try {
                    // Permissions are read before rendering; an exception from either step makes
                    // the task return null.
                    permissions = readPermissions(file);
                    return renderPages(file, width, scales);
                } catch (Exception e) {
                    Log.e(TAG, "on render " + file, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Bitmap> pages) {
                // Null means reading or rendering failed, so neither pages nor fields are shown.
                if (pages == null) {
                    Toast.makeText(getContext(), Utils.getLocalString("pdfOpenError", "The PDF document cannot be opened"), Toast.LENGTH_LONG).show();
                    return;
                }
                // The pages and scales are shown before the permissions handler runs; its `allow`
                // callback redraws the fields over them.
                showPages(pages, scales);
                // Document permissions decide whether long-press field creation is offered.
                canCreateFields = permissions.allowCreateFormFields;
                PermissionsHandler handler = new PermissionsHandlerDenyCreate();
                handler.execute(getContext(), permissions, new PermissionsHandler.Callback() {
                    @Override
                    public void allow() {
                        showFields();
                    }
                });
            }
        }.execute();
    }

    /**
     * Draws every page at the given width; scales gets, per page, pixels per PDF point.
     */
    public static List<Bitmap> renderPages(File file, int width, List<Float> scales) throws IOException {
        List<Bitmap> pages = new ArrayList<Bitmap>();
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer;
        // The descriptor is closed here if the renderer cannot be built, because the `finally`
        // below only starts once the renderer exists.
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (IOException e) {
            descriptor.close();
            throw e;
        } catch (RuntimeException e) {
            descriptor.close();
            throw e;
        }
        try {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Pixels per PDF point; for example, a 612-point-wide page at width 1080 gives a
                // scale of about 1.7647.
                float scale = (float) width / page.getWidth();
                // At that scale a 792-point page is 1397 pixels high; `Math.max` keeps the height
                // at least 1, since `createBitmap` rejects zero.
                Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                // A new ARGB bitmap is transparent and rendering only paints page content, so
                // blank areas are first filled white.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // `PdfRenderer` allows only one page open at a time, so each page is closed before
                // the next is opened.
                page.close();
                pages.add(bitmap);
                // `scales` may be null when the caller only needs the bitmaps.
                if (scales != null) {
                    scales.add(scale);
                }
            }
        } finally {
            renderer.close();
            descriptor.close();
        }
        return pages;
    }

    /**
     * Reads the P entry of the document's standard security dictionary: without bit 6 (32) the
     * document does not let form fields be added. An unencrypted document allows everything.
     */
    static PdfPermissions readPermissions(File file) throws IOException {
        PdfPermissions permissions = new PdfPermissions();
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        byte[] bytes;
        try {
            // The whole file is loaded into memory and scanned as text.
            bytes = new byte[(int) raf.length()];
            raf.readFully(bytes);
        } finally {
            raf.close();
        }
        // ISO-8859-1 maps each byte to exactly one char, so binary sections cannot fail to decode
        // and character offsets match byte offsets.
        String text = new String(bytes, "ISO-8859-1");
        // Takes the first indirect reference after `/Encrypt`, giving the object and generation
        // numbers of the security dictionary.
        Matcher encrypt = Pattern.compile("/Encrypt\\s+(\\d+)\\s+(\\d+)\\s+R").matcher(text);
        if (encrypt.find()) {
            // The lookbehind stops "12 0 obj" from matching when the object sought is "2 0 obj";
            // `DOTALL` lets the body span lines.
            Matcher object = Pattern.compile("(?<!\\d)" + encrypt.group(1) + "\\s+" + encrypt.group(2) + "\\s+obj(.*?)endobj", Pattern.DOTALL).matcher(text);
            if (object.find()) {
                // P is signed, so a minus sign is allowed in the value.
                Matcher p = Pattern.compile("/P\\s*(-?\\d+)").matcher(object.group(1));
                if (p.find()) {
                    // For example, P = -4 gives -4 & 32 = 32, so fields may be added; with no `/P`
                    // found, the default stays true.
                    permissions.allowCreateFormFields = (Long.parseLong(p.group(1)) & 32) != 0;
                }
            }
        }
        return permissions;
    }

    private void showPages(List<Bitmap> pages, List<Float> scales) {
        // Any previous document's page views and scales are dropped before the new pages are
        // added.
        pagesLayout.removeAllViews();
        pageViews.clear();
        pageScales.clear();
        pageScales.addAll(scales);
        for (int i = 0; i < pages.size(); i++) {
            final int pageIndex = i;
            FrameLayout pageView = new FrameLayout(getContext());
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(pages.get(i));
            image.setAdjustViewBounds(true);
            // Returns false so the touch still reaches the long-click detection after its position
            // is recorded.
            image.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchX = event.getX();
                    touchY = event.getY();
                    return false;
                }
            });
            image.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Pixels are divided by the page scale to get PDF points; for example, a touch
                    // at 300 px with scale 1.7647 places the field at 170 points.
                    if (canCreateFields && isEnabled()) {
                        askNewField(pageIndex, touchX / pageScales.get(pageIndex), touchY / pageScales.get(pageIndex));
                    }
                    // Returns true even when no field is offered, so the long press is always
                    // consumed.
                    return true;
                }
            });
            // The image is always child 0 of its page; `showFields` removes every child after it
            // when it redraws the fields.
            pageView.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Leaves an 8-pixel gap between pages.
            lp.bottomMargin = 8;
            pagesLayout.addView(pageView, lp);
            pageViews.add(pageView);
        }
        showFields();
    }

    private void askNewField(final int page, final float x, final float y) {
        // The order of these options must match the checks on `which` below: 0 is text, 1 is check
        // box, 2 is signature.
        final String[] types = new String[]{Utils.getLocalString("pdfTextField", "Text"),
                Utils.getLocalString("pdfCheckBoxField", "Check box"), Utils.getLocalString("pdfSignatureField", "Signature")};
        new AlertDialog.Builder(getContext()).setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final PdfField field = new PdfField();
                field.page = page;
                field.x = x;
                field.y = y;
                field.width = NEW_FIELD_WIDTH;
                field.height = NEW_FIELD_HEIGHT;
                field.value = "";
                // A signature skips the name prompt and is added at once.
                if (which == 2) {
                    field.itemType = FieldType.SIGNATURE;
                    field.height = NEW_SIGNATURE_HEIGHT;
                    // Named after the field count; with 3 fields present, the new name is
                    // "signature4".
                    field.name = "signature" + (value.getPdfFormFields().size() + 1);
                    addField(field);
                    return;
                }
                field.itemType = which == 0 ? FieldType.TEXT : FieldType.CHECKBOX;
                if (field.itemType == FieldType.CHECKBOX) {
                    // A checkbox is square, 24 by 24 points, and is ticked when its value equals
                    // "Yes".
                    field.width = NEW_FIELD_HEIGHT;
                    field.enableValue = "Yes";
                }
                final EditText name = new EditText(getContext());
                name.setSingleLine();
                // The suggested name counts up the same way; if the dialog is cancelled, the field
                // is discarded.
                name.setText("Field" + (value.getPdfFormFields().size() + 1));
                new AlertDialog.Builder(getContext())
                        .setTitle(Utils.getLocalString("pdfFieldName", "Field name"))
                        .setView(name)
                        .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                field.name = name.getText().toString().trim();
                                addField(field);
                            }
                        })
                        .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                        .show();
            }
        }).show();
    }

    private void addField(PdfField field) {
        // The new field is appended, so the indices of existing fields, which signature requests
        // rely on, do not shift.
        value.getPdfFormFields().add(field);
        showFields();
        notifyChanged();
    }

    private void showFields() {
        // Strips every field view but keeps each page's image at index 0.
        for (FrameLayout pageView : pageViews) {
            while (pageView.getChildCount() > 1) {
                pageView.removeViewAt(1);
            }
        }
        // Checked after clearing, so a null value still leaves the pages without stale fields.
        if (value == null) {
            return;
        }
        List<PdfField> fields = value.getPdfFormFields();
        for (int i = 0; i < fields.size(); i++) {
            PdfField field = fields.get(i);
            // Fields whose page does not exist in this document are skipped and keep their data.
            if (field.page < 0 || field.page >= pageViews.size()) {
                continue;
            }
            float scale = pageScales.get(field.page);
            // The list index is handed on, so a signature result can find this field again.
            View fieldView = createFieldView(field, i);
            fieldView.setEnabled(isEnabled());
            // For example, x=100, y=200, width 150, height 24 at scale 1.7647 gives margins of 176
            // and 352 and a 264×42 pixel box.
            LayoutParams lp = new LayoutParams((int) (field.width * scale), (int) (field.height * scale));
            lp.leftMargin = (int) (field.x * scale);
            lp.topMargin = (int) (field.y * scale);
            pageViews.get(field.page).addView(fieldView, lp);
        }
    }

    private View createFieldView(final PdfField field, final int index) {
        if (field.itemType == FieldType.CHECKBOX) {
            CheckBox checkBox = new CheckBox(getContext());
            // Ticked only when `value` equals `enableValue`; a null value shows unticked.
            checkBox.setChecked(field.value != null && field.value.equals(field.enableValue));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unticking stores "", the same empty value that `clear` uses.
                    field.value = isChecked ? field.enableValue : "";
                    notifyChanged();
                }
            });
            return checkBox;
        } else if (field.itemType == FieldType.SIGNATURE) {
            ImageView image = new ImageView(getContext());
            // A translucent blue box marks where the signature goes, even before anything is
            // drawn.
            image.setBackgroundColor(Color.argb(0x40, 0, 0, 0xff));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A signature's value is a local file path, loaded as a file URI.
            if (StringUtils.isNotBlank(field.value)) {
                ImageLoader.getInstance().displayImage(Uri.fromFile(new File(field.value)).toString(), image);
            }
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box's on-screen size is passed on, so the drawing activity can match its
                    // shape.
                    startSignature(index, v.getWidth(), v.getHeight());
                }
            });
            return image;
        }
        EditText editText = new EditText(getContext());
        editText.setBackgroundColor(Color.argb(0x40, 0, 0, 0xff));
        editText.setPadding(2, 0, 2, 0);
        editText.setSingleLine();
        // Text is 60% of the field height in pixels, at least 8; a 24-point field at scale 1.7647
        // gives about 25.4 px.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(8, field.height * pageScales.get(field.page) * 0.6f));
        // The text is set before the watcher is added, so filling in the existing value does not
        // call `notifyChanged`.
        editText.setText(field.value);
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Runs on every edit, so the field and its listeners are updated per keystroke.
                field.value = s.toString();
                notifyChanged();
            }
        });
        return editText;
    }

    private void startSignature(int fieldIndex, int width, int height) {
        // A disabled form does not open the drawing screen.
        if (!isEnabled()) {
            return;
        }
        SBundle bundle = new SBundle(getControlId());
        // The field index travels in the bundle held by `ActivityResultBus` and comes back in
        // `onActivityResult`.
        bundle.getBundle().putInt("field", fieldIndex);
        Intent intent = new Intent(getContext(), DrawActivity.class);
        intent.putExtra("src_width", Math.max(width, 1));
        intent.putExtra("src_height", Math.max(height, 1));
        intent.putExtra("control_id", getControlId());
        // The request code comes from the bus, which links it to this bundle; the view's context
        // must be an `Activity`.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        ((Activity) getContext()).startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Returns false for another control's result, a cancelled drawing or a result without
        // extras.
        if (!getControlId().equals(bundle.getControlId()) || bundle.getResultCode() != Activity.RESULT_OK
                || bundle.getData() == null || bundle.getData().getExtras() == null) {
            return false;
        }
        String path = bundle.getData().getExtras().getString("image_uri");
        // Defaults to -1, so a bundle without the index matches no field.
        int index = bundle.getBundle().getInt("field", -1);
        // The bounds check covers a field list that has shrunk, for example through `reset`, since
        // the drawing was started.
        if (path != null && index >= 0 && index < value.getPdfFormFields().size()) {
            value.getPdfFormFields().get(index).value = path;
            showFields();
            notifyChanged();
        }
        // Returns true for any OK result of this control that has extras, even when the path or
        // index could not be used.
        return true;
    }

    private void notifyChanged() {
        // Any edit marks the value as non-empty and no longer default, before any listener is
        // told.
        value.setEmpty(false);
        value.setDefault(false);
        // `userInputListener` may be null; `sViewListener` is never null unless set so.
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Also stored in the value, so the state travels with it; field views already shown change
        // only on the next `showFields`.
        super.setEnabled(enabled);
        if (value != null) {
            value.setEnabled(enabled);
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

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }
}
