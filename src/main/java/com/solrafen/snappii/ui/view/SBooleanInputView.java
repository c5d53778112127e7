/*
 * A toggle button for a yes/no value, drawn either as yes/no text labels (DEFAULT) or as yes/no
 * images (CHECKBOX). createView configures the button from the BooleanInput and, for CHECKBOX,
 * starts loading both images; the view is its own loader listener and caches each bitmap by URI,
 * redrawing when one arrives. setValue stores a copy of the value and sets the checked state.
 * onCheckedChanged writes the input's yes or no value text back into that copy, marks it non-empty
 * and notifies the user-input and view listeners. clear and reset both go through setValue.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SBooleanInputView extends ToggleButton implements CompoundButton.OnCheckedChangeListener, ImageLoadingListener, SCanBeChanged, SCanBeCleared, SCanBeReseted, SView<SValue> {

    private static final String TAG = SBooleanInputView.class.getName();

    private String controlId;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private BooleanInput input;

    private SnappiiFrame frame;
    private SBooleanValue value;
    private SBooleanValue defaultValue;
    /**
     * Keyed by the URI passed to loadIcon; a lookup before that image has loaded returns null.
     */
    private Map<String, Bitmap> icons = new ConcurrentHashMap<String, Bitmap>();

    public SBooleanInputView(Context context) {
        super(context);
    }

    public SBooleanInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SBooleanInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The input is assigned before anything reads it, and the frame is set before loadIcon, which
     * sizes its request from getFrame().
     */
    public static SView createView(Context context, BooleanInput input) {
        SBooleanInputView view = new SBooleanInputView(context);
        view.input = input;
        view.setControlId(input.getControlId());
        view.setTypeface(StylingUtils.getTypeFaceOneOf(input.getCustomFontName()), StylingUtils.getStyleByName(input.getCustomFontStyle()));

        view.setPadding(0, 0, 0, 0);

        view.setFrame(input.getFrame());

        switch (input.getType()) {
            case DEFAULT:
                view.setLabelView(input);
                break;
            case CHECKBOX:
                view.setLabelView(input);
                // Both images are requested; whichever arrives triggers updateView, which picks
                // the image from the current value.
                view.loadIcon(input.getNoImage());
                view.loadIcon(input.getYesImage());
                break;
        }
        // The view is its own checked-change listener.
        view.setOnCheckedChangeListener(view);
        return view;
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
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = (SBooleanValue) value.clone(getControlId());
        // The caller's value, read only for its enabled flag further down.
        SBooleanValue booleanValue = (SBooleanValue) value;
        // An empty value always shows unchecked and is set without firing onCheckedChanged. If the
        // state of a non-empty value flips, setChecked fires onCheckedChanged, which writes to
        // this.value, so it must be assigned first.
        if (this.value.isEmpty()) {
            setOnCheckedChangeListener(null);
        }
        setChecked(this.value.asBoolean() && !this.value.isEmpty());
        setOnCheckedChangeListener(this);
        // The label or image is refreshed here because no callback runs when the checked state is
        // unchanged or the listener was detached.
        switch (input.getType()) {
            case CHECKBOX:
                setImageView(isChecked() ? icons.get(input.getYesImage()) : icons.get(input.getNoImage()));
                break;
            case DEFAULT:
                setText(isChecked() ? input.getYesLabel() : input.getNoLabel());
                break;
        }
        setEnabled(booleanValue.isEnabled());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super is called only on a real change, but a CHECKBOX's alpha is reapplied every time.
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
        }
        if (input.getType() == BooleanInput.BooleanInputType.CHECKBOX) {
            applyBackgroundAlpha();
        }
    }

    private void applyBackgroundAlpha() {
        // A disabled checkbox image is dimmed to 70 of 255.
        getBackground().setAlpha(isEnabled() ? 255 : 70);
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    /**
     * Used by reset; stored as given, and setValue clones it when it is applied.
     */
    public void setDefaultValue(SBooleanValue value) {
        defaultValue = value;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (input.getType()) {
            case CHECKBOX:
                setImageView(isChecked ? icons.get(input.getYesImage()) : icons.get(input.getNoImage()));
                break;
            case DEFAULT:
                setText(isChecked ? input.getYesLabel() : input.getNoLabel());
                break;
        }
        // Changes the held value in place, storing the input's yes or no value as text, so any
        // user toggle leaves the value non-empty.
        value.setTextValue(isChecked ? input.getYesValue() : input.getNoValue());
        value.setEmpty(false);
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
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
        // An empty value shows unchecked without running onCheckedChanged.
        setValue(SBooleanValue.createEmpty());
    }
    /**
     * Applies the default value if one was set, otherwise clears.
     */
    @Override
    public void reset() {
        SValue defaultSValue = getDefaultValue();
        if (defaultSValue != null) {
            setValue(defaultSValue);
        } else {
            clear();
        }
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    private void setLabelView(BooleanInput input) {
        // Missing labels become empty strings for the on/off text.
        setTextOn(input.getYesLabel() != null ? input.getYesLabel() : "");
        setTextOff(input.getNoLabel() != null ? input.getNoLabel() : "");
    }

    /**
     * The image replaces the button background. Alpha is applied again because the new drawable
     * starts fully opaque.
     */
    private void setImageView(Bitmap icon) {
        Drawable drawable = new BitmapDrawable(getResources(), icon);
        setBackgroundDrawable(drawable);
        applyBackgroundAlpha();
        invalidate();
        refreshDrawableState();
    }

    /**
     * A null value shows the no image; the yes image appears only for a true, non-empty value.
     */
    private void updateView() {
        if (value == null)
            setImageView(icons.get(input.getNoImage()));
        else {
            if (value.asBoolean() && !value.isEmpty())
                setImageView(icons.get(input.getYesImage()));
            else
                setImageView(icons.get(input.getNoImage()));
        }
    }


    public void loadIcon(String imageUri) {
        // The frame's width and height, truncated to int, set the decode size. NonViewAware ties
        // the load to no view, so the bitmap reaches only the callbacks below.
        ImageSize imageSize = new ImageSize((int) getFrame().getWidth(), (int) getFrame().getHeight());
        ImageAware imageAware = new NonViewAware(imageSize, ViewScaleType.FIT_INSIDE);
        ImageLoader.getInstance().displayImage(imageUri, imageAware, this);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Logs the cause with its stack trace when the loader supplies one.
        if (failReason != null && failReason.getCause() != null) {
            Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
        } else {
            Log.e(TAG, "load image failed: " + imageUri);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        // Cached before redrawing so that updateView can find the bitmap under its URI.
        icons.put(imageUri, bitmap);
        updateView();
        applyBackgroundAlpha();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        Log.e(TAG, "Loading of image " + imageUri + " cancelled " + getControlId());
    }
}
