/*
 * Wraps one radio input of a form as a RadioButton that keeps its checked state in a cloned
 * SRadioInputValue. createView sets the frame and then starts loading the control's yes and no
 * images into a map keyed by URI. Each finished load, each check change and each setValue redraws
 * the background from that map. A user tap writes the new state into the value and tells the
 * user-input and view listeners, while setValue sets the state silently by raising the
 * settingValue flag.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.values.SRadioInputValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * One input of a radio group. It shows the yes/no images of its control (a plain radio button
 * when they are not set); a tap checks it, and RadioInputManager unchecks the others of the group.
 */
public class SRadioInputView extends RadioButton implements CompoundButton.OnCheckedChangeListener, SCanBeChanged, SView<SRadioInputValue> {

    private String controlId;
    private SnappiiFrame frame;
    private RadioInput input;
    private SRadioInputValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private boolean settingValue;
    /**
     * Loaded bitmaps keyed by image URI; when the yes and no URIs are equal, both states share one
     * entry.
     */
    private Map<String, Bitmap> icons = new ConcurrentHashMap<String, Bitmap>();

    public SRadioInputView(Context context) {
        super(context);
    }

    /**
     * The frame must be set before loadIcon, because loadIcon sizes the image request from the
     * frame's width and height.
     */
    public static SView createView(Context context, RadioInput input) {
        final SRadioInputView view = new SRadioInputView(context);
        view.input = input;
        view.setControlId(input.getControlId());
        view.setFrame(input.getFrame());
        view.setPadding(0, 0, 0, 0);
        if (StringUtils.isNotBlank(input.getYesImage()) || StringUtils.isNotBlank(input.getNoImage())) {
            // A transparent drawable hides the standard radio circle, so only the background image
            // shows.
            view.setButtonDrawable(new ColorDrawable(0));
            view.loadIcon(input.getNoImage());
            view.loadIcon(input.getYesImage());
        }
        view.setOnCheckedChangeListener(view);
        return view;
    }

    private void loadIcon(final String uri) {
        if (StringUtils.isBlank(uri)) {
            return;
        }
        // The image is decoded to fit inside the frame size: a 40 by 40 frame gives a bitmap no
        // larger than 40 by 40, with its aspect ratio kept.
        ImageSize size = new ImageSize((int) frame.getWidth(), (int) frame.getHeight());
        ImageLoader.getInstance().displayImage(uri, new NonViewAware(size, ViewScaleType.FIT_INSIDE), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
                icons.put(uri, bitmap);
                // A load can finish after the user has toggled the view, so the redraw picks the
                // image for the current state rather than the one just loaded.
                updateImage();
            }
        });
    }

    private void updateImage() {
        // Nothing changes until the bitmap for the current state has loaded, and the old
        // background stays meanwhile; a disabled view draws it at alpha 70 of 255.
        Bitmap icon = icons.get(isChecked() ? input.getYesImage() : input.getNoImage());
        if (icon != null) {
            setBackgroundDrawable(new BitmapDrawable(getResources(), icon));
            getBackground().setAlpha(isEnabled() ? 255 : 70);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateImage();
        // A change made by setValue, or one made before any value is set, only redraws; it must
        // not mark the value as user-edited or notify listeners.
        if (settingValue || value == null) {
            return;
        }
        value.setChecked(isChecked);
        // Clearing the default flag marks the state as chosen by the user.
        value.setDefault(false);
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public SRadioInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(SRadioInputValue value) {
        // The view works on its own clone bound to this control's id, so later taps don't write
        // into the caller's object.
        this.value = (SRadioInputValue) value.clone(getControlId());
        settingValue = true;
        setChecked(this.value.isChecked());
        settingValue = false;
        // setChecked fires onCheckedChanged only when the state actually changes, so the image is
        // redrawn here for the case where it already matched.
        updateImage();
        setEnabled(this.value.isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The null checks let this run before a value or an input has been assigned.
        if (value != null) {
            value.setEnabled(enabled);
        }
        // The alpha is set only when image backgrounds are in use, which leaves a plain radio
        // button's background untouched.
        if (getBackground() != null && input != null && !icons.isEmpty()) {
            getBackground().setAlpha(enabled ? 255 : 70);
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
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }
}
