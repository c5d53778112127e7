/*
 * Wraps a ListView as a vertical sub-view of an advanced list through IAdvancedListSubView. init
 * must be called to drop focus and dividers and to install the scroll listener that relays the
 * first visible item, visible count and total count to the ScrollChangedListener. Touch handling
 * for inner scrolling stays off until setInnerScrollEnabled(true) is called.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.solrafen.snappii.utils.ViewUtils;

class SVerticalListSubView extends ListView implements IAdvancedListSubView {

    private ScrollChangedListener scrollChangedListener;
    /**
     * False by default, so onInterceptTouchEvent skips ViewUtils.processInnerScroll until it is
     * enabled.
     */
    private boolean scrollEnabled;

    public SVerticalListSubView(Context context) {
        super(context);
    }

    public void setScrollChangedListener(ScrollChangedListener listener) {
        scrollChangedListener = listener;
    }

    public boolean canExpand() {
        return true;
    }

    public int measureHeight() {
        return ViewUtils.measureList(this);
    }

    public com.solrafen.snappii.ui.view.advanced.list.CellViewAdapter getCellViewAdapter() {
        return (com.solrafen.snappii.ui.view.advanced.list.CellViewAdapter) getAdapter();
    }

    public void setCellViewAdapter(com.solrafen.snappii.ui.view.advanced.list.CellViewAdapter cellViewAdapter) {
        setAdapter(cellViewAdapter);
    }

    public void scrollToPosition(final int position, final int scrollCoordinate) {
        // Posting moves setSelection onto the view's message queue, so it runs on the UI thread
        // after messages already queued rather than inside the caller's frame.
        post(new Runnable() {
            public void run() {
                setSelection(position);
            }
        });
    }

    public void stopScroll() {
        // A zero-distance smooth scroll replaces any fling in progress, which brings the list to
        // rest.
        smoothScrollBy(0, 0);
    }

    public View getView() {
        return this;
    }

    public void init() {
        setFocusable(false);
        setDivider(null);
        setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollChangedListener != null) {
                    scrollChangedListener.scrollChanged(firstVisibleItem, visibleItemCount, totalItemCount, 0);
                }
            }

        });
        // A zero cache colour hint keeps the list's cached drawing transparent while scrolling.
        setCacheColorHint(0);
    }

    public void setInnerScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (!clickable) {
            // Non-clickable lists get a transparent selector so taps draw no highlight; setting
            // clickable back to true does not restore the earlier selector.
            setSelector(android.R.color.transparent);
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The event is forwarded only when inner scrolling is on and the list can scroll; the
        // interception result is still the superclass's.
        if (scrollEnabled && ViewUtils.canListScroll(this)) {
            ViewUtils.processInnerScroll(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

}
