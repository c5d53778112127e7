/*
 * Common contract for the scrolling widget an advanced list hosts, implemented here by a grid and
 * a horizontal list. Hosts set a CellViewAdapter, call init, and receive scroll updates as first
 * visible item, visible and total counts plus a horizontal offset.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.view.View;

interface IAdvancedListSubView {
    interface ScrollChangedListener {
        void scrollChanged(int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollX);
    }

    boolean canExpand();

    int measureHeight();

    int getFirstVisiblePosition();

    CellViewAdapter getCellViewAdapter();

    void setCellViewAdapter(CellViewAdapter cellViewAdapter);

    void scrollToPosition(int position, int scrollX);

    void stopScroll();

    View getView();

    void init();

    void setEmptyView(View emptyView);

    View getEmptyView();

    void setClickable(boolean clickable);

    void setScrollChangedListener(ScrollChangedListener listener);

    void setInnerScrollEnabled(boolean scrollEnabled);
}
