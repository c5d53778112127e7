/*
 * Turns touches into row moves and removals for a ListView. onInterceptTouchEvent watches a press
 * and schedules startDrag after the long-press timeout, unless the finger moves past the touch
 * slop or lifts first. startDrag snapshots the row and sets dragging; after that, onTouchEvent
 * consumes every event, scrolls near the edges and redraws, while dispatchDraw paints the snapshot
 * under the finger. stopDrag ends the drag on release or cancel and reports the result to the
 * remove or drop listener.
 */
package com.solrafen.snappii.ui.view.draganddrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * List whose rows can be reordered by dragging: a long press picks a row up, its image follows
 * the finger, and lifting the finger drops it at the row under the finger. A row dragged
 * sideways by more than half the list width is removed instead.
 */
public class DragNDropListView extends ListView {

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    /**
     * True from startDrag until stopDrag; while set, every touch event goes to onTouchEvent's drag
     * handling.
     */
    private boolean dragging = false;
    /**
     * Adapter position of the pressed row; INVALID_POSITION when no row was hit or no drag is
     * under way.
     */
    private int startPosition = INVALID_POSITION;
    private View dragView;
    private Bitmap dragBitmap;
    /**
     * Distance from the row's top to the press point, so the snapshot keeps the same grip under
     * the finger.
     */
    private int dragOffsetY;
    private int downX;
    private int downY;
    private int touchX;
    private int touchY;
    private final Paint dragPaint = new Paint();

    /**
     * Posted on press and removed on move, lift or cancel, so a drag begins only after an unbroken
     * long press.
     */
    private final Runnable startDragRunnable = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragging) {
            // The first event taken from the row is handled here; the rest go to onTouchEvent.
            onTouchEvent(ev);
            return true;
        }
        // Slop is the distance a finger may wander before a press stops counting as a long press.
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = touchX = (int) ev.getX();
                downY = touchY = (int) ev.getY();
                // A press between rows or past the last row yields INVALID_POSITION and schedules
                // no drag.
                startPosition = pointToPosition(downX, downY);
                if (startPosition != INVALID_POSITION) {
                    postDelayed(startDragRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = (int) ev.getX();
                touchY = (int) ev.getY();
                if (Math.abs(touchX - downX) > slop || Math.abs(touchY - downY) > slop) {
                    removeCallbacks(startDragRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDragRunnable);
                break;
        }
        // Until the drag starts, the list keeps its normal touch handling, so taps and scrolls
        // still work.
        return super.onInterceptTouchEvent(ev);
    }

    private void startDrag() {
        // Child views exist only for visible rows, so the adapter position is turned into a child
        // index; if the row scrolled out of view meanwhile, no drag starts.
        dragView = getChildAt(startPosition - getFirstVisiblePosition());
        if (dragView == null) {
            return;
        }
        dragging = true;
        // Keeps a scrolling parent from taking the gesture while a row is dragged.
        getParent().requestDisallowInterceptTouchEvent(true);
        dragView.setDrawingCacheEnabled(true);
        // The cache is copied before it is disabled, because disabling it releases the cached
        // bitmap.
        dragBitmap = Bitmap.createBitmap(dragView.getDrawingCache());
        dragView.setDrawingCacheEnabled(false);
        dragOffsetY = downY - dragView.getTop();
        if (dragListener != null) {
            dragListener.onStartDrag(dragView);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragListener != null) {
                    dragListener.onDrag(touchX, touchY, this);
                }
                // Runs on every move, so holding the finger in an edge band keeps scrolling.
                scrollIfNeeded();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
        }
        return true;
    }

    /**
     * Edge bands are a sixth of the height: for a 600 px list the band is 100 px, and each move
     * inside it scrolls 25 px up or down. The duration argument of 0 makes the scroll immediate.
     */
    private void scrollIfNeeded() {
        int edge = getHeight() / 6;
        if (touchY < edge) {
            smoothScrollBy(-edge / 4, 0);
        } else if (touchY > getHeight() - edge) {
            smoothScrollBy(edge / 4, 0);
        }
    }

    /**
     * drop is true on release and false on cancel, where only the cleanup runs.
     */
    private void stopDrag(boolean drop) {
        dragging = false;
        getParent().requestDisallowInterceptTouchEvent(false);
        if (dragListener != null) {
            dragListener.onStopDrag(dragView);
        }
        if (drop) {
            // Sideways movement beyond half the width removes the row: on a 720 px list, moving
            // 400 px sideways exceeds 360 and calls onRemove.
            if (Math.abs(touchX - downX) > getWidth() / 2) {
                if (removeListener != null) {
                    removeListener.onRemove(startPosition);
                }
            } else {
                // The target row is looked up at the list's horizontal centre, so only the
                // vertical position counts. Above the rows the first visible position is used,
                // otherwise the last visible one; dropping on the start row reports nothing.
                int endPosition = pointToPosition(getWidth() / 2, touchY);
                if (endPosition == INVALID_POSITION) {
                    endPosition = touchY < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                if (dropListener != null && endPosition != INVALID_POSITION && endPosition != startPosition) {
                    dropListener.onDrop(startPosition, endPosition);
                }
            }
        }
        // The snapshot is released and the state reset, so the next press starts clean.
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        dragView = null;
        startPosition = INVALID_POSITION;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the snapshot floats over the rows, at alpha 180 of 255 so
        // the rows beneath show through; it shifts sideways by the finger's horizontal travel.
        if (dragging && dragBitmap != null) {
            dragPaint.setAlpha(180);
            canvas.drawBitmap(dragBitmap, touchX - downX, touchY - dragOffsetY, dragPaint);
        }
    }
}
