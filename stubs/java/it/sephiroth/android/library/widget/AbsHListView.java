// Stand-in for the HListView library's AbsHListView: a horizontally scrolling AdapterView that lays out only its visible items, with drag, fling and scroll reports.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(AbsHListView view, int scrollState);

		void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};

	private ListAdapter adapter;
	private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateEmptyView();
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			scrap.clear();
			onChanged();
		}
	};

	/** Adapter position of the first child, and its left edge relative to the left padding (0 or less). */
	private int firstPosition;
	private int firstLeft;
	/** Adapter position of child 0 as last laid out. */
	private int childFirst;
	private int selectedPosition = INVALID_POSITION;
	private int pressedPosition = INVALID_POSITION;

	private Drawable selector;
	private OnScrollListener onScrollListener;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private final Scroller scroller;
	private int lastScrollerX;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private float downX;
	private float lastX;
	private boolean dragging;

	public AbsHListView(Context context) {
		this(context, null);
	}

	public AbsHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		setClickable(true);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrap.clear();
		removeAllViewsInLayout();
		firstPosition = 0;
		firstLeft = 0;
		childFirst = 0;
		updateEmptyView();
		requestLayout();
		invalidate();
	}

	private void updateEmptyView() {
		View emptyView = getEmptyView();
		if (emptyView != null) {
			boolean empty = adapter == null || adapter.isEmpty();
			emptyView.setVisibility(empty ? VISIBLE : GONE);
			setVisibility(empty ? GONE : VISIBLE);
		}
	}

	@Override
	public View getSelectedView() {
		int index = selectedPosition - childFirst;
		return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
	}

	@Override
	public void setSelection(int position) {
		selectedPosition = position;
		setSelectionFromLeft(position, getPaddingLeft());
	}

	/**
	 * Shows position with its left edge at x pixels from the list's left edge.
	 */
	public void setSelectionFromLeft(int position, int x) {
		firstPosition = Math.max(position, 0);
		firstLeft = x - getPaddingLeft();
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return childFirst;
	}

	@Override
	public int getLastVisiblePosition() {
		return childFirst + getChildCount() - 1;
	}

	@Override
	public int getPositionForView(View view) {
		View child = view;
		ViewParent parent = child.getParent();
		while (parent != null && parent != this) {
			if (!(parent instanceof View)) {
				return INVALID_POSITION;
			}
			child = (View) parent;
			parent = child.getParent();
		}
		int index = parent == this ? indexOfChild(child) : -1;
		return index < 0 ? INVALID_POSITION : childFirst + index;
	}

	public void setSelector(Drawable selector) {
		this.selector = selector;
		invalidate();
	}

	public void setSelector(int resID) {
		setSelector(getResources().getDrawable(resID));
	}

	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
		reportScroll();
	}

	private void reportScroll() {
		if (onScrollListener != null) {
			onScrollListener.onScroll(this, childFirst, getChildCount(), adapter == null ? 0 : adapter.getCount());
		}
	}

	private void setScrollState(int state) {
		if (state != scrollState) {
			scrollState = state;
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	public void smoothScrollBy(int distance, int duration) {
		lastScrollerX = 0;
		scroller.startScroll(0, 0, distance, 0, duration);
		if (distance != 0) {
			setScrollState(OnScrollListener.SCROLL_STATE_FLING);
		}
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			int delta = x - lastScrollerX;
			lastScrollerX = x;
			if (!trackMotion(delta)) {
				scroller.forceFinished(true);
			}
			postInvalidateOnAnimation();
		} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	// ---- measuring and layout ----

	private View obtainView(int position) {
		ArrayList<View> views = scrap.get(adapter.getItemViewType(position));
		View convertView = views != null && !views.isEmpty() ? views.remove(views.size() - 1) : null;
		return adapter.getView(position, convertView, this);
	}

	private void recycle(View view, int position) {
		if (position >= adapter.getCount()) {
			return;
		}
		int type = adapter.getItemViewType(position);
		if (type >= 0) {
			ArrayList<View> views = scrap.get(type);
			if (views == null) {
				views = new ArrayList<View>();
				scrap.put(type, views);
			}
			views.add(view);
		}
	}

	private void measureItem(View child, int listWidth, int listHeight) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			child.setLayoutParams(lp);
		}
		int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(listWidth, lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: listHeight <= 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(listHeight, lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		child.measure(widthSpec, heightSpec);
	}

	private int innerWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int innerHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private int itemWidth(int position) {
		int index = position - childFirst;
		if (index >= 0 && index < getChildCount()) {
			return getChildAt(index).getWidth();
		}
		View view = obtainView(position);
		measureItem(view, innerWidth(), innerHeight());
		recycle(view, position);
		return view.getMeasuredWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY && adapter != null && !adapter.isEmpty()) {
			View view = obtainView(0);
			measureItem(view, width - getPaddingLeft() - getPaddingRight(), 0);
			recycle(view, 0);
			int wanted = view.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutChildren();
	}

	private void layoutChildren() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			recycle(getChildAt(i), childFirst + i);
		}
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			firstPosition = 0;
			firstLeft = 0;
			childFirst = 0;
		} else {
			if (firstPosition >= count) {
				firstPosition = count - 1;
				firstLeft = 0;
			}
			int gap = fill(count);
			if (gap > 0 && (firstPosition > 0 || firstLeft < 0)) {
				// The last item ends before the right edge: move back so the list ends at the edge.
				firstLeft += gap;
				while (firstLeft > 0 && firstPosition > 0) {
					firstPosition--;
					firstLeft -= itemWidth(firstPosition);
				}
				firstLeft = Math.min(firstLeft, 0);
				for (int i = getChildCount() - 1; i >= 0; i--) {
					recycle(getChildAt(i), childFirst + i);
				}
				removeAllViewsInLayout();
				fill(count);
			}
		}
		invalidate();
		reportScroll();
	}

	/**
	 * Adds the items that fit from firstPosition on and returns the free space left at the right.
	 */
	private int fill(int count) {
		int right = getWidth() - getPaddingRight();
		int top = getPaddingTop();
		int x = getPaddingLeft() + firstLeft;
		childFirst = firstPosition;
		for (int position = firstPosition; x < right && position < count; position++) {
			View child = obtainView(position);
			measureItem(child, innerWidth(), innerHeight());
			addViewInLayout(child, -1, child.getLayoutParams(), true);
			child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		return right - x;
	}

	/**
	 * Moves the content delta pixels to the left (right for a negative delta). Returns false when
	 * an end of the list stopped the move.
	 */
	private boolean trackMotion(int delta) {
		int count = adapter == null ? 0 : adapter.getCount();
		int childCount = getChildCount();
		if (count == 0 || childCount == 0) {
			return false;
		}
		firstPosition = childFirst;
		firstLeft = getChildAt(0).getLeft() - getPaddingLeft();
		boolean moved = true;
		// At either end the move is clamped and the list stops, with no overscroll bounce or edge
		// glow such as the library shows.
		if (delta > 0 && childFirst + childCount >= count) {
			int room = Math.max(getChildAt(childCount - 1).getRight() - (getWidth() - getPaddingRight()), 0);
			if (delta > room) {
				delta = room;
				moved = false;
			}
		} else if (delta < 0 && childFirst == 0) {
			int room = Math.max(getPaddingLeft() - getChildAt(0).getLeft(), 0);
			if (-delta > room) {
				delta = -room;
				moved = false;
			}
		}
		firstLeft -= delta;
		while (firstLeft > 0 && firstPosition > 0) {
			firstPosition--;
			firstLeft -= itemWidth(firstPosition);
		}
		while (firstPosition < count - 1) {
			int width = itemWidth(firstPosition);
			if (firstLeft + width > 0) {
				break;
			}
			firstLeft += width;
			firstPosition++;
		}
		layoutChildren();
		return moved;
	}

	// ---- drawing and touch ----

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int index = pressedPosition - childFirst;
		if (selector != null && index >= 0 && index < getChildCount()) {
			View child = getChildAt(index);
			selector.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			selector.setState(PRESSED_STATE);
			selector.draw(canvas);
		}
		super.dispatchDraw(canvas);
	}

	private int positionAt(float x) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight()) {
				return childFirst + i;
			}
		}
		return INVALID_POSITION;
	}

	/**
	 * Only the list's selector shows a press here; unlike the library, the item view itself is
	 * never set pressed, so its own pressed states stay off.
	 */
	private void setPressedPosition(int position) {
		pressedPosition = isClickable() ? position : INVALID_POSITION;
		invalidate();
	}

	private void startDrag() {
		dragging = true;
		setPressedPosition(INVALID_POSITION);
		setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void trackVelocity(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void endTouch() {
		dragging = false;
		setPressedPosition(INVALID_POSITION);
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		trackVelocity(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				dragging = !scroller.isFinished();
				scroller.forceFinished(true);
				if (dragging) {
					startDrag();
				} else {
					setPressedPosition(positionAt(event.getX()));
				}
				return dragging;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX() - downX) > touchSlop) {
					lastX = event.getX();
					startDrag();
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				return false;
			default:
				return false;
		}
	}

	/**
	 * Unlike the library, a held press never becomes a long click: onItemLongClick is never
	 * called, and only a touch released without a drag clicks an item.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return isClickable();
		}
		trackVelocity(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				scroller.forceFinished(true);
				setPressedPosition(positionAt(event.getX()));
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
					startDrag();
				}
				if (dragging) {
					trackMotion((int) (lastX - event.getX()));
					lastX = event.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int velocity = (int) velocityTracker.getXVelocity();
					if (Math.abs(velocity) > minFlingVelocity) {
						lastScrollerX = 0;
						scroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
						setScrollState(OnScrollListener.SCROLL_STATE_FLING);
						postInvalidateOnAnimation();
					} else {
						setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
					}
				} else {
					// A click only calls performItemClick; unlike the library there is no choice
					// mode, so no item is ever checked.
					int position = positionAt(event.getX());
					if (position != INVALID_POSITION && isClickable()) {
						performItemClick(getChildAt(position - childFirst), position, adapter.getItemId(position));
					}
				}
				endTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				}
				endTouch();
				break;
			default:
				break;
		}
		return true;
	}
}
