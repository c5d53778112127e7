/*
 * Horizontal list form of the advanced list sub-view, used as a gallery where the item under the
 * list's centre can drive a detail display. init installs a press-colour selector and a scroll
 * listener. On every scroll the listener reports the first visible item and its x position to the
 * ScrollChangedListener and, when fireShowOnScroll is set, schedules selectItemListener with the
 * centred item's position. A shared handler debounces those notifications so that in a burst of
 * scrolls only the last one fires.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppColor;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

class SGallerySplitScreenSubView extends HListView implements IAdvancedListSubView {

    public interface SelectItemListener {
        void itemSelected(int position);
    }

    private ScrollChangedListener scrollChangedListener;
    private boolean fireShowOnScroll = false;

    /**
     * Delay in milliseconds between the latest scroll event and the selection callback.
     */
    private static final int SCROLL_LOAD_DETAILS_DELAY = 50;
    private Handler handler;

    private SelectItemListener selectItemListener;

    private boolean scrollEnabled;

    /**
     * With fireShowOnScroll false, scrolling never reports a selected item.
     */
    public SGallerySplitScreenSubView(Context context, boolean fireShowOnScroll, SelectItemListener selectItemListener) {
        super(context);
        this.selectItemListener = selectItemListener;
        this.fireShowOnScroll = fireShowOnScroll;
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
    public void scrollToPosition(final int position, final int scrollX) {
        this.post(new Runnable() {
            @Override
            public void run() {
                // Places the item with its left edge scrollX pixels in, the same offset onScroll
                // reports; posted so it runs after pending layout.
                setSelectionFromLeft(position, scrollX);
            }
        });
    }

    @Override
    public void stopScroll() {
        // A zero-distance smooth scroll replaces any fling in progress, bringing the list to rest.
        smoothScrollBy(0, 0);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void init() {
        AppColor selectColor = SnappiiApplication.getConfig().getButtonTheme().getPressColor();
        ColorDrawable selectionColorDrawable = new ColorDrawable(selectColor.toColor());
        StateListDrawable listItemColorSelector = new StateListDrawable();
        // Only the pressed state has a drawable, so items show the theme's press colour while
        // touched and nothing otherwise.
        listItemColorSelector.addState(new int[]{android.R.attr.state_pressed}, selectionColorDrawable);
        setSelector(listItemColorSelector);

        setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount,
                                 final int totalItemCount) {
                View viewByPosition = getViewByPosition(firstVisibleItem, view);
                int scrollX = 0;
                if (viewByPosition != null) {
                    // x of the first visible item's view, or 0 when no view is found.
                    scrollX = (int) viewByPosition.getX();
                }


                if (fireShowOnScroll) {

                    // notify about the item that lies under the horizontal centre of the list
                    float listViewX = view.getX();
                    // Example: a list at x 0 and 1000 wide has its centre at 500; a child at x 400
                    // and 300 wide gives childViewWidth, its right edge, of 700, spans 400 to 700
                    // and is chosen. Both comparisons are strict, so a child whose edge sits
                    // exactly on the centre is skipped.
                    float listViewCentreX = listViewX + (view.getWidth() / 2f);
                    View childAt;
                    float childViewX;
                    float childViewWidth;
                    for (int i = 0; i < visibleItemCount; i++) {
                        childAt = view.getChildAt(i);
                        childViewX = childAt.getX();
                        childViewWidth = childViewX + childAt.getWidth();

                        if (childViewX < listViewCentreX && childViewWidth > listViewCentreX) {
                            final int positionForView = view.getPositionForView(childAt);
                            // Each new match cancels the pending callback of the previous handler,
                            // so during a continuous scroll only the item centred 50 ms after the
                            // last event is reported.
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                            }
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (selectItemListener != null) {
                                        selectItemListener.itemSelected(positionForView);
                                    }
                                }
                            }, SCROLL_LOAD_DETAILS_DELAY);
                            // Only the first child found under the centre is reported.
                            break;
                        }

                    }
                }

                if (scrollChangedListener != null) {
                    scrollChangedListener.scrollChanged(firstVisibleItem, visibleItemCount,
                            totalItemCount, scrollX);
                }
            }
        });
    }

    /**
     * Returns null when there is no adapter or the position is past its end, the on-screen child
     * when the position is visible, and otherwise a fresh unattached view from the adapter.
     * Example: first visible 10 with 5 children covers 10 to 14, so position 12 maps to child
     * index 2.
     */
    private View getViewByPosition(int pos, AbsHListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition =
                firstListItemPosition + listView.getChildCount() - 1;

        if (listView.getAdapter() == null || pos >= listView.getAdapter().getCount()) {
            return null;
        } else if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // A non-clickable list replaces the press selector from init with a transparent one.
        if (!clickable) {
            setSelector(android.R.color.transparent);
        }
    }

    @Override
    public void setInnerScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }
}
