/*
 * Grid form of the advanced list sub-view, laying out cells of a CellViewAdapter in a fixed number
 * of columns. init must run before use: it applies the column count and forwards each scroll to
 * the registered listener with a horizontal offset of 0. It never asks to expand and reports a
 * measured height of 0.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.solrafen.snappii.utils.ViewUtils;

class SGalleryGridSubView extends GridView implements IAdvancedListSubView {

    private int columnsCount;

    private ScrollChangedListener scrollChangedListener;
    private boolean scrollEnabled;

    public SGalleryGridSubView(Context context, int columnsCount) {
        super(context);
        this.columnsCount = columnsCount;
    }

    @Override
    public void setScrollChangedListener(ScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }

    @Override
    public boolean canExpand() {
        return false;
    }

    @Override
    public int measureHeight() {
        return 0;
    }

    @Override
    public CellViewAdapter getCellViewAdapter() {
        return (CellViewAdapter) getAdapter();
    }

    @Override
    public void setCellViewAdapter(CellViewAdapter cellViewAdapter) {
        setAdapter(cellViewAdapter);
    }

    @Override
    public void scrollToPosition(final int position, int scrollX) {
        // Deferred with post so the selection is applied after the message currently being
        // handled, such as a pending layout after an adapter change.
        this.post(new Runnable() {
            @Override
            public void run() {
                setSelection(position);
            }
        });
    }

    @Override
    public void stopScroll() {
        // do nothing
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void init() {
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The listener may be unset; scroll events before one is registered are dropped.
                if (scrollChangedListener != null) {
                    scrollChangedListener.scrollChanged(firstVisibleItem, visibleItemCount, totalItemCount, 0);
                }
            }
        });
        setNumColumns(columnsCount);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With inner scrolling enabled, each intercepted touch goes through
        // ViewUtils.processInnerScroll before the normal interception decision.
        if (scrollEnabled) {
            ViewUtils.processInnerScroll(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // A non-clickable grid swaps in a transparent selector so touched cells show no press
        // highlight.
        if (!clickable) {
            setSelector(android.R.color.transparent);
        }
    }

    @Override
    public void setInnerScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }
}
