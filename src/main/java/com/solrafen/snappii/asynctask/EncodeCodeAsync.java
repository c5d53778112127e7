/*
 * Renders a scanned code again as an image and saves it as a PNG. The scanner result intent passed
 * in supplies the text and the format. doInBackground copies them into a new ENCODE intent that is
 * never started here and only carries extras. getEncodeBitmap reads them back, draws the code with
 * the inner encoder at the task's width and height, writes the file and fills the given
 * SCodeValue. A progress dialog is shown before the work and dismissed after it, and then the
 * handler gets the filled value or null.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.google.zxing.common.BitMatrix;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCodeValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class EncodeCodeAsync extends AsyncTask<String, Void, SCodeValue> {
      private static final String TAG = EncodeCodeAsync.class.getSimpleName();

    private Context context;
    private ProgressDialog dialog;
    private SCodeValue value;
    private AsyncHandler<SCodeValue> handler;
    private int width;
    private int height;
    private Intent data;


    /**
     * Both sides default to seven eighths of the screen's shorter edge, so the code is square.
     */
    public EncodeCodeAsync(Context context, SCodeValue value, Intent data, AsyncHandler<SCodeValue> handler){
        super();
        this.context = context;
        this.data = data;
        this.value = value;
        this.handler = handler;
        this.width = this.height = getDefaultSize(context);
    }
    
    /**
     * Runs the default constructor first, so the screen size is still read, and then replaces both
     * sides with the given ones.
     */
    public EncodeCodeAsync(Context context, SCodeValue value, Intent data, int width, int height, AsyncHandler<SCodeValue> handler){
        this(context, value, data, handler);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // If the dialog cannot be shown, the failure is only logged and dialog stays null, which
        // onPostExecute checks before dismissing.
        try {
            this.dialog = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }
    
    @Override
    protected SCodeValue doInBackground(String ... params) {
        Intent intent = new Intent(context, EncodeActivity.class);
        intent.setAction("com.google.zxing.client.android.ENCODE");
        intent.putExtra("ENCODE_FORMAT", data.getStringExtra("SCAN_RESULT_FORMAT"));
        intent.putExtra("ENCODE_DATA", data.getStringExtra("SCAN_RESULT"));
        // ENCODE_TYPE is added only for QR codes; getEncodeBitmap itself reads just the data and
        // format extras.
        if (BarcodeFormat.QR_CODE.toString().equals(data.getStringExtra("SCAN_RESULT_FORMAT"))) {
            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        }
        SCodeValue code = getEncodeBitmap(intent, context, value);
        return code;
    }
    
    @Override
    protected void onPostExecute(SCodeValue result) {
        super.onPostExecute(result);
        if (dialog!=null)
            try {
                dialog.dismiss();
            }catch (Exception e){
                Log.w(TAG, e.toString());
            }
        // The result is null when no bitmap was produced, or when encoding or saving threw.
        handler.onSuccess(result);
    }

    /**
     * There are three outcomes. A written PNG fills and returns value. No bitmap returns null. An
     * exception, such as a null or unknown format name in BarcodeFormat.valueOf, is logged and
     * returns null.
     */
    private SCodeValue getEncodeBitmap(Intent intent, Context context, SCodeValue value) {
        Bitmap encodeBitmap = null;
        FileOutputStream out = null;

        try {
            final String data = intent.getStringExtra("ENCODE_DATA");
            final String format = intent.getStringExtra("ENCODE_FORMAT");
            final CodeBitmapEncoder encoder = new CodeBitmapEncoder(BarcodeFormat.valueOf(format), data, width, height);
            encodeBitmap = encoder.encodeAsBitmap();

            if (encodeBitmap != null) {
                // Each file goes to the Codes storage folder, named by the current time in
                // milliseconds, so repeated encodes get distinct names unless two happen in the
                // same millisecond.
                final File encodePath = SnappiiApplication.getInstance().getFileManager()
                        .fileToStorage("Codes", Long.toString(System.currentTimeMillis()), "png");
                out = new FileOutputStream(encodePath);
                // PNG is lossless, so the quality argument 90 has no effect. The bitmap is
                // recycled right after, because only the file is kept.
                encodeBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                encodeBitmap.recycle();

                value.setPath(encodePath.getPath());
                value.setTextValue(data);
                value.setEmpty(false);
                value.setFormat(format);
            } else {
                value = null;
            }
        } catch (Exception e) {
            // No value is returned when encoding or saving fails
            Log.e(TAG, "Could not encode or save the code bitmap", e);
            value = null;
        } finally {
            // The stream is closed whether or not writing succeeded; a failure on close is logged
            // and does not change the returned value.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return value;
    }

    /**
     * Worked example: a 1080 x 1920 display gives a shorter side of 1080, then 1080 * 7 / 8 = 945
     * pixels, with integer division rounding down.
     */
    private int getDefaultSize(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 7 / 8;
        return smallerDimension;
    }

    /**
     * Turns text into a bitmap with the ZXing MultiFormatWriter, one pixel per matrix cell, black
     * for set cells on a white background.
     */
    private class CodeBitmapEncoder {
        private static final int WHITE = 0xFFFFFFFF;
        private static final int BLACK = 0xFF000000;

        private final BarcodeFormat format;
        private final String data;
        private final int width;
        private final int height;

        public CodeBitmapEncoder(BarcodeFormat format, String data, int width, int height) {
            this.format = format;
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public Bitmap encode() throws WriterException {
            return encodeAsBitmap();
        }

        /**
         * Returns null when there is no text, or when the writer rejects the format with
         * IllegalArgumentException. Other WriterException cases propagate to getEncodeBitmap,
         * which logs them.
         */
        public Bitmap encodeAsBitmap() throws WriterException {
            final String contentsToEncode = this.data;
            if (contentsToEncode == null) {
                return null;
            }
            Map<EncodeHintType, Object> hints = null;
            // The character set hint is always UTF-8, so non-ASCII text is encoded in that
            // charset.
            String encoding = "UTF-8";
            if (encoding != null) {
                hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }
            final MultiFormatWriter writer = new MultiFormatWriter();

            final BitMatrix result;
            try {
                result = writer.encode(contentsToEncode, format, width, height, hints);
            } catch (IllegalArgumentException iae) {
                // Unsupported format
                return null;
            }
            // The matrix size can differ from the requested size, so the pixel array and the
            // bitmap use the matrix's own width and height, shadowing the fields.
            final int width = result.getWidth();
            final int height = result.getHeight();
            final int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Rows are stored one after another, so cell (x, y) goes to index y * width + x,
                // which is the layout setPixels expects with stride width.
                final int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
                }
            }

            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }
}
