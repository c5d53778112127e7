package com.solrafen.snappii.ui.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

/**
 * A TouchDelegate that hands the delegate view every touch inside the enlarged rect, with the
 * coordinates translated into the delegate's own space, so strokes that start beside the view
 * still draw from the right point.
 */
public class SnappiiTouchDelegate extends TouchDelegate {

    private final Rect bounds;
    private final View delegateView;
    private boolean delegateTargeted;

    public SnappiiTouchDelegate(Rect bounds, View delegateView) {
        super(bounds, delegateView);
        this.bounds = new Rect(bounds);
        this.delegateView = delegateView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean sendToDelegate = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                delegateTargeted = bounds.contains(x, y);
                sendToDelegate = delegateTargeted;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                sendToDelegate = delegateTargeted;
                break;
            case MotionEvent.ACTION_CANCEL:
                sendToDelegate = delegateTargeted;
                delegateTargeted = false;
                break;
        }
        if (!sendToDelegate) {
            return false;
        }
        MotionEvent copy = MotionEvent.obtain(event);
        copy.offsetLocation(-delegateView.getLeft(), -delegateView.getTop());
        boolean handled = delegateView.dispatchTouchEvent(copy);
        copy.recycle();
        return handled;
    }
}
