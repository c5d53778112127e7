/*
 * Text field whose border shows whether a required value is missing. The constructors register the
 * field as its own TextWatcher and then run init. While the field is required, each text change
 * asks the current form fragment to recount how full the form is and redraws the border. The
 * border drawable is rebuilt from three inputs: the required flag, whether the text is blank, and
 * the enabled state, which also sets the drawable's alpha.
 */
package com.solrafen.snappii.ui.view.styled;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.solrafen.snappii.R;
import com.solrafen.snappii.interfaces.FormPercentFillingListener;
import com.solrafen.snappii.ui.activities.SnappiiTabActivity;
import com.solrafen.snappii.utils.StylingUtils;

import org.apache.commons.lang3.StringUtils;

public class SEditText extends EditText implements TextWatcher {
    /**
     * Both values use the 0–255 scale of Drawable.setAlpha, so a disabled field's border draws at
     * 100/255, roughly 39% opacity.
     */
    public static final int ALPHA_ENABLED = 255;
    public static final int ALPHA_DISABLED = 100;
    private boolean required;
    private int alpha = ALPHA_ENABLED;

    public SEditText(Context context) {
        super(context);
        addTextChangedListener(this);
        init();
    }

    public SEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
        init();
    }

    public SEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(this);
        init();
    }

    private void init() {
        // The alpha must be set before setRequired(false) builds the first background, because
        // getBackgroundDrawable applies the current alpha to it.
        alpha = isEnabled() ? ALPHA_ENABLED : ALPHA_DISABLED;
        // Layout-editor previews skip the app typeface and the styled background.
        if (!isInEditMode()) {
            setTypeface(StylingUtils.getAppTypeFace());
            setRequired(false);
        }
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        // The background is rebuilt right away so the border reflects the new flag without waiting
        // for a text change.
        setBackgroundDrawable(getBackgroundDrawable());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The alpha is updated before the background is rebuilt, since getBackgroundDrawable reads
        // it.
        alpha = enabled ? ALPHA_ENABLED : ALPHA_DISABLED;
        setBackgroundDrawable(getBackgroundDrawable());
    }

    private Drawable getBackgroundDrawable() {
        Drawable background;
        // For example, a required and enabled field holding only spaces counts as blank and gets
        // the required border; disabling that field switches it to the plain border.
        if (isRequired() && StringUtils.isBlank(getText()) && isEnabled()) {
            background = getResources().getDrawable(R.drawable.border_required_field);
        } else {
            background = getResources().getDrawable(R.drawable.border_field);
        }
        background.setAlpha(alpha);
        return background;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence char_sequence, int i, int i2, int i3) {
        // Only required fields trigger the fill recount and the border redraw; other fields ignore
        // text changes.
        if (isRequired()) {
            // If the context is not a SnappiiTabActivity, the fill recount is skipped but the
            // border is still redrawn.
            if (this.getContext() instanceof SnappiiTabActivity) {
                Fragment currentFragment = ((SnappiiTabActivity) this.getContext()).peekCurrentFragment();
                if (currentFragment != null && currentFragment instanceof FormPercentFillingListener) {
                    ((FormPercentFillingListener) currentFragment).calculateFilling();
                }
            }
            setBackgroundDrawable(getBackgroundDrawable());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
}
