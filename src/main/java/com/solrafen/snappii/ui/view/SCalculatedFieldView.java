/*
 * A read-only text field that shows a calculated value. createView sets the control id before
 * init, because init looks up the CalculatedField in the app config by that id. init applies
 * alignment, frame visibility, placeholder, font size, color, typeface and visibility, and turns
 * off focus, long-click and the cursor so the text cannot be edited. Values are cloned on both set
 * and get, so callers never share the held instance. clear empties a copy of the current value and
 * passes it back through setValue.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class SCalculatedFieldView extends SEditTextView implements SCanBeCleared, SCanBeReseted, SView<SValue> {

    private static final String TAG = SCalculatedFieldView.class.getName();

    private SValue value;
    private SValue defaultValue;
    protected SViewListener sViewListener = SViewListener.DUMMY;

    public SCalculatedFieldView(Context context) {
        super(context);
    }

    public SCalculatedFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SCalculatedFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static SView createView(Context context, CalculatedField input) {
        SCalculatedFieldView view = new SCalculatedFieldView(context);
        view.setControlId(input.getControlId());
        view.init();
        return view;
    }

    protected void init() {
        CalculatedField input = (CalculatedField) SnappiiApplication.getConfig().getControlById(getControlId());
        // Always centered vertically; the horizontal part comes from the alignment, with LEFT for
        // any other setting.
        int gravity = Gravity.CENTER_VERTICAL;
        switch (input.getAlignment()) {
            case CENTER:
                gravity |= Gravity.CENTER_HORIZONTAL;
                break;
            case RIGHT:
                gravity |= Gravity.RIGHT;
                break;
            default:
                gravity |= Gravity.LEFT;
        }
        setGravity(gravity);
        if (!input.isShowFrame()) {
            setShowBackground(false);
            setBackgroundColor(Color.TRANSPARENT);
        }

        if (StringUtils.isNotBlank(input.getPlaceHolder())) {
            setHint(input.getPlaceHolder());
        }
        // A size of zero or less means unset and falls back to initTextSize × scaleX in pixels,
        // e.g. 16 × 1.5 = 24 px.
        float textSize = (float)input.getFontSize();
        if (textSize  <= 0) {
            Config config = SnappiiApplication.getConfig();
            textSize = (float) (config.getInitTextSize() * config.getScaleX());
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        setInputType(InputType.TYPE_CLASS_TEXT);
        // Without focus the field never gets a keyboard or cursor, so its text changes only
        // through setValue.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setLongClickable(false);
        setCursorVisible(false);
        if (input.getFontColor() != null) {
            setTextColor(input.getFontColor().toColor());
        }
        setTypeface(StylingUtils.getTypeFaceOneOf(input.getCustomFontName()), StylingUtils.getStyleByName(input.getCustomFontStyle()));
        if (!input.isVisible()) {
            // INVISIBLE keeps the field's space in the layout.
            setVisibility(View.INVISIBLE);
        }
        setFrame(input.getFrame());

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
        // Returns a fresh clone, so a value must have been set first.
        return value.clone(getControlId());
    }

    @Override
    public void setValue(SValue value) {
        this.value = value.clone(getControlId());
        // The enabled state follows the incoming value.
        setEnabled(value.isEnabled());
        setText(this.value.getTextValue());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue value) {
        defaultValue = value;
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
        // getValue hands back a clone, so marking it empty does not touch the held value until
        // setValue stores it.
        SValue currentValue = getValue();
        currentValue.setEmpty(true);
        setValue(currentValue);
    }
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

}
