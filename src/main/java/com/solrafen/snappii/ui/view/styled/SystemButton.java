/*
 * Button styled from the configured button theme: its background resource is tinted with the fill
 * colour, and its text colour, size and font are set. A touch listener swaps the tint to the press
 * colour while the button is held down and restores the fill tint on release. Any exception thrown
 * while theming is logged and swallowed.
 */
package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppColor;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.StylingUtils;

public class SystemButton extends SButton {
    public SystemButton(Context context) {
        super(context);
    }

    public SystemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int fill;

    public static final String TAG = SystemButton.class.getSimpleName();

    @Override
    public void setTheme() {
        try {
            // These black-on-white defaults are all that get applied in layout-editor previews,
            // where the config is not read.
            int color = Color.BLACK;
            fill = Color.WHITE;
            if (!isInEditMode()) {
                this.setBackgroundResource(R.drawable.btn_snappii);
                Config config = SnappiiApplication.getConfig();
                fill = config.getButtonTheme().getBackgroundColor().toColor();
                color = config.getButtonTheme().getTextColor().toColor();
                // The size is in pixels: (initTextSize − 2) × scaleY. For example, an initial size
                // of 16 and a scaleY of 1.5 give 21 px.
                float textSize = (float) ((config.getInitTextSize() - 2) * config.getScaleY());
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                Typeface typeFaceOneOf = StylingUtils.getTypeFaceOneOf(config.getGlobalFont(), "Verdana");
                // Bold style is requested only when the resolved typeface is itself bold.
                int style = (typeFaceOneOf.isBold() ? Typeface.BOLD : Typeface.NORMAL);
                setTypeface(typeFaceOneOf, style);
            }
            setTextColor(color);
            // MULTIPLY tints the background drawable with the fill colour, so a white fill leaves
            // the drawable unchanged.
            this.getBackground().setColorFilter(fill, PorterDuff.Mode.MULTIPLY);
            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The press colour is read from the config on every touch, with a fixed colour
                    // used when none is configured.
                    AppColor pressColorConf = SnappiiApplication.getConfig().getButtonTheme().getPressColor();
                    int pressColor;
                    if (pressColorConf != null) {
                        pressColor = pressColorConf.toColor();
                    } else {
                        pressColor = Color.parseColor("#FFBB00");
                    }
                    // Disabled buttons ignore touches here and keep their current tint.
                    if (isEnabled()) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // SRC_IN paints the press colour over the drawable while keeping
                                // the drawable's alpha shape.
                                getBackground().setColorFilter(pressColor, PorterDuff.Mode.SRC_IN);
                                break;

                            case MotionEvent.ACTION_UP:
                                getBackground().setColorFilter(fill, PorterDuff.Mode.MULTIPLY);
                                break;

                            // Move events leave the press tint in place while the finger is still
                            // down.
                            case MotionEvent.ACTION_MOVE:
                                break;

                            // Any other action, such as a cancel, restores the fill tint so the
                            // button is not left looking pressed.
                            default:
                                getBackground().setColorFilter(fill, PorterDuff.Mode.MULTIPLY);
                                break;
                        }
                    }
                    // Returning false leaves the event unconsumed, so normal click handling still
                    // runs.
                    return false;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
