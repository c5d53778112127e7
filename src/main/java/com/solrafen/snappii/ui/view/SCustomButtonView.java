/*
 * Builds a clickable button that is either a text label over a colored background shape or an
 * image, styled from the app config. Text buttons draw a rounded or square GradientDrawable into
 * the stretched image view and put the text in front. Image buttons show a resource or a
 * URL-loaded image in front. A touch listener tints the image view with the press color while the
 * finger is down, and clicks go to one SButtonListener. setValue pushes the value's text or icon
 * into the view, then recomputes the enabled state from login status. An optional linked label
 * mirrors visibility and enabled state and forwards its touches here.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppColor;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SImageViewListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements WaitActivityResult only by passing results on to the object given to
 * setWaitActivityResult.
 */
public class SCustomButtonView<T extends SImageValue> extends LinearLayout implements SView<T>, WaitActivityResult {
    public static final String TAG = SCustomButtonView.class.getSimpleName();

    protected TextView buttonText = null;
    protected SImageView buttonImage = null;
    protected ViewGroup container;
    protected SView linkedLabel;
    /**
     * The only receiver of clicks, called by CustomButtonOnClickListener; when it is null, clicks
     * do nothing.
     */
    private SButtonListener listener;
    private String controlId;
    private SnappiiFrame frame;
    private T value;
    private WaitActivityResult waitActivityResult;
    /**
     * Replaced only through setTheme, which redraws at once; the touch listener reads its
     * pressColor on each press.
     */
    private ButtonTheme theme;
    /**
     * Chooses the layering in init, the tint mode, whether installTheme draws anything, and what
     * setValue updates.
     */
    private ButtonType buttonType;
    /**
     * Notified only when an image from setIcon finishes loading.
     */
    private SImageViewListener imageViewListener = null;

    /**
     * A plain holder for colors, size, font and corner shape. The no-argument constructor, used in
     * edit mode, leaves the colors at 0, the font null and roundedCorners false.
     */
    protected static class  ButtonTheme {
        public int fillColor;
        public int textColor;
        public int pressColor;
        public int tintColor;
        public double textSize;
        public String customFontName;
        public String customFontStyle;
        public boolean roundedCorners;

        public static ButtonTheme getAppDefaultButtonTheme() {
            Config conf = SnappiiApplication.getConfig();
            ButtonTheme buttonTheme = new ButtonTheme();
            buttonTheme.fillColor = conf.getButtonTheme().getBackgroundColor().toColor();
            buttonTheme.textColor = conf.getButtonTheme().getTextColor().toColor();
            AppColor pressColor = conf.getButtonTheme().getPressColor();
            // When the config gives no press or tint color, both fall back to the same fixed
            // color.
            if (pressColor != null){
                buttonTheme.pressColor = pressColor.toColor();
            } else {
                buttonTheme.pressColor = Color.parseColor("#FFBB00");
            }

            AppColor tintColor = conf.getButtonTheme().getTintColor();
            if(tintColor != null)
                buttonTheme.tintColor = tintColor.toColor();
            else
                buttonTheme.tintColor = Color.parseColor("#FFBB00");
            // The text size is applied later as raw pixels. For example, an initial size of 16 and
            // a scaleY of 1.5 give (16 - 2) * 1.5 = 21 px.
            buttonTheme.textSize = (conf.getInitTextSize() - 2.0F) * conf.getScaleY();

            buttonTheme.customFontName = conf.getGlobalFont();
            buttonTheme.customFontStyle = "";
            buttonTheme.roundedCorners = true;
            return buttonTheme;
        }

        /**
         * Keeps the app default colors and size and takes only the font and corner shape from the
         * control.
         */
        public static ButtonTheme getButtonThemeForControl(SnappiiButton control) {
            ButtonTheme theme = getAppDefaultButtonTheme();
            theme.customFontName = control.getCustomFontName();
            theme.customFontStyle = control.getCustomFontStyle();
            theme.roundedCorners = control.isRoundCorners();
            return theme;
        }
    }

    private class CustomButtonOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Passes this whole button view, not the inner view that got the event.
                listener.onSButtonClick(SCustomButtonView.this);
            }
        }
    }

    private class CustomButtonOnTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A disabled button gets no press tint.
            if (isEnabled()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Tints with the press color while the finger is down, in a mode that
                        // depends on the button type.
                        buttonImage.setColorFilter(getTheme().pressColor, getColorFilterMode());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving keeps the tint, so dragging within a press stays highlighted.
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonImage.clearColorFilter();
                        break;
                    // ACTION_CANCEL and any other action clear the tint as well, so a press
                    // interrupted by a parent never leaves the button tinted.
                    default:
                        buttonImage.clearColorFilter();
                        break;
                }
            }
            // Returns false so the event still reaches the view's normal handling and onClick
            // still fires.
            return false;
        }


    }

    /**
     * SRC_IN recolors the drawn background shape with the press color and keeps its outline.
     * MULTIPLY darkens the pixels of an image. DST leaves the destination as it is, so no tint
     * shows.
     */
    private PorterDuff.Mode getColorFilterMode() {
        switch (buttonType) {
            case TEXT_BUTTON:
                return PorterDuff.Mode.SRC_IN;
            case IMAGE_BUTTON:
                return PorterDuff.Mode.MULTIPLY;
        }
        return PorterDuff.Mode.DST;
    }

    /**
     * Each constructor calls this once. buttonType must be set before setTheme, because
     * installTheme reads it to skip image buttons.
     */
    protected void init(ButtonType type, ButtonTheme theme) {
        LayoutInflater.from(getContext()).inflate(R.layout.custom_button, this, true);
        this.buttonText = (TextView) findViewById(R.id.custom_button_text);
        this.buttonImage = (SImageView) findViewById(R.id.custom_button_image);
        container = (ViewGroup) findViewById(R.id.button_layout_container);

        // FIT_XY stretches the background shape or image to fill the whole button area.
        this.buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.buttonText.setSingleLine(true);
        this.buttonText.setEllipsize(TextUtils.TruncateAt.END);
        this.buttonType = type;
        switch (type) {
            case TEXT_BUTTON:
                // For text buttons the image view holds only the background shape, so the text
                // must sit on top of it.
                buttonText.bringToFront();
                // linkedLabel is normally still null here; setLinkedLabel applies the same
                // visibility rule later.
                if (linkedLabel != null)
                    ((View) linkedLabel).setVisibility(View.INVISIBLE);
                break;
            case IMAGE_BUTTON:
                buttonImage.bringToFront();

                if (linkedLabel != null)
                    ((View) linkedLabel).setVisibility(View.VISIBLE);
                break;
        }
        this.setTheme(theme);
        this.setOnClickListener(new CustomButtonOnClickListener());
        this.setOnTouchListener(new CustomButtonOnTouchListener());
    }

    /**
     * In a layout preview (edit mode) the app config is not read, and an empty theme is used
     * instead.
     */
    public SCustomButtonView(Context context) {
        super(context);
        if (this.isInEditMode()) {
            this.theme = new ButtonTheme();
        } else {
            ButtonTheme.getAppDefaultButtonTheme();
            theme = ButtonTheme.getAppDefaultButtonTheme();
        }
        init(ButtonType.TEXT_BUTTON, theme);
    }

    /**
     * Used for XML inflation. If android:src is given, the view becomes an image button showing
     * that resource; otherwise it becomes a text button.
     */
    public SCustomButtonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        ButtonTheme theme;
        if (this.isInEditMode()) {
            theme = new ButtonTheme();
        } else {
            ButtonTheme.getAppDefaultButtonTheme();
            theme = ButtonTheme.getAppDefaultButtonTheme();
        }

        // -1 is the default returned when the src attribute is absent.
        int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);

        if (resId != -1) {
            init(ButtonType.IMAGE_BUTTON, theme);
            buttonImage.setImageResource(resId);
        } else {
            init(ButtonType.TEXT_BUTTON, theme);
        }

        String buttonText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        // When singleLine is absent it defaults to true.
        Boolean singleLine = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "singleLine", true);
        setText(buttonText);
        // Runs after setText, so the XML singleLine attribute overrides the single-line choice
        // setText derives from "\n" markers.
        this.buttonText.setSingleLine(singleLine);
    }

    public SCustomButtonView(Context context, ButtonType type, ButtonTheme theme) {
        super(context);
        init(type, theme);
    }

    public SCustomButtonView(Context context, ButtonType type) {
        this(context, type, ButtonTheme.getAppDefaultButtonTheme());
    }

    /**
     * Text buttons get the control's font and corner theme, while image buttons keep the app
     * default theme. Any other control type throws IllegalArgumentException. The view is sized to
     * fill its parent.
     */
    public static SCustomButtonView createView(Context context, SnappiiButton control) {
        ControlType type = control.getControlType();
        SCustomButtonView view;
        switch (type) {
            case BUTTON_TEXT:
                view = new SCustomButtonView(context, ButtonType.TEXT_BUTTON, ButtonTheme.getButtonThemeForControl(control));
                break;
            case BUTTON_IMAGE:
                view = new SCustomButtonView(context, ButtonType.IMAGE_BUTTON);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of control: " + control.getControlType().toString());
        }
        view.setFrame(control.getFrame());
        view.setControlId(control.getControlId());

        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        return view;
    }

    /**
     * Requires a value to be set first, and setValue calls it for that reason. Login, signup and
     * login controls stay enabled only while no user is logged in, which is checked by identity
     * against EMPTY_USER. Logout and remove-account buttons stay enabled only while a user is
     * logged in. All other controls follow value.isEnabled().
     */
    public void checkEnable() {
        boolean enabled = value.isEnabled();
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(value.getControlId());
        if (control instanceof LoginButton || control instanceof SignupButton || control instanceof LoginControl) {
            UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
            enabled = enabled && info == UserLoginInfo.EMPTY_USER;
        }
        if (control instanceof LogoutButton || control instanceof RemoveAccountButton) {
            UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
            enabled = enabled && info != UserLoginInfo.EMPTY_USER;
        }

        this.setEnabled(enabled);
    }
    
    /**
     * Draws nothing for image buttons. Any exception is logged and swallowed, so a styling failure
     * cannot escape from constructors or setValue.
     */
    private void installTheme() {
        if (buttonType != ButtonType.IMAGE_BUTTON)
            try {
                int bgColor = Color.WHITE;
                int color = Color.parseColor("#FFBB00");
                int textColor = Color.BLACK;

                // In edit mode the fixed white background and black text are used, and the font
                // and size are left unchanged.
                if (!isInEditMode()) {
                    setFocusable(false);
                    bgColor = this.theme.fillColor;
                    textColor = this.theme.textColor;
                    buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)theme.textSize);

                    // Uses the theme's font when it can be resolved, and otherwise falls back to
                    // Verdana.
                    Typeface tp = StylingUtils.getTypeFaceOneOf(theme.customFontName, "Verdana");
                    buttonText.setTypeface(tp, tp.isBold()?Typeface.BOLD:Typeface.NORMAL);
                }

                buttonText.setTextColor(textColor);
                Resources res = getResources();

                // theme.roundedCorners picks the rounded or the square shape resource, and
                // setColor fills it with the background color.
                GradientDrawable gd = (GradientDrawable) res.getDrawable(theme.roundedCorners ? R.drawable.button_rounded : R.drawable.button_rectangle);
                gd.setColor(bgColor);

                // The shape goes into the image view behind the text. That is why a press tint in
                // SRC_IN mode recolors the button's background.
                buttonImage.setImageDrawable(gd);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Returns false when no delegate is set.
        if (this.waitActivityResult != null)
            return this.waitActivityResult.onActivityResult(bundle);
        else
            return false;
    }

    public SButtonListener getListener() {
        return listener;
    }

    public void setListener(SButtonListener listener) {
        this.listener = listener;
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
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public T getValue() {
        return this.value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;

        // Looks up the control by the value's control id, not by this view's controlId field.
        SnappiiButton control = (SnappiiButton) SnappiiApplication.getConfig().getControlById(value.getControlId());
        switch (this.buttonType) {
            case TEXT_BUTTON:
                // Each new value re-themes a text button from its control, falling back to the app
                // defaults when the config has no such control.
                this.setText(value.getTextValue());
                if (control!=null)
                    setTheme(ButtonTheme.getButtonThemeForControl(control));
                else
                    setTheme(ButtonTheme.getAppDefaultButtonTheme());
                break;
            case IMAGE_BUTTON:
                // An empty path leaves the current image in place.
                if (!value.getPath().isEmpty())
                    setIcon(value.getPath());
                break;
        }
        // Runs last, so the enabled state reflects the value just stored and the current login
        // status.
        checkEnable();
    }

    @SuppressWarnings("unused")
    private boolean isMultilineText(String text) {
        // "\\n" is the two-character escape marker (a backslash and n), not a real newline.
        return StringUtils.isNotEmpty(text) && text.contains("\\n");
    }

    /**
     * Counts escape markers plus one, so "A\\nB\\nC" gives 3 and a null or empty text gives 1.
     */
    private static int linesInText(String text) {
        return StringUtils.isNotEmpty(text) ? StringUtils.countMatches(text, "\\n") + 1 : 1;
    }

    /**
     * Ignores the listener; clicks reach callers only through setListener.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }

    public ButtonTheme getTheme() {
        return theme;
    }

    public void setTheme(ButtonTheme theme) {
        this.theme = theme;
        installTheme();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on an actual change; a view starts enabled, so an early setEnabled(true) does
        // nothing.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            buttonImage.setEnabled(enabled);
            // A disabled button is drawn at about 27% opacity (0.2745 of full).
            buttonImage.setAlpha(enabled?1F:0.27450982F);
            buttonText.setEnabled(enabled);
            buttonText.setAlpha(enabled?1F:0.27450982F);

            // Turning off clickable stops clicks while the button is disabled.
            this.setClickable(enabled);

            if (linkedLabel != null) {
                ((View) linkedLabel).setEnabled(enabled);
            }
        }
    }

    public WaitActivityResult getWaitActivityResult() {
        return waitActivityResult;
    }

    public void setWaitActivityResult(WaitActivityResult waitActivityResult) {
        this.waitActivityResult = waitActivityResult;
    }

    /**
     * Sizes the text view to the number of "\n" markers, then turns each marker into the platform
     * line separator. For example, "Sign\\nUp" becomes two lines, "Sign" and "Up".
     */
    public void setText(String text) {
        int linesInText = linesInText(text);
        boolean isSingleLine = linesInText == 1;
        buttonText.setSingleLine(isSingleLine);
        buttonText.setLines(linesInText);

        // Literal "\n" sequences in the text mark line breaks
        if (StringUtils.isNotEmpty(text)){
            text = text.replace("\\n", System.getProperty("line.separator"));
        }

        buttonText.setText(text);
    }

    public void setSingleLine(boolean single) {
        buttonText.setSingleLine(single);
    }

    /**
     * The image loads asynchronously into buttonImage. Only a completed load is reported, to
     * imageViewListener; failures and cancellations are ignored.
     */
    protected void setIcon(String url) {
        ImageLoader.getInstance().displayImage(
                url, buttonImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        if (imageViewListener != null) {
                            imageViewListener.onImageLoaded();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
    }

    public SImageViewListener getImageViewListener() {
        return imageViewListener;
    }

    public void setImageViewListener(SImageViewListener imageViewListener) {
        this.imageViewListener = imageViewListener;
    }

    @Override
    public void setVisibility(int visibility) {
        // The linked label shows and hides together with the button.
        super.setVisibility(visibility);
        if (linkedLabel != null) {
            ((View) linkedLabel).setVisibility(visibility);
        }
    }

    public enum ButtonType {
        TEXT_BUTTON, IMAGE_BUTTON
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    /**
     * Changes only the field; it does not re-layer the children or redraw the theme set up in
     * init.
     */
    public void setButtonType(ButtonType buttonType) {
        this.buttonType = buttonType;
    }

    public SView getLinkedLabel() {
        return linkedLabel;
    }

    /**
     * Touches on the label are dispatched to this button, so tapping the label tints and clicks
     * the button. The label is hidden for text buttons, which show their own text, and shown for
     * image buttons.
     */
    public void setLinkedLabel(SView linkedLabel) {
        this.linkedLabel = linkedLabel;
        if (this.linkedLabel != null) {
            ((View) this.linkedLabel).setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return SCustomButtonView.this.dispatchTouchEvent(event);
                }
            });
        }
        switch (buttonType) {
            case TEXT_BUTTON:
                if (linkedLabel != null)
                    ((View) linkedLabel).setVisibility(View.INVISIBLE);
                break;
            case IMAGE_BUTTON:
                if (linkedLabel != null)
                    ((View) linkedLabel).setVisibility(View.VISIBLE);
                break;
        }
    }
}
