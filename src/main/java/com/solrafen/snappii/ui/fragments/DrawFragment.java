/*
 * A drawing screen that puts an optional background image into a SignView and lets the user pick a
 * brush colour and width, clear the drawing, share it as a PNG, or pass the saved PNG to a host
 * activity that implements DrawListener. Settings come from the fragment arguments on first
 * creation and from the saved-state bundle after recreation. onSaveInstanceState writes the
 * current drawing to a cache PNG and stores its file URI, so a recreated fragment loads the
 * drawing back as its background image. After the first layout pass, a one-shot listener fits the
 * canvas border to the source aspect ratio, then loads the image and redraws the colour and size
 * previews. The brushColor and strokeWidth fields are kept in step with the SignView by
 * fireColorChanged and fireBrushSizeChanged.
 */
package com.solrafen.snappii.ui.fragments;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import afzkl.development.colorpickerview.drawable.AlphaPatternDrawable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.interfaces.DrawListener;
import com.solrafen.snappii.ui.view.SignView;
import com.solrafen.snappii.ui.view.SnappiiTouchDelegate;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class DrawFragment extends SnappiiBaseFragment {

    private static final String TAG = DrawFragment.class.getName();

    public static final String CONTROL_ID_KEY = "control_id";
    public static final String IMAGE_URI_KEY = "image_uri";
    public static final String SRC_WIDTH_KEY = "src_width";
    public static final String SRC_HEIGHT_KEY = "src_height";
    public static final String STROKE_WIDTH_KEY = "stroke_width";
    public static final String BRUSH_COLOR_KEY = "brush_color";
    public static final String IS_FOR_RESULT_KEY = "is_for_result";
    public static final String SHARING_ENABLED_KEY = "is_share_enabled";
    public static final String TRANSPARENT_DRAWING_KEY = "transparent_drawing";

    /**
     * When true, the share button gets no click listener in setButtonsListeners.
     */
    private boolean isForResult;

    private String controlId;
    private String imageUrl;
    /**
     * -1 means the size is unknown; if either dimension is -1 the border view keeps its
     * MATCH_PARENT size instead of being fitted to an aspect ratio.
     */
    private int srcWidth = -1;
    private int srcHeight = -1;
    /**
     * Mirrors the SignView stroke width; fireBrushSizeChanged updates it so saved state matches
     * what the user last chose.
     */
    private float strokeWidth = 10;
    private int brushColor = Color.BLACK;
    /**
     * Can be overridden in onCreateView by the sharing flag of a DrawingInput control with the
     * same id.
     */
    private boolean sharingEnabled = true;
    private boolean isTransparentDrawing = false;

    private View view;

    private SystemButton btnClear;
    private SystemButton btnShare;
    private SystemButton btnDone;
    private SignView signView;
    private TextView colorText;
    private TextView brushSizeText;
    private ImageView colorButton;
    private ImageView strokeButton;

    /**
     * Used both as the seek bar maximum and as the padding, in pixels, added to each side of the
     * touch hit rectangles, so strokes that start just outside the canvas still reach it.
     */
    private static final float MAX_BRUSH_WIDTH = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments, and every key here was written by
        // onSaveInstanceState, so the stored -1 sizes come back unchanged.
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString(IMAGE_URI_KEY);
            controlId = savedInstanceState.getString(CONTROL_ID_KEY);
            srcWidth = savedInstanceState.getInt(SRC_WIDTH_KEY);
            srcHeight = savedInstanceState.getInt(SRC_HEIGHT_KEY);
            strokeWidth = savedInstanceState.getFloat(STROKE_WIDTH_KEY);
            brushColor = savedInstanceState.getInt(BRUSH_COLOR_KEY);
            isForResult = savedInstanceState.getBoolean(IS_FOR_RESULT_KEY);
            sharingEnabled = savedInstanceState.getBoolean(SHARING_ENABLED_KEY);
            isTransparentDrawing = savedInstanceState.getBoolean(TRANSPARENT_DRAWING_KEY, false);
        } else {
            Bundle b = getArguments();
            if (b != null) {
                imageUrl = b.getString(IMAGE_URI_KEY);
                if (imageUrl != null && imageUrl.startsWith("/")) {
                    imageUrl = "file://" + imageUrl;
                }
                // The containsKey checks keep the -1 default when a size is absent, because getInt
                // would otherwise return 0.
                srcWidth = b.containsKey(SRC_WIDTH_KEY) ? b.getInt(SRC_WIDTH_KEY) : -1;
                srcHeight = b.containsKey(SRC_HEIGHT_KEY) ? b.getInt(SRC_HEIGHT_KEY) : -1;
                if (b.containsKey(CONTROL_ID_KEY)) {
                    controlId = b.getString(CONTROL_ID_KEY);
                }
                isForResult = b.getBoolean(IS_FOR_RESULT_KEY, false);
                // Optional keys overwrite the field defaults only when they are present, so absent
                // keys leave width 10 and black.
                if (b.containsKey(STROKE_WIDTH_KEY)) {
                    strokeWidth = b.getFloat(STROKE_WIDTH_KEY);
                }
                if (b.containsKey(BRUSH_COLOR_KEY)) {
                    brushColor = b.getInt(BRUSH_COLOR_KEY);
                }
                if (b.containsKey(SHARING_ENABLED_KEY)) {
                    sharingEnabled = b.getBoolean(SHARING_ENABLED_KEY);
                }
                isTransparentDrawing = b.getBoolean(TRANSPARENT_DRAWING_KEY, false);
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each call writes the drawing to a new cache file and points imageUrl at it; if saving
        // fails, the previous imageUrl is stored instead.
        try {
            imageUrl = "file://" + saveBitmap().getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "onSaveInstance", e);
        }
        outState.putString(IMAGE_URI_KEY, imageUrl);
        outState.putString(CONTROL_ID_KEY, controlId);
        outState.putInt(SRC_WIDTH_KEY, srcWidth);
        outState.putInt(SRC_HEIGHT_KEY, srcHeight);
        outState.putBoolean(IS_FOR_RESULT_KEY, isForResult);
        outState.putFloat(STROKE_WIDTH_KEY, strokeWidth);
        outState.putInt(BRUSH_COLOR_KEY, brushColor);
        outState.putBoolean(SHARING_ENABLED_KEY, sharingEnabled);
        outState.putBoolean(TRANSPARENT_DRAWING_KEY, isTransparentDrawing);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.draw_layout, container, false);
        final View blankLayout = view.findViewById(R.id.blank_layout);
        blankLayout.setBackgroundColor(SnappiiApplication.getConfig().getBackgroundColor()
                .toColor());
        final View borderView = blankLayout.findViewById(R.id.draw_view_border);
        borderView.setBackgroundColor(SnappiiApplication.getConfig().getForegroundColor()
                .toColor());
        // The border starts out filling its parent; the global layout listener below may shrink it
        // once real sizes are known.
        borderView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        signView = (SignView) view.findViewById(R.id.sign_view);

        btnClear = (SystemButton) view.findViewById(R.id.btn_clear_list);
        btnShare = (SystemButton) view.findViewById(R.id.btn_share);
        btnDone = (SystemButton) view.findViewById(R.id.btn_OK);

        try {
            // A configured DrawingInput control with this id overrides sharingEnabled taken from
            // the arguments or saved state.
            if (StringUtils.isNotBlank(controlId)) {
                SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
                if (control instanceof DrawingInput) {
                    DrawingInput drawingInput = (DrawingInput) control;
                    sharingEnabled = drawingInput.isSharingEnabled();
                }
            }
            btnShare.setVisibility(sharingEnabled ? View.VISIBLE : View.GONE);

            brushSizeText = (TextView) view.findViewById(R.id.brush_size_label);
            colorText = (TextView) view.findViewById(R.id.color_label);
            colorText.setText(Utils.getLocalString("colorTitle", "Color") + ":");

            colorButton = (ImageView) view.findViewById(R.id.select_color_view);
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showColorDialog();
                }
            });

            strokeButton = (ImageView) view.findViewById(R.id.select_stroke_button);
            strokeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBrushSizeDialog();
                }
            });

            // The restored or argument values are pushed into the SignView before any drawing
            // takes place.
            signView.setStrokeWidth(strokeWidth);
            signView.setColor(brushColor);

            signView.setTransparentBackground(isTransparentDrawing);

            // The listener runs after the first layout, so borderView reports measured sizes; it
            // removes itself at once so it runs only once, using the older method name before
            // Jelly Bean.
            blankLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        blankLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        blankLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) borderView.getLayoutParams();
                    // Fitting happens only when both source dimensions are known.
                    if (!(srcWidth == -1 || srcHeight == -1)) {
                        calculateDrawingLayoutParams(srcWidth, srcHeight,
                                borderView.getWidth(), borderView.getHeight(), params);
                    }

                    // The SignView bitmap is reset to null here; a loaded image, if any, is set
                    // later in onLoadingComplete.
                    signView.setBitmap(null);

                    borderView.setLayoutParams(params);
                    borderView.requestLayout();
                    increaseSignViewTouchArea();
                    // The centring rules are added to the same params object already given to
                    // borderView.
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);

                    // Posted so it runs after the requested relayout; the preview redraws below
                    // need colorButton and strokeButton to have their measured sizes.
                    signView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is shown only once loading starts, and it is
                            // dismissed on completion, failure or cancellation.
                            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                            // With a blank URL nothing is loaded, but the previews are still
                            // drawn.
                            if (StringUtils.isNotBlank(imageUrl)) {
                                ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        super.onLoadingStarted(imageUri, view);
                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        progressDialog.dismiss();
                                        Toast.makeText(getActivity(), "Image loading error", Toast.LENGTH_LONG).show();
                                        // A failure may arrive without a reason or cause, so the
                                        // log message falls back to a generic text.
                                        if (failReason != null && failReason.getCause() != null) {
                                            Log.e(TAG, failReason.getCause().getMessage());
                                        } else{
                                            Log.e(TAG, "Unknown error while loading image");
                                        }
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        signView.setBitmap(loadedImage);
                                        progressDialog.dismiss();
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        super.onLoadingCancelled(imageUri, view);
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                            fireColorChanged();
                            fireBrushSizeChanged();
                        }
                    });
                }
            });

            setButtonsListeners();

            localize(view);
        } catch (Exception exc) {
            Log.e(TAG, "On Draw Activity", exc);
        }
        return view;
    }

    /**
     * Fits the image aspect ratio inside the container: it takes the full width and height = width
     * / ratio, and if that is too tall it takes the full height and width = height * ratio. For a
     * 400x200 image (ratio 2) in a 300x500 container the result is 300x150; in a 300x100
     * container, 150 > 100 gives 200x100. Values are truncated to int.
     */
    private void calculateDrawingLayoutParams(int imageWidth, int imageHeight, float containerWidth, float containerHeight, RelativeLayout.LayoutParams params) {
        double ratio = ((double) imageWidth) / ((double) imageHeight);

        double newWidth = containerWidth;
        double newHeight = ((double) newWidth) / ratio;

        if (newHeight > containerHeight) {
            newHeight = ((double) containerHeight);
            newWidth = newHeight * ratio;
        }

        params.width = (int) newWidth;
        params.height = (int) newHeight;
    }

    /**
     * Chains two touch delegates: the grandparent forwards touches to the border parent, and the
     * parent forwards them to signView, each through a hit rectangle grown by MAX_BRUSH_WIDTH on
     * every side. Both steps are posted so the hit rectangles use bounds after layout.
     */
    private void increaseSignViewTouchArea() {
        final View signParent = (View) signView.getParent();
        signParent.post(new Runnable() {
            public void run() {
                Rect hitRect = new Rect();
                signView.getHitRect(hitRect);
                // The compound assignment narrows the float back to int, e.g. a rect of
                // (10,10,310,210) becomes (-190,-190,510,410).
                hitRect.top -= MAX_BRUSH_WIDTH;
                hitRect.left -= MAX_BRUSH_WIDTH;
                hitRect.bottom += MAX_BRUSH_WIDTH;
                hitRect.right += MAX_BRUSH_WIDTH;
                signParent.setTouchDelegate(new SnappiiTouchDelegate(hitRect, signView));
            }
        });
        final View borderParent = (View) signParent.getParent();
        borderParent.post(new Runnable() {
            @Override
            public void run() {
                Rect hitRect = new Rect();
                signParent.getHitRect(hitRect);
                hitRect.top -= MAX_BRUSH_WIDTH;
                hitRect.left -= MAX_BRUSH_WIDTH;
                hitRect.bottom += MAX_BRUSH_WIDTH;
                hitRect.right += MAX_BRUSH_WIDTH;
                borderParent.setTouchDelegate(new SnappiiTouchDelegate(hitRect, signParent));
            }
        });
    }

    private void setButtonsListeners(){
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both SignView layers and then redraws the colour preview.
                signView.clearAll();
                signView.clearCurrent();
                fireColorChanged();
            }
        });

        // The Done button shows only when the host activity implements DrawListener.
        btnDone.setVisibility(View.GONE);
        if (getActivity() instanceof DrawListener) {
            final DrawListener dl = (DrawListener) getActivity();
            btnDone.setVisibility(View.VISIBLE);
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The saved file's URI is kept in imageUrl so later saved state refers to
                        // it; the result bundle gets the plain path.
                        String path = saveBitmap().getAbsolutePath();
                        imageUrl = "file://" + path;
                        Bundle bundle = getBundleResult(path, signView.getColor(), signView.getStrokeWidth());
                        dl.onDrawComplete(bundle);
                    } catch (Exception exc) {
                        Log.e(TAG, "On save drawing", exc);
                    }
                }
            });
        }
        // When the fragment is for a result, the share button gets no listener, although its
        // visibility depends only on sharingEnabled.
        if(!isForResult){
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        // The MIME type matches the PNG format written by saveBitmap.
                        share.setType("image/png");
                        File file = saveBitmap();
                        imageUrl = "file://" + file.getAbsolutePath();
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
                        startActivity(Intent.createChooser(share, Utils.getLocalString
                                ("shareOptionsTitle", "Share Image")));
                    } catch (Exception exc) {
                        Log.e(TAG, "On share drawing", exc);
                    }
                }
            });
        }
    }

    /**
     * Creates a file with a new unique name in the app cache directory on every call and writes
     * the SignView bitmap to it as PNG. PNG is lossless, so the quality argument has no effect.
     * The finally block closes the stream even if compress throws.
     */
    private File saveBitmap() throws IOException {
        File file = new File(SnappiiApplication.getInstance().getFileManager().getCacheDir(), Utils.guid() + ".png");
        file.createNewFile();
        FileOutputStream out = new FileOutputStream(file);
        try {
            Bitmap bmp = signView.getBitmap();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    private void showBrushSizeDialog() {
        // The current width is used only to preset the seek bar; cancelling leaves the SignView
        // unchanged.
        final float oldBrushWidth = signView.getStrokeWidth();
        Activity activity = getActivity();
        View brushDialog = activity.getLayoutInflater().inflate(R.layout
                .stroke_dialog_layout, null);

        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setView(brushDialog);
        ad.setTitle(Utils.getLocalString("chooseBrushWidthTitle", "Choose brush width"));

        final SeekBar strokeWidthBar = (SeekBar) brushDialog.findViewById(R.id.stroke_width_bar);
        final TextView strokeWidthText = (TextView) brushDialog.findViewById(R.id.stroke_value_text);

        strokeWidthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label follows the slider while it is dragged; the width is applied only on
                // OK.
                strokeWidthText.setText(String.valueOf(i) + "px");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The maximum is set before the progress because SeekBar defaults to a maximum of 100, and
        // a width of 150 set first would be clamped to 100.
        strokeWidthBar.setMax((int) MAX_BRUSH_WIDTH);
        strokeWidthBar.setProgress((int) oldBrushWidth);

        ad.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Progress is an int, so fractional widths are truncated to whole pixels.
                int newStrokeWidth = strokeWidthBar.getProgress();
                signView.setStrokeWidth(newStrokeWidth);
                fireBrushSizeChanged();
            }
        });
        // A null listener only dismisses the dialog.
        ad.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null);

        ad.show();
    }

    private void showColorDialog() {
        // The picker starts at the current colour; the alpha slider allows translucent colours,
        // which is why the preview draws a checkerboard behind the colour.
        final int oldColor = signView.getColor();
        final ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), oldColor);
        dialog.setAlphaSliderVisible(true);
        dialog.setTitle(Utils.getLocalString("pickColorTitle", "Pick a color"));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The chosen colour reaches the SignView only on OK; the negative button
                        // does nothing beyond closing.
                        signView.setColor(dialog.getColor());
                        fireColorChanged();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        dialog.show();
    }

    /**
     * Builds the colour preview by drawing a checkerboard pattern and filling the whole bitmap
     * with the brush colour over it, so translucent colours let the pattern show through. It also
     * records the colour in brushColor for saved state, and it needs colorButton to be laid out,
     * which is why onCreateView calls it from a posted runnable.
     */
    private void fireColorChanged() {
        int color = signView.getColor();
        brushColor = color; //remember changed color
        float density = getActivity().getResources().getDisplayMetrics().density;

        // Checker squares are 5 dp, e.g. 10 px at density 2.
        AlphaPatternDrawable mAlphaPattern = new AlphaPatternDrawable((int) (5 * density));
        mAlphaPattern.setBounds(0, 0, colorButton.getWidth() - 1, colorButton.getHeight() - 1);

        // The inner size is the width minus padding plus one, e.g. a 48 px button with 4 px
        // padding on each side gives 41 px.
        final int width = colorButton.getWidth() - colorButton.getPaddingLeft() -
                colorButton.getPaddingRight() + 1;
        final int height = colorButton.getHeight() - colorButton.getPaddingTop() -
                colorButton.getPaddingBottom() + 1;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        mAlphaPattern.draw(canvas);

        Paint mColorPaint = new Paint();
        mColorPaint.setStyle(Paint.Style.FILL);
        mColorPaint.setColor(color);
        mColorPaint.setStrokeWidth(0f);
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), mColorPaint);

        colorButton.setImageBitmap(bitmap);
    }

    /**
     * Records the SignView width in strokeWidth and shows it as a whole-pixel label, e.g. 12.7 is
     * shown as "Size: 12px". It then sets an oval drawable on the stroke button sized to the
     * button's smaller side.
     */
    private void fireBrushSizeChanged() {
        float brushSize = signView.getStrokeWidth();
        strokeWidth = brushSize;
        int color = signView.getColor();
        final String sizeLabel = Utils.getLocalString("sizeTitle", "Size") + ": ";
        String s = sizeLabel + String.valueOf((int) brushSize) + "px";
        brushSizeText.setText(s);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF000000); // inner color
        gd.setShape(GradientDrawable.OVAL);
        gd.setStroke(0, color);
        // For a 60x40 button the oval is 39x39.
        int size = Math.min(strokeButton.getWidth() - 1, strokeButton.getHeight() - 1);
        gd.setSize(size, size);
        strokeButton.setImageDrawable(gd);
    }

    /**
     * Replaces the three button labels with localized strings looked up by key.
     */
    private void localize(View v){
        ViewUtils.localizeView(v, R.id.btn_clear_list, "clearButton");
        ViewUtils.localizeView(v, R.id.btn_share, "shareButton");
        ViewUtils.localizeView(v, R.id.btn_OK, "doneButton");
    }

    @Override
    public boolean onBackPressed() {
        // The host is told about cancellation before the default back handling, whose result is
        // returned.
        if (getActivity() instanceof DrawListener){
            ((DrawListener)getActivity()).onDrawCancel();
        }
        return super.onBackPressed();
    }

    /**
     * Takes effect on sharing only if called before onCreateView; the id is kept in saved state.
     */
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Builds the result bundle passed to DrawListener.onDrawComplete, using the same keys as the
     * arguments, so a caller can pass colour and width back in as arguments.
     */
    public static Bundle getBundleResult(String imageFilePath, int strokeColor, float strokeWidth) {
        Bundle result = new Bundle();
        result.putString(DrawFragment.IMAGE_URI_KEY, imageFilePath);
        result.putInt(DrawFragment.BRUSH_COLOR_KEY, strokeColor);
        result.putFloat(DrawFragment.STROKE_WIDTH_KEY, strokeWidth);
        return result;
    }
}
