package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView placed inside another scrolling form (a framed form). While it is touched and can
 * still scroll in the direction of the drag, the outer scroll view is kept from taking the gesture.
 */
public class InnerScrollView extends ScrollView {

    private float lastY;

    public InnerScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = lastY - ev.getY();
                lastY = ev.getY();
                int direction = dy > 0 ? 1 : -1;
                getParent().requestDisallowInterceptTouchEvent(canScrollVertically(direction));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
