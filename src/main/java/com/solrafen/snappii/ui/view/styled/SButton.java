package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solrafen.snappii.utils.StylingUtils;

/**
 * Button styled by the app theme. Each constructor calls setTheme(), which subclasses override
 * to apply their own colours.
 */
public class SButton extends Button {

    public SButton(Context context) {
        super(context);
        setTheme();
    }

    public SButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTheme();
    }

    public SButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTheme();
    }

    public void setTheme() {
        if (!isInEditMode()) {
            setTypeface(StylingUtils.getAppTypeFace());
        }
    }
}
