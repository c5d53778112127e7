/*
 * Lays children out in passes over their LayoutParams: it measures each child, computes downward
 * shifts caused by wrap-content children that overlap the next child below, then sizes itself to
 * the shifted extent. onLayout reads the shifts stored during measuring, so a measure pass must
 * run first. While auto layout is off, layout requests are swallowed and shifts are zero.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.config.controls.SnappiiFrame;

/**
 * Places each child at the x/y of its frame. A child whose height wraps its content and grows
 * beyond the height it was laid out with pushes down every non fixed child that starts below it.
 * The layout itself is as big as its children's extent.
 */
public class ExpandableAbsoluteLayout extends ViewGroup {

    private boolean autoLayout = true;

    public ExpandableAbsoluteLayout(Context context) {
        super(context);
    }

    public ExpandableAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * From here on, requestLayout calls are dropped, including those from added or changed
     * children, until enableAutoLayout runs.
     */
    public void disableAutoLayout() {
        autoLayout = false;
    }

    /**
     * Requests a layout at once to catch up on any requests dropped meanwhile.
     */
    public void enableAutoLayout() {
        autoLayout = true;
        requestLayout();
    }

    @Override
    public void requestLayout() {
        if (autoLayout) {
            super.requestLayout();
        }
    }

    /**
     * Adds a control's view at the place and size of its frame.
     */
    public void addView(SView sView) {
        View child = (View) sView;
        SnappiiFrame frame = sView.getFrame();
        if (frame != null) {
            // The frame's values are cast to int, which drops any fraction; children added this
            // way are never fixed.
            addView(child, new LayoutParams((int) frame.getWidth(), (int) frame.getHeight(), (int) frame.getLeft(), (int) frame.getTop(), false));
        } else {
            // With no frame, the child gets the default params: wrap content at 0,0.
            addView(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int[] shifts = new int[count];
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The space offered for MATCH_PARENT is the parent size minus the child's x or y. For
            // example, a parent 320 wide and x 20 gives exactly 300; padding is not subtracted.
            child.measure(childSpec(lp.width, parentWidth - lp.x), childSpec(lp.height, parentHeight - lp.y));
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Only visible, non fixed, wrap-content children can push others down.
            if (child.getVisibility() == GONE || lp.fixed || lp.height != LayoutParams.WRAP_CONTENT) {
                continue;
            }
            // next ends as the smaller of bottom and the y of the nearest visible, non fixed child
            // starting below this one, so push is never negative.
            int bottom = lp.y + child.getMeasuredHeight();
            int next = bottom;
            for (int j = 0; j < count; j++) {
                View other = getChildAt(j);
                LayoutParams olp = (LayoutParams) other.getLayoutParams();
                if (j != i && !olp.fixed && other.getVisibility() != GONE && olp.y > lp.y) {
                    next = Math.min(next, olp.y);
                }
            }
            // For example, a child at y 100 measured 80 high ends at 180. With others at y 150 and
            // 300, next is 150 and push is 30, so both move down 30; if the nearest were at 200,
            // push would be 0.
            int push = bottom - next;
            for (int j = 0; j < count; j++) {
                View other = getChildAt(j);
                LayoutParams olp = (LayoutParams) other.getLayoutParams();
                if (j != i && !olp.fixed && olp.y > lp.y) {
                    // Pushes are combined by max, not added, so a child below two growing ones
                    // moves by the larger push only. Shifts are computed from the unshifted
                    // positions.
                    shifts[j] = Math.max(shifts[j], push);
                }
            }
        }
        int maxRight = 0;
        int maxBottom = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // With auto layout off, every shift is reset to 0, so children sit at their frame
            // positions.
            lp.shift = autoLayout ? shifts[i] : 0;
            if (child.getVisibility() == GONE) {
                continue;
            }
            maxRight = Math.max(maxRight, lp.x + child.getMeasuredWidth());
            maxBottom = Math.max(maxBottom, lp.y + lp.shift + child.getMeasuredHeight());
        }
        maxRight += getPaddingLeft() + getPaddingRight();
        maxBottom += getPaddingTop() + getPaddingBottom();
        maxRight = Math.max(maxRight, getSuggestedMinimumWidth());
        maxBottom = Math.max(maxBottom, getSuggestedMinimumHeight());
        // resolveSize lets an exact spec win and caps the size at an at-most spec.
        setMeasuredDimension(resolveSize(maxRight, widthMeasureSpec), resolveSize(maxBottom, heightMeasureSpec));
    }

    private static int childSpec(int size, int available) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        } else if (size == LayoutParams.MATCH_PARENT && available > 0) {
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
        }
        // WRAP_CONTENT, and MATCH_PARENT with no room left, both get UNSPECIFIED, so the child
        // takes its natural size.
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.x;
            // Shifts move children only vertically; x is never changed.
            int top = getPaddingTop() + lp.y + lp.shift;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, false);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Converted params keep only width and height, and they start at 0,0, not fixed.
        return new LayoutParams(p.width, p.height, 0, 0, false);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(getContext(), attrs);
        return new LayoutParams(p.width, p.height, 0, 0, false);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        /**
         * A fixed child keeps its place and is never pushed down by an expanding one.
         */
        public boolean fixed;
        /**
         * Written by onMeasure and read by onLayout; the next measure overwrites any value set
         * elsewhere.
         */
        int shift;

        public LayoutParams(int width, int height, int x, int y, boolean fixed) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.fixed = fixed;
        }
    }
}
