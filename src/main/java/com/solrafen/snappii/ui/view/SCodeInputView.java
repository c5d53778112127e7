/*
 * Lets the user scan a bar or QR code into a form control and shows the resulting image. A tap
 * starts the scanner at once, or, when a code is already held, offers a choice between scanning
 * again and clearing. The scanner is launched with a request code from ActivityResultBus, and the
 * result comes back through onActivityResult. That method hands the returned intent to
 * EncodeCodeAsync with a target size taken from the view. setValue stores the value, switches the
 * image on or off and notifies the SViewListener, and both the scan path and clear() go through
 * it.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.asynctask.EncodeCodeAsync;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Bar code or QR code input. A tap starts the scanner; the scanned code is drawn again into an
 * image (EncodeCodeAsync) and the value keeps the image path and the code text.
 */
public class SCodeInputView extends ImageIconInputView<SImageValue> implements SCanBeCleared, WaitActivityResult {

    /**
     * Holds the control settings; startScan reads the QR or bar mode and the camera choice from
     * here, and only createView sets it.
     */
    private CodeInput input;
    private SImageValue value;

    public SCodeInputView(Context context) {
        super(context);
    }

    public static SView createView(Context context, CodeInput input) {
        SCodeInputView view = new SCodeInputView(context);
        view.input = input;
        view.setControlId(input.getControlId());
        view.setFrame(input.getFrame());
        view.setRequired(input.isRequired());
        view.setIconResourceId(R.drawable.photo_input_icon);
        return view;
    }

    @Override
    public SImageValue getValue() {
        // Returns value.clone(getControlId()) rather than the field itself, and null until the
        // first setValue.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SImageValue value) {
        this.value = value.clone(getControlId());
        // An empty value, or one with a blank path, has nothing to draw, so the image is hidden.
        if (this.value.isEmpty() || StringUtils.isBlank(this.value.getPath())) {
            hideImage();
        } else {
            showImage(pathToUri(this.value.getPath()));
        }
        super.setValue(this.value);
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    private static String pathToUri(String path) {
        return path.startsWith("/") ? "file://" + path : path;
    }

    @Override
    protected void onClickInternal(View v) {
        // When a code is held, a dialog titled with the code text offers Scan at index 0 and Clear
        // at index 1; otherwise scanning starts straight away.
        if (value != null && !value.isEmpty()) {
            String[] items = new String[]{Utils.getLocalString("scanButton", "Scan"), Utils.getLocalString("clearButton", "Clear")};
            new AlertDialog.Builder(getContext())
                    .setTitle(value.getTextValue())
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                startScan();
                            } else {
                                clear();
                                // clear() on its own only notifies the SViewListener through
                                // setValue, so the user input listener is told here, just as the
                                // scan success path does.
                                notifyUserInputListener();
                            }
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                    .show();
        } else {
            startScan();
        }
    }

    private void startScan() {
        ScannerIntentBuilder builder = new ScannerIntentBuilder(getContext());
        if (input.isQRCode()) {
            builder.qrMode();
        } else {
            builder.barMode();
        }
        if (input.isUseFrontCamera()) {
            builder.useFrontCamera();
        } else {
            builder.useBackCamera();
        }
        // The SBundle carries this control id so that onActivityResult can tell which results
        // belong to this view.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(getControlId()));
        try {
            ((Activity) getContext()).startActivityForResult(builder.build(), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Returns false, leaving the value untouched, for results of other controls, for results
        // that are not RESULT_OK and for results without data.
        if (getControlId().equals(bundle.getControlId()) && bundle.getResultCode() == Activity.RESULT_OK && bundle.getData() != null) {
            SCodeValue codeValue = new SCodeValue(getControlId());
            // Before layout getWidth and getHeight are 0, so the frame size is used instead; for
            // example, a view not yet laid out with a 300x120 frame encodes at 300x120.
            int width = getWidth() > 0 ? getWidth() : (int) getFrame().getWidth();
            int height = getHeight() > 0 ? getHeight() : (int) getFrame().getHeight();
            new EncodeCodeAsync(getContext(), codeValue, bundle.getData(), width, height, new AsyncHandler<SCodeValue>() {
                @Override
                public void onSuccess(SCodeValue result) {
                    if (result != null && !result.isEmpty()) {
                        // Marks the scanned value as entered by the user rather than as a default.
                        result.setDefault(false);
                        setValue(result);
                        notifyUserInputListener();
                    } else {
                        // A null or empty result shows a generic error and keeps the current
                        // value.
                        Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Exception e) {
                }
            }).execute();
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // Builds an empty value that keeps the current enabled state (enabled when there is no
        // value yet) and routes it through setValue, so the image is hidden and the listener is
        // notified.
        SCodeValue empty = SCodeValue.createEmpty();
        empty.setControlId(getControlId());
        empty.setEnabled(value == null || value.isEnabled());
        setValue(empty);
    }
}
