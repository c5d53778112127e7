/*
 * Builds an Intent that starts the ZXing CaptureActivity, configured through chained calls that
 * set the barcode format set, preferred camera and history flag. build reads that state: it writes
 * the formats as a comma-joined list, adds a camera id only when one was chosen, and sets the SCAN
 * action. A front-camera choice falls back to camera 0 when no front camera is found. Camera
 * detection uses camera2 on API 21+ and the legacy Camera API before that.
 */
package com.solrafen.snappii.utils.scanner;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public class ScannerIntentBuilder {

    private static final String TAG = ScannerIntentBuilder.class.getSimpleName();

    private Context context;
    /**
     * -1 means no camera was chosen, so build adds no camera extra.
     */
    private int cameraId = -1;
    private String scanMode = "";
    private boolean saveHistory = false;
    /**
     * Mode methods swap this for one of the shared static sets, so the last mode call wins.
     */
    private EnumSet<BarcodeFormat> formats = ALL_FORMATS;

    private static final EnumSet<BarcodeFormat> SUPPORTED_BAR_CODES = EnumSet.of(
            BarcodeFormat.CODABAR,
            BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_128,
            BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13,
            BarcodeFormat.ITF,
            BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_EAN_EXTENSION);

    private static final EnumSet<BarcodeFormat> QR_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);

    /**
     * Static initializers run in textual order, so this copy of the bar-code set is made before
     * the block below adds QR, making it bar codes plus QR.
     */
    private static final EnumSet<BarcodeFormat> ALL_FORMATS = EnumSet.copyOf(SUPPORTED_BAR_CODES);

    static {
        ALL_FORMATS.addAll(QR_FORMATS);
    }

    public ScannerIntentBuilder(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String findFrontFacingCameraLollopop(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                int cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cOrientation == CameraMetadata.LENS_FACING_FRONT) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static String findFrontFacingCameraJB(Context context) {
        String cameraId = null;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = String.valueOf(camIdx);
                break;
            }
        }
        return cameraId;
    }

    public ScannerIntentBuilder qrMode() {
        this.formats = QR_FORMATS;
        return this;
    }

    public ScannerIntentBuilder barMode() {
        this.formats = SUPPORTED_BAR_CODES;
        return this;
    }

    public ScannerIntentBuilder allMode() {
        this.formats = ALL_FORMATS;
        return this;
    }

    public ScannerIntentBuilder useFrontCamera() {
        this.cameraId = 1;
        return this;
    }

    public ScannerIntentBuilder useBackCamera() {
        this.cameraId = 0;
        return this;
    }

    public ScannerIntentBuilder saveHistory() {
        this.saveHistory = true;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, CaptureActivity.class);
        // qrMode, for example, yields the single value QR_CODE. Multi-format sets are joined in
        // the enum set's iteration order.
        intent.putExtra("SCAN_FORMATS", StringUtils.join(formats, ","));
        if (cameraId != -1) {
            intent.putExtra("SCAN_CAMERA_ID", getCameraId());
        }
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SAVE_HISTORY", saveHistory);

        return intent;
    }

    private int getCameraId() {
        // Only camera choice 1 is checked against the hardware. Front chosen on a device with no
        // front camera gives 0, and back gives 0 directly.
        return (cameraId == 1 && hasFrontCamera(context)) ? cameraId : 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String findFrontFacingCamera(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? findFrontFacingCameraLollopop(context)
                : findFrontFacingCameraJB(context);
    }

    public static boolean hasFrontCamera(Context context) {
        String id = findFrontFacingCamera(context);
        // Only whether a front camera exists is used here; the id found is not passed on.
        return id != null;
    }
}
