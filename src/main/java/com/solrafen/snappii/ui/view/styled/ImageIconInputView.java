package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.R;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.validation.EmptyValidator;
import com.solrafen.snappii.ui.validation.ValidationStatus;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SValue;

/**
 * The base for views for adding an image
 * It contains the main logic and ui for adding or showing up one image
 */
public abstract class ImageIconInputView<V extends SValue> extends RelativeLayout implements View.OnClickListener, SCanBeChanged, SView<V> {

    /**
     * Used only as the log tag for image loading failures and cancellations.
     */
    private static final String TAG = ImageIconInputView.class.getSimpleName();

    private ImageView iconView;
    private ImageView imageView;
    private String controlId;
    private SnappiiFrame frame;
    /**
     * Defaults to a no-op listener so subclasses can call it before one is set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private boolean required;
    /**
     * Starts at 0, so the first click always passes the 500 ms check in onClick.
     */
    private long lastClickMills = 0;
    /**
     * Stays null until an image has loaded from a path; showImage(Bitmap) does not set it.
     */
    private Integer imageWidth;
    private Integer imageHeight;


    public ImageIconInputView(Context context) {
        super(context);
        init();
    }

    public ImageIconInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageIconInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all constructors. The image is added before the icon, so the icon is drawn on top
     * of it. The whole view handles its own clicks.
     */
    private void init() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        iconView = new ImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(iconView, params);
        setOnClickListener(this);
    }

    /**
     * Sets icon to be shown in the center of the view
     */
    public void setIconResourceId(int resId) {
        iconView.setImageResource(resId);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    /**
     * Sets bitmap to this view
     */
    public void showImage(Bitmap bitmap) {
        // A null bitmap shows the placeholder icon instead of clearing the old image.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            hideIcon();
        } else {
            showIcon();
        }
    }

    /**
     * Loads image from file (via uri) and shows it in the view
     */
    public void showImage(String path) {
        showImage(path, true);
    }

    /**
     * Loads image from file (via uri) and shows it in the view. Icon is replaced with image.
     *
     * @param path     File uri
     * @param hideIcon if set to true then the icon at the center gets disappeared
     */
    public void showImage(String path, final boolean hideIcon) {
        // Cached on disk only, not in memory. EXIF orientation is applied when decoding.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
                .considerExifParams(true).build();
        ImageLoader.getInstance().displayImage(path, imageView, imageOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // getCause() may be null, so only the fail type is logged in that case.
                String cause = failReason.getType().toString();
                if (failReason.getCause() != null) {
                    cause += " " + failReason.getCause().toString();
                }
                Log.e(TAG, cause, failReason.getCause());
                showIcon();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The icon stays visible under the image when hideIcon is false.
                if (hideIcon) {
                    hideIcon();
                }
                if (loadedImage != null) {
                    imageWidth = loadedImage.getWidth();
                    imageHeight = loadedImage.getHeight();
                    // A loaded image is never empty, so the required border is dropped here
                    // without validating.
                    removeImageBorder();
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // The icon and border stay as they were when a load is cancelled.
                Log.e(TAG, "loading of " + imageUri + " cancelled");
            }
        });
    }

    /**
     * Clears the view
     */
    public void hideImage() {
        // Cancels a pending load, so a late completion cannot put an image back after the view was
        // cleared.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.setImageDrawable(null);
        showIcon();
    }

    /**
     * Shows icon at the center
     */
    public void showIcon() {
        iconView.setVisibility(View.VISIBLE);
        drawImageBorder();
    }

    /**
     * Hides icon at the center
     */
    public void hideIcon() {
        iconView.setVisibility(View.GONE);
    }

    /**
     * Sets whether input at this view is required or not
     * If set to true then the required border is drawn while the image is empty
     *
     * @param required for required fields it is true
     */
    public void setRequired(boolean required) {
        this.required = required;
        drawImageBorder();
    }

    /**
     * Draws the required border if the image is required, enabled and empty
     */
    public void drawImageBorder() {
        // A null value counts as empty, so required views with no value get the required border.
        ValidationStatus status = ValidationStatus.IS_EMPTY;
        if (getValue() != null) {
            EmptyValidator validator = new EmptyValidator();
            validator.setValue(getValue());
            status = validator.validate().getStatus();
        }
        // Disabled views never show the required border, even when empty.
        if (required && isEnabled() && status == ValidationStatus.IS_EMPTY) {
            imageView.setBackgroundResource(R.drawable.border_required_image);
        } else {
            imageView.setBackgroundResource(R.drawable.border_image);
        }
    }

    /**
     * Sets the regular border for the image
     */
    private void removeImageBorder() {
        imageView.setBackgroundResource(R.drawable.border_image);
    }

    protected void notifyUserInputListener() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    /**
     * Sets value to the view
     * Only the enabled property of the value is applied here
     *
     * @param value instance of appropriate value
     */
    @Override
    public void setValue(V value) {
        // Only the enabled flag is applied here; subclasses show the image itself. A null value
        // leaves the view unchanged.
        if (value != null) {
            setEnabled(value.isEnabled());
        }
    }

    @Override
    public void onClick(View view) {
        long time = System.currentTimeMillis();
        // Clicks within 500 ms of the last accepted click are dropped. Dropped clicks do not move
        // the window forward.
        if (time - lastClickMills >= 500) {
            lastClickMills = time;
            onClickInternal(view);
        }
    }

    /**
     * Called by {@link com.solrafen.snappii.ui.view.styled.ImageIconInputView#onClick(android.view.View)}
     * unless the previous click was less than 500 ms ago.
     */
    protected void onClickInternal(View view) {
        // to be implemented
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled views are drawn at 70/255, about 27% opacity.
        setAlpha(enabled ? 1f : 70f / 255f);
        // The border depends on isEnabled(), so it is redrawn after super.setEnabled.
        drawImageBorder();
    }

    protected Integer getImageHeight() {
        return imageHeight;
    }

    /**
     * Null until an image has loaded via showImage(String, boolean).
     */
    protected Integer getImageWidth() {
        return imageWidth;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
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
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    protected SViewListener getSViewListener() {
        return sViewListener;
    }
}
