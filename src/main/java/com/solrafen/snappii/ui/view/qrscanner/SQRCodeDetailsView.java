/*
 * The screen shows one scanned or configured QR code inside a scroll view. The constructor builds
 * a vertical column holding an image, a content text, a coupon text and a row of action buttons,
 * then hands the initial value to setValue. show() redraws the whole column from value. Coupon
 * content goes through loadCoupon and showCoupon, which share the couponContent, coupon and
 * redeemButton fields so that late or stale answers can be told apart. Scan starts the scanner
 * through a request code tied to controlId. onActivityResult then counts the scan, stores the new
 * content and calls show() again.
 */
package com.solrafen.snappii.ui.view.qrscanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.QRCodeCoupon;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.values.SScannerDetailValue;

import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows one QR code: its image and content, and what can be done with it. A link can be opened,
 * a phone number called, and a coupon of this app is looked up (getCoupon) with its scan count,
 * and redeemed (getCoupon) once unlocked. Scan replaces the shown code with a newly scanned one, and
 * a scanned coupon counts the scan (scanCoupon).
 */
public class SQRCodeDetailsView extends ScrollView implements SView<SScannerDetailValue>, WaitActivityResult {
    private static final String TAG = SQRCodeDetailsView.class.getSimpleName();

    /**
     * Compared with the control id of each returned activity result, and used by show() to look
     * the config control up again on every redraw.
     */
    private String controlId;
    private SnappiiFrame frame;
    private SScannerDetailValue value;
    private final NewSnappiiRequestor requestor;
    /**
     * The content whose coupon was last requested. Null means the next show() must request again,
     * and loadCoupon drops any answer for content that no longer matches it.
     */
    private String couponContent;
    /**
     * The last coupon answer for couponContent, or null while that answer is pending or after new
     * content was set.
     */
    private QRCodeCoupon coupon;
    /**
     * Kept so showCoupon can remove the previous redeem button before it may add a new one.
     */
    private SystemButton redeemButton;

    private final ImageView codeImage;
    private final TextView contentText;
    private final TextView couponText;
    private final LinearLayout actions;

    public SQRCodeDetailsView(Context context, String controlId, NewSnappiiRequestor requestor) {
        super(context);
        this.controlId = controlId;
        this.requestor = requestor;
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
        this.frame = control.getFrame();
        setBackgroundColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // 16 dp converted to pixels. At a density of 2.0 this gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        codeImage = new ImageView(context);
        codeImage.setAdjustViewBounds(true);
        layout.addView(codeImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentText = createText(context);
        layout.addView(contentText);
        couponText = createText(context);
        layout.addView(couponText);
        actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.VERTICAL);
        layout.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(layout);

        // The view starts from the configured content and camera choice. setValue runs show(), so
        // it must come after every child view above has been created.
        SScannerDetailValue initial = new SScannerDetailValue();
        initial.setControlId(controlId);
        // For any other control type the content stays null, which show() treats as empty text.
        if (control instanceof ScannerDetailControl) {
            initial.setContent(((ScannerDetailControl) control).getQrCodeContent());
            initial.setUseFrontCamera(((ScannerDetailControl) control).isUseFrontCamera());
        }
        setValue(initial);
    }

    private static TextView createText(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(SnappiiApplication.getConfig().getForegroundColor().toColor());
        textView.setTypeface(StylingUtils.getAppTypeFace());
        return textView;
    }

    private void show() {
        // A null content becomes "". encode then returns null and the image is cleared.
        final String content = value.getContent() == null ? "" : value.getContent();
        // Text and buttons from the previous content are cleared first, because show() can run
        // many times on the same view.
        couponText.setText("");
        actions.removeAllViews();
        // showCoupon may have hidden the image for an earlier coupon, so it is made visible again.
        codeImage.setVisibility(VISIBLE);
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
        String imageUrl = control instanceof ScannerDetailControl ? ((ScannerDetailControl) control).getQrCodeImageUrl() : null;
        // imageUrl is only non-blank for a ScannerDetailControl, so the cast holds. The configured
        // image is used only while the content still equals the configured content; after a scan
        // replaces it, the code is drawn locally.
        if (StringUtils.isNotBlank(imageUrl) && content.equals(((ScannerDetailControl) control).getQrCodeContent())) {
            ImageLoader.getInstance().displayImage(imageUrl, codeImage);
        } else {
            codeImage.setImageBitmap(encode(content));
        }

        // For a coupon, the plain content is not shown. The coupon answer fills the texts once it
        // arrives.
        if (Utils.isCoupon(content)) {
            contentText.setText("");
            // Showing the same code again reuses its answer.
            if (!content.equals(couponContent)) {
                couponContent = content;
                coupon = null;
                // A plain lookup that does not redeem.
                loadCoupon(getCouponId(content), false);
            } else if (coupon != null) {
                showCoupon(getCouponId(content), coupon);
            }
        } else {
            contentText.setText(content);
            // With actions turned off, no Open, Call or Scan button is added, and showCoupon adds
            // no Redeem button either.
            if (!value.isNotShowActions()) {
                if (Utils.isUrl(content)) {
                    addAction(Utils.getLocalString("openButton", "Open"), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content)));
                        }
                    });
                } else if (Utils.isPhoneNumber(content)) {
                    addAction(Utils.getLocalString("callButton", "Call"), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(content)));
                        }
                    });
                }
            }
        }
        // Scan is added last, so it sits below Open or Call. Redeem is later inserted at index 0,
        // above all of them.
        if (!value.isNotShowActions()) {
            addAction(Utils.getLocalString("scanButton", "Scan"), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScan();
                }
            });
        }
    }

    private void addAction(String title, OnClickListener listener) {
        SystemButton button = new SystemButton(getContext());
        button.setText(title);
        button.setOnClickListener(listener);
        actions.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * When no app can handle the intent, the tap is only logged.
     */
    private void startActivity(Intent intent) {
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * A coupon link carries its encrypted request; the coupon id is the qrCodeId parameter in it.
     */
    private static String getCouponId(String content) {
        // The content must contain "request=". Index 1 is the text after its first occurrence.
        String request = content.split("request=")[1];
        // Only the text up to the next parameter is kept. For example, "abc%3D&x=1" becomes
        // "abc%3D", which URL-decodes to "abc=".
        if (request.indexOf("&") > 0) {
            request = request.split("&")[0];
        }
        String query = Encryptor.decryptToString(URLDecoder.decode(request));
        // The decrypted text is parsed as a query string behind a placeholder host. For example,
        // "qrCodeId=42&x=1" gives "42". Without a qrCodeId parameter the result is null.
        return Uri.parse("http://localhost/?" + query).getQueryParameter("qrCodeId");
    }

    /**
     * A scanned coupon of this app counts the scan (scanCoupon) before it is shown.
     */
    static void countScan(NewSnappiiRequestor requestor, String content, final Runnable then) {
        if (content == null || !Utils.isCoupon(content)) {
            then.run();
            return;
        }
        AsyncHandler<String> handler = new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                then.run();
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "on coupon scan", e);
                then.run();
            }
        };
        try {
            requestor.scanCoupon(getCouponId(content), "false", handler);
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    private void loadCoupon(final String couponId, final boolean redeem) {
        // The content is captured at request time, so an answer that arrives after a scan has
        // changed couponContent is ignored.
        final String requestedContent = couponContent;
        AsyncHandler<String> handler = new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                if (!StringUtils.equals(requestedContent, couponContent)) {
                    return;
                }
                // A result that does not parse into a coupon leaves the screen as it is.
                QRCodeCoupon coupon = QRCodeCoupon.getCouponFromString(result);
                if (coupon != null) {
                    // The answer is cached so a later show() of the same content redraws it
                    // without a new request.
                    SQRCodeDetailsView.this.coupon = coupon;
                    showCoupon(couponId, coupon);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "on coupon request", e);
                // Clearing couponContent makes the next show() of this content request the coupon
                // again.
                couponContent = null;
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        try {
            // A redeem sends "true". Its answer is drawn through the same onSuccess path as a
            // plain lookup.
            if (redeem) {
                requestor.getCoupon(couponId, "true", handler);
            } else {
                requestor.getCoupon(couponId, "false", handler);
            }
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    private void showCoupon(final String couponId, QRCodeCoupon coupon) {
        actions.removeView(redeemButton);
        // The image is shown only for "1" or "true" in any letter case. Any other value, null
        // included, hides it.
        boolean showImage = "1".equals(coupon.getShowQRCodeImage()) || "true".equalsIgnoreCase(coupon.getShowQRCodeImage());
        codeImage.setVisibility(showImage ? VISIBLE : GONE);
        // The coupon is unlocked once the scan count reaches the threshold. For example, 3 of 3 is
        // unlocked, while 2 of 3 shows only the tag and not the decoded content.
        boolean unlocked = coupon.getScanCount() >= coupon.getScansToUnlock();
        contentText.setText(unlocked ? coupon.getDecodedContent() : coupon.getTag());
        // For example, "Scans: 2 / 3", with the label taken from the localized strings.
        String state = Utils.getLocalString("couponScans", "Scans") + ": " + coupon.getScanCount() + " / " + coupon.getScansToUnlock();
        // Any non-blank redeemed value counts as redeemed. Its date is appended in local date-time
        // format.
        boolean redeemed = StringUtils.isNotBlank(coupon.getRedeemed());
        if (redeemed) {
            state += "\n" + Utils.getLocalString("couponRedeemed", "Redeemed") + ": "
                    + DateTimeUtils.formatDateToLocalString(QRCodeCoupon.getDateFromCouponString(coupon.getRedeemed()), DataType.DATETIME);
        }
        couponText.setText(state);
        // Redeem is offered only for an unlocked coupon that is not yet redeemed, and only when
        // actions are allowed.
        if (unlocked && !redeemed && !value.isNotShowActions()) {
            redeemButton = new SystemButton(getContext());
            redeemButton.setText(Utils.getLocalString("redeemButton", "Redeem"));
            redeemButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled on tap so one tap sends one redeem request. The
                    // answer then rebuilds the buttons through showCoupon.
                    v.setEnabled(false);
                    loadCoupon(couponId, true);
                }
            });
            actions.addView(redeemButton, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private Bitmap encode(String content) {
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        // The image side is 3/4 of the smaller screen side.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // For a 1080 x 1920 screen, this gives 810 x 810.
        int size = Math.min(width, height) * 3 / 4;
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            // The matrix size can differ from the requested size, so the bitmap is sized from the
            // matrix.
            width = matrix.getWidth();
            height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row. Set modules become opaque black and all others
                    // opaque white.
                    pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "on QR encode", e);
            return null;
        }
    }

    private void startScan() {
        ScannerIntentBuilder builder = new ScannerIntentBuilder(getContext()).qrMode();
        if (value.isUseFrontCamera()) {
            builder.useFrontCamera();
        }
        // The request code is created from a bundle carrying controlId. onActivityResult compares
        // that id to pick out its own result.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));
        try {
            ((Activity) getContext()).startActivityForResult(builder.build(), requestCode);
        } catch (ActivityNotFoundException e) {
            // When no scanner activity is available, the failure is only logged.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Returns true to claim the result, and does so only for an OK result with data for this
        // control.
        if (controlId.equals(bundle.getControlId()) && bundle.getResultCode() != null
                && bundle.getResultCode() == Activity.RESULT_OK && bundle.getData() != null) {
            final String content = bundle.getData().getStringExtra("SCAN_RESULT");
            countScan(requestor, content, new Runnable() {
                @Override
                public void run() {
                    // The content may be null if the extra was missing. countScan and show() both
                    // accept null.
                    value.setContent(content);
                    // Clearing couponContent forces a fresh lookup even when the same coupon is
                    // scanned again, so its new scan count is shown.
                    couponContent = null;
                    show();
                }
            });
            return true;
        }
        return false;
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
    public SScannerDetailValue getValue() {
        return value;
    }

    @Override
    public void setValue(SScannerDetailValue value) {
        // A null value is ignored and the current one stays.
        if (value != null) {
            this.value = value;
            show();
        }
    }

    /**
     * Listeners are not used by this view.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }
}
