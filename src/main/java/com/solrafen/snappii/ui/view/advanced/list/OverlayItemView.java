/*
 * Relative layout that adds a custom highlight drawable state, so a background selector can draw a
 * highlighted look. setHighlight stores the flag and calls refreshDrawableState, which rebuilds
 * the state array through onCreateDrawableState.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.solrafen.snappii.R;

public class OverlayItemView extends RelativeLayout {

    /**
     * Off by default, so a new view draws only its normal states.
     */
    private boolean isHighlight = false;

    public OverlayItemView(Context context) {
        super(context);
    }

    public OverlayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OverlayItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private static final int[] STATE_HIGHLIGHT = {
            R.attr.state_highlight
    };

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_highlight, which mergeDrawableStates fills only
        // while the flag is on.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isHighlight) {
            mergeDrawableStates(drawableState, STATE_HIGHLIGHT);
        }
        return drawableState;
    }

    public void setHighlight(boolean isHighlight) {
        this.isHighlight = isHighlight;
        refreshDrawableState();
    }
}
