/*
 * Shows an image control's value or, when the value is empty, the image URL from the control's
 * config. Universal Image Loader decodes the image into a NonViewAware target sized from the
 * control frame, and the listener then puts the bitmap on this view. pendingImage records the
 * latest request, so a slower earlier load cannot overwrite a newer image. clear and reset both go
 * through setValue, and reset prefers the default value when one is set.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SImageViewListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SImageValue;

import org.apache.commons.lang3.StringUtils;

public class SImageView extends ImageView implements SCanBeCleared, SCanBeReseted, SView<SImageValue> {

    private static final String TAG = SImageView.class.getSimpleName();

    private SImageValue defaultValue;
    protected String controlId;
    private SImageViewListener listener;
    private SnappiiFrame frame;
    private SImageValue value;
    /**
     * Target of the newest load. onLoadingComplete applies a bitmap only if its target is still
     * this object, and the field is nulled when there is no URL to load.
     */
    private ImageAware pendingImage;

    public SImageView(Context context) {
        super(context);
    }


    public SImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public SImageValue getValue() {
        // Returns the stored instance, not a copy, and it is null until setValue is called. clear
        // then starts from an empty value.
        return value;
    }

    @Override
    public void setValue(SImageValue value) {
        // The argument is dereferenced, so it must be non-null; clear supplies an empty value for
        // that reason. The control looked up below must be an Image for the cast to hold.
        this.value = value.clone(getControlId());

        Image control = (Image) SnappiiApplication.getConfig().getControlById(controlId);
        // When the control keeps the original ratio, the image is fitted inside the view;
        // otherwise it is stretched to the view's bounds.
        if (control.isKeepOriginalRatio()) {
            this.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            this.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        String imageUrl;
        // An empty value falls back to the configured URL, so clearing shows the control's default
        // image. The view is blank only when that URL is blank too.
        if (!this.value.isEmpty()) {
            imageUrl = this.value.getPath();
        } else {
            imageUrl = control.getImageUrl();
        }

        if (StringUtils.isNotBlank(imageUrl)) {
            // The frame's width and height are truncated to int, so a 120.7 x 80.2 frame gives a
            // 120 x 80 target. The loader is not bound to this view, which is why the listener
            // sets the bitmap itself.
            final ImageAware imageAware = new NonViewAware(new ImageSize((int)
                    control.getFrame().getWidth(), (int) control.getFrame().getHeight()), ViewScaleType.CROP);
            pendingImage = imageAware;
            ImageLoader.getInstance().displayImage(imageUrl, imageAware, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if (failReason != null && failReason.getCause() != null) {
                        Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
                    } else {
                        Log.e(TAG, "load image failed: " + s);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // Example: setValue with image A, then with image B. If A finishes last,
                    // pendingImage already holds B's target, so A's bitmap is dropped.
                    if (pendingImage != imageAware) {
                        return;
                    }
                    SImageView.this.setImageBitmap(bitmap);
                    if(listener != null) {
                        listener.onImageLoaded();
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    Log.e(TAG, "Loading of image " + s + " cancelled " + getControlId());
                }
            });
        } else {
            // Clearing pendingImage makes any load still in flight be ignored, and the view shows
            // a transparent drawable.
            pendingImage = null;
            this.setImageResource(android.R.color.transparent);
        }
    }

    public SImageValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SImageValue value) {
        this.defaultValue = value;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public static SImageView createView(Context context, Image imageButton) {
        SImageView imageView = new SImageView(context);
        imageView.setControlId(imageButton.getControlId());
        imageView.setFrame(imageButton.getFrame());
        return imageView;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // do nothing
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
    public void clear() {
        // getValue returns the stored instance itself, so this marks the stored value empty before
        // setValue stores a clone of it.
        SImageValue value = getValue() != null ? getValue() : SImageValue.createEmpty();
        value.setEmpty(true);
        setValue(value);
    }

    @Override
    public void reset() {
        // Without a default value, reset clears, and the view shows the control's configured image
        // URL.
        SImageValue defaultV = getDefaultValue();
        if (defaultV != null) {
            setValue(defaultV);
        } else {
            clear();
        }
    }

    public SImageViewListener getImageViewListener() {
        return listener;
    }

    public void setImageViewListener(SImageViewListener listener) {
        this.listener = listener;
    }
}
