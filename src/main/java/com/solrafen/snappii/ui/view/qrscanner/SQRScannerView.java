/*
 * The scanner screen reads its QRScannerButton from the config. Depending on that config, it adds
 * a Scan button, a list of codes loaded from the server, both, or neither. With neither, scanning
 * starts once, when the view is first attached. Every scan result passes through
 * SQRCodeDetailsView.countScan and then showDetails. A list pick goes straight to showDetails,
 * which pushes a form whose detail value carries the content, the actions flag and the camera
 * choice.
 */
package com.solrafen.snappii.ui.view.qrscanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.QRScannerButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.QRCode;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SScannerDetailValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * QR scanner screen. It offers a scan button and/or the app's list of QR codes (getQRCodes); a
 * scanned or picked code opens the scanner detail form. With neither shown, scanning starts as
 * soon as the screen appears.
 */
public class SQRScannerView extends LinearLayout implements SView<SValue>, WaitActivityResult {
    private static final String TAG = SQRScannerView.class.getSimpleName();

    private String controlId;
    private SnappiiFrame frame;
    private final QRScannerButton control;
    private final NewSnappiiRequestor requestor;
    /**
     * Makes the automatic scan run once per view, even if the view is attached again later.
     */
    private boolean scanStarted = false;

    public SQRScannerView(Context context, String controlId, NewSnappiiRequestor requestor) {
        super(context);
        this.controlId = controlId;
        this.requestor = requestor;
        // The config control for this id must be a QRScannerButton, because the constructor and
        // the later calls all read it as one.
        this.control = SnappiiApplication.getConfig().getControlById(controlId);
        this.frame = control.getFrame();
        setOrientation(VERTICAL);
        setBackgroundColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());

        // The Scan button goes on top, and the list below it.
        if (control.getShowScanButton()) {
            SystemButton scanButton = new SystemButton(context);
            scanButton.setText(Utils.getLocalString("scanButton", "Scan"));
            scanButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScan();
                }
            });
            addView(scanButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (control.getLoadQRCodeLeft()) {
            loadCodes();
        }
    }

    private void loadCodes() {
        final ListView listView = new ListView(getContext());
        // With height 0 and weight 1, the list fills the space left below the button. It is added
        // empty and filled once the answer arrives.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        Config config = SnappiiApplication.getConfig();
        // The request carries the app's database id and this device's id.
        requestor.getQRCodes(config.getAppDbId(), Utils.getDeviceId(), new AsyncHandler<List<QRCode>>() {
            @Override
            public void onSuccess(final List<QRCode> codes) {
                // The tags keep the order of codes, so a clicked position picks the matching code.
                List<String> tags = new ArrayList<>();
                for (QRCode code : codes) {
                    tags.add(code.getTag());
                }
                listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, tags));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        showDetails(codes.get(position).getContent());
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // On failure the error is only logged, and the list stays empty.
                Log.e(TAG, "on load QR codes", e);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The automatic scan waits until the view is attached, and runs only when no button or
        // list could start one.
        if (!control.getShowScanButton() && !control.getLoadQRCodeLeft() && !scanStarted) {
            scanStarted = true;
            startScan();
        }
    }

    private void startScan() {
        ScannerIntentBuilder builder = new ScannerIntentBuilder(getContext()).qrMode();
        if (control.isUseFrontCamera()) {
            builder.useFrontCamera();
        }
        // The request code is created from a bundle carrying controlId. onActivityResult compares
        // that id to pick out its own result.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));
        try {
            ((Activity) getContext()).startActivityForResult(builder.build(), requestCode);
        } catch (ActivityNotFoundException e) {
            // Unlike the detail view, this screen also tells the user the feature is unavailable.
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(getContext(), Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Returns true to claim the result, and does so only for an OK result with data for this
        // control.
        if (controlId.equals(bundle.getControlId()) && bundle.getResultCode() != null
                && bundle.getResultCode() == Activity.RESULT_OK && bundle.getData() != null) {
            final String content = bundle.getData().getStringExtra("SCAN_RESULT");
            // The scan is counted the same way the detail view counts it, and the details open
            // afterwards whether or not counting succeeded.
            SQRCodeDetailsView.countScan(requestor, content, new Runnable() {
                @Override
                public void run() {
                    showDetails(content);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Opens this scanner's detail form for the given code content.
     */
    private void showDetails(String content) {
        SScannerDetailValue detailValue = new SScannerDetailValue();
        // The detail value is bound to the shared scanner detail control, while the form itself
        // belongs to this scanner's controlId.
        detailValue.setControlId(Config.ADDITIONAL_CONTROL_SCANNER_DETAIL);
        detailValue.setContent(content);
        detailValue.setNotShowActions(control.getNotShowActions());
        detailValue.setUseFrontCamera(control.isUseFrontCamera());
        SFormValue formValue = new SFormValue(controlId);
        formValue.addControlValue(detailValue);
        // The details open as a new form on top of this screen.
        SnappiiApplication.getFormManager().pushForm(formValue);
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

    /**
     * The scanner holds no value of its own.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    /**
     * Values are not accepted, since the scanner holds none.
     */
    @Override
    public void setValue(SValue value) {
    }

    /**
     * Listeners are not used by this view.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }
}
