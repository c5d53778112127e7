/*
 * An image input control that gets a picture from the photo library, the camera or a drawing
 * screen, or clears it, and keeps the result as an SImageValue. A click reads the control's config
 * and builds a menu of actions. The chosen action starts an activity with a request code from
 * ActivityResultBus, tied to an SBundle that records this control id and the action.
 * onActivityResult accepts only bundles for this control id, copies or streams the result into a
 * new stored file, removes the previous local file and sets the new value. Brush size and color
 * are sent to the drawing screen and read back from it, and drawing inputs carry them through
 * saveState and restoreState.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.io.Files;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SImageValue;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SImageInputView extends ImageIconInputView<SImageValue> implements View.OnClickListener, CanSaveState,
        SCanBeChanged, SCanBeCleared, SView<SImageValue>, WaitActivityResult {

    public static final String TAG = SImageInputView.class.getSimpleName();

    /**
     * Key in the SBundle's Bundle that records which action started the activity; onActivityResult
     * reads it back to choose how to import the result.
     */
    public static final String ACTIVITY_RESULT_TYPE = "activityResultType";

    /**
     * Each action code is passed to Utils.getLocalString to get its menu label and is also stored
     * as the map value, so the label the user taps maps back to the code.
     */
    public static final String TAKE_A_PHOTO = "takePhotoOption";
    public static final String DRAW = "drawPhotoOption";
    public static final String CHOOSE_FROM_LIBRARY = "chooseLibraryOption";
    public static final String CLEAR = "clearButton";

    /**
     * createView picks TYPE_DRAWABLE for DrawingInput controls and TYPE_PHOTO for every other
     * control; the type chooses the default icon and whether brush state is saved.
     */
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_DRAWABLE = 2;

    /**
     * Starts as an empty value, and setValue turns a null argument into an empty value as well.
     */
    private SImageValue value = SImageValue.createEmpty();
    private int type;
    private int brushColor = Color.BLACK;
    /**
     * Updated from the drawing screen's returned extras and put back to the defaults by clear.
     */
    private float brushSize = DEFAULT_BRUSH_SIZE;
    private static final int DEFAULT_BRUSH_SIZE = 10;
    private static final int DEFAULT_BRUSH_COLOR = Color.BLACK;

    public SImageInputView(Context context, int type) {
        super(context);
        init(type);
    }

    /**
     * With a type other than the two constants, neither the icon nor the scale type is set.
     */
    private void init(int type) {
        this.type = type;
        setDefaultIcon();
        switch (this.type) {
            case TYPE_PHOTO:
                getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
                break;
            case TYPE_DRAWABLE:
                getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
                break;
        }
    }

    private void setDefaultIcon() {
        switch (type) {
            case TYPE_PHOTO:
                setIconResourceId(R.drawable.photo_input_icon);
                break;
            case TYPE_DRAWABLE:
                setIconResourceId(R.drawable.drawing_input_icon);
                break;
        }
    }

    /**
     * The required flag is copied only from a PhotoInput or a DrawingInput; any other button keeps
     * the view's default required setting.
     */
    public static SImageInputView createView(Context context, SnappiiButton imageButton) {
        SImageInputView imageView = new SImageInputView(context, imageButton instanceof DrawingInput ? TYPE_DRAWABLE
                : TYPE_PHOTO);
        imageView.setControlId(imageButton.getControlId());
        imageView.setFrame(imageButton.getFrame());
        if (imageButton instanceof PhotoInput) {
            imageView.setRequired(((PhotoInput) imageButton).isRequired());
        } else if (imageButton instanceof DrawingInput) {
            imageView.setRequired(((DrawingInput) imageButton).isRequired());
        }
        return imageView;
    }

    @Override
    public SImageValue getValue() {
        // clear relies on this: it edits the returned value and passes it back through setValue.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SImageValue value) {
        if (value == null) {
            value = SImageValue.createEmpty();
        }
        this.value = value.clone(getControlId());
        if (value.isEmpty()) {
            hideImage();
        } else {
            if (StringUtils.isNotBlank(value.getPath())) {
                showImage(value.getPath());
            } else {
                setDefaultIcon();
            }
        }
        super.setValue(this.value);
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }

    }

    @Override
    protected void onClickInternal(View v) {
        // The config is looked up by id on every click, so the menu follows the control's current
        // PhotoInput or DrawingInput settings.
        SnappiiButton b = SnappiiApplication.getConfig().getControlById(getControlId());
        editImage(b);
    }

    private void editImage(final SnappiiButton control) {
        try {
            // LinkedHashMap keeps the menu in insertion order. Keys are localized labels and
            // values are action codes. If two codes localize to the same label, the later put
            // replaces the code while the entry keeps its first position.
            final Map<String, String> actionList = new LinkedHashMap<String, String>();
            if (control instanceof PhotoInput) {
                actionList.put(Utils.getLocalString(CHOOSE_FROM_LIBRARY),
                        CHOOSE_FROM_LIBRARY);
                actionList.put(Utils.getLocalString(TAKE_A_PHOTO),
                        TAKE_A_PHOTO);
                PhotoInput input = (PhotoInput) control;
                if (input.isAllowMemos())
                {
                    actionList.put(Utils.getLocalString(DRAW),
                            DRAW);
                }
            } else if (control instanceof DrawingInput) {
                actionList.put(Utils.getLocalString(DRAW),
                        DRAW);
            }
            // Clear is offered only while a value is present.
            if (!this.isEmpty()) {
                actionList.put(Utils.getLocalString(CLEAR),
                        CLEAR);
            }
            // The items array follows map order, so a tapped index gives items[item], and that
            // label gives the action code through actionList.
            final CharSequence[] items = actionList.keySet().toArray(new String[actionList.size()]);
            Context ctx = getContext();
            if (ctx instanceof TabBottomAppActivity) {
                final TabBottomAppActivity activity = (TabBottomAppActivity) ctx;
                activity.hideKeyboard();
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    SnappiiApplication app = SnappiiApplication.getInstance();
                    Intent intentActivityForResult = null;
                    // The SBundle carries this control id so that the view receiving the result
                    // can tell it apart from other image controls.
                    SBundle bundle = new SBundle(getControlId());
                    final String action = actionList.get(items[item]);

                    if (CHOOSE_FROM_LIBRARY.equals(action)) {
                        intentActivityForResult = new Intent(Intent.ACTION_PICK);
                        intentActivityForResult.setType("image/*");
                        bundle.getBundle().putString(ACTIVITY_RESULT_TYPE, CHOOSE_FROM_LIBRARY);
                    } else if (TAKE_A_PHOTO.equals(action)) {
                        intentActivityForResult = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        FileManager fm = app.getFileManager();
                        // The camera writes to a FileManager file keyed by control id. The URI
                        // string is saved in the bundle because onActivityResult reads the photo
                        // from that path, not from the returned intent.
                        File photoF = fm.getFile(control.getControlId());
                        Uri photoUri = Uri.fromFile(photoF);
                        intentActivityForResult.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        bundle.getBundle().putString(ACTIVITY_RESULT_TYPE, TAKE_A_PHOTO);
                        bundle.getBundle().putString(MediaStore.EXTRA_OUTPUT, photoUri.toString());

                    } else if (DRAW.equals(action)) {
                        intentActivityForResult = new Intent(SImageInputView.this.getContext(), DrawActivity.class);
                        // The current image path is passed so that the drawing screen can start
                        // from the existing picture.
                        if (!isEmpty()) {
                            intentActivityForResult.putExtra("image_uri", value.getPath());
                        }
                        // Uses the configured image size when it is set, otherwise the measured
                        // size of this view.
                        int width = SImageInputView.this.getImageWidth() != null ? SImageInputView.this.getImageWidth() : SImageInputView.this.getMeasuredWidth();
                        int height = SImageInputView.this.getImageHeight() != null ? SImageInputView.this.getImageHeight() : SImageInputView.this.getMeasuredHeight();
                        intentActivityForResult.putExtra("src_width", width);
                        intentActivityForResult.putExtra("src_height", height);
                        intentActivityForResult.putExtra("control_id", SImageInputView.this.getControlId());
                        intentActivityForResult.putExtra("stroke_width", brushSize);
                        intentActivityForResult.putExtra("brush_color", brushColor);

                        bundle.getBundle().putString(ACTIVITY_RESULT_TYPE, DRAW);

                    } else if (CLEAR.equals(action)) {
                        // Clear starts no activity: the intent stays null, so the launch block
                        // below is skipped.
                        clear();
                        notifyUserInputListener();
                    }
                    if (intentActivityForResult != null) {
                        ActivityResultBus arbus = ActivityResultBus.getInstance();
                        // onActivityResult later receives an SBundle for this request that exposes
                        // the control id, action type, result code and returned data.
                        int requestCode = arbus.generateRequestCode(bundle);
                        // The hosting context is cast to TabBottomAppActivity here.
                        TabBottomAppActivity activity = (TabBottomAppActivity) SImageInputView.this
                                .getContext();
                        try {
                            activity.startActivityForResult(intentActivityForResult, requestCode);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "on start activity", e);
                            Toast.makeText(activity, Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };

            // An empty drawing input has exactly one menu item, DRAW, because Clear is left out
            // when the value is empty. Index 0 is therefore run directly and no dialog is shown;
            // the listener never reads the null dialog argument.
            if (isEmpty() && (control instanceof DrawingInput)) {
                listener.onClick(null, 0);
            } else {
                new AlertDialog.Builder(getContext())
                        .setItems(items, listener).setCancelable(true)
                        .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create().show();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error on CameraView", e);
        }

    }

    /**
     * True for a null value or one marked empty.
     */
    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        // Results for other controls fall through untouched; this method returns false in every
        // case.
        boolean control = getControlId().equals(sBundle.getControlId());
        try {
            if (control) {// if this control
                TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
                switch (sBundle.getResultCode()) {
                    case Activity.RESULT_OK:
                        SnappiiApplication app = SnappiiApplication.getInstance();
                        FileManager fm = app.getFileManager();
                        // The previous stored file is removed only once the new image is stored,
                        // just before the new value is set. The new file is named from the current
                        // time in milliseconds, such as "1234567890123.jpg".
                        String filename = Long.toString(System.currentTimeMillis());
                        // The target file is created in storage for this control before the result
                        // type is checked.
                        File f = fm.fileToStorage(getControlId(), filename, "jpg");
                        SImageValue value = new SImageValue();
                        Bundle bundle = sBundle.getBundle();
                        String resultType = bundle.getString(ACTIVITY_RESULT_TYPE);
                        if (TAKE_A_PHOTO.equals(resultType)) {
                            // Camera result: the photo is read from the temporary path saved at
                            // launch, copied into f, and the temporary file is deleted.
                            String photoUri = bundle.getString(MediaStore.EXTRA_OUTPUT);
                            File tempFile = new File(Uri.parse(photoUri).getPath());
                            Files.copy(tempFile, f);
                            tempFile.delete();
                            value.setPath(Uri.fromFile(f).toString());
                            value.setEmpty(false);

                        } else if (DRAW.equals(resultType)) {

                            // The drawing screen returns a plain file path under "image_uri". If
                            // it is missing, break leaves the switch before the old file is
                            // removed or a value is set.
                            String photoUri = sBundle.getData().getExtras().getString("image_uri");
                            if (photoUri == null) {
                                break;
                            }
                            File tempFile = new File(photoUri);
                            Files.copy(tempFile, f);
                            tempFile.delete();
                            value.setPath(Uri.fromFile(f).toString());
                            value.setEmpty(false);
                            // The returned brush settings are kept for the next drawing; when an
                            // extra is absent, the current value is kept.
                            brushSize = sBundle.getData().getExtras().getFloat("stroke_width", brushSize);
                            brushColor = sBundle.getData().getExtras().getInt("brush_color", brushColor);

                        } else if (CHOOSE_FROM_LIBRARY.equals(resultType)) {
                            // Library result: the picked content URI is opened through the
                            // activity's content resolver and streamed into f.
                            InputStream is = activity.getContentResolver().openInputStream(sBundle.getData().getData());
                            fm.writeStreamToFile(is, f);
                            value.setPath(Uri.fromFile(f).toString());
                            value.setEmpty(false);
                        }
                        // Must run before setValue, because it deletes the file of the current
                        // field value; afterwards the field points to the new file.
                        removeOldLocalImageFile();
                        setValue(value);
                        notifyUserInputListener();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing URI or an I/O error, is logged. If it happens before
            // setValue, the old value stays unchanged.
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    // delete the previously stored local image file
    public void removeOldLocalImageFile() {
        // Works on the current field value, not on a copy.
        IOUtils.removeLocalImageFile(value);
    }

    @Override
    public void clear() {
        // Marks the value empty and drops its path and text. setValue then hides the image and
        // notifies the listener. The brush goes back to the defaults, and the stored image file is
        // not deleted here.
        SImageValue value = getValue();
        value.setEmpty(true);
        value.setPath(null);
        value.setTextValue(null);
        setValue(value);
        brushSize = DEFAULT_BRUSH_SIZE;
        brushColor = DEFAULT_BRUSH_COLOR;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change, and keeps the value's enabled flag in step with the view.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (value != null) {
                value.setEnabled(enabled);
            }
        }
    }

    @Override
    public void saveState(StateBundle bundle) {
        // Only drawing inputs save brush state, keyed by control id.
        if (type == TYPE_DRAWABLE) {
            bundle.setDrawInputBrushSize(getControlId(), this.brushSize);
            bundle.setDrawInputColor(getControlId(), this.brushColor);
        }
    }

    @Override
    public void restoreState(StateBundle bundle) {
        // Reads the same per-control keys that saveState writes.
        if (type == TYPE_DRAWABLE) {
            brushSize = bundle.getDrawInputBrushSize(getControlId());
            brushColor = bundle.getDrawInputColor(getControlId());
        }
    }
}
