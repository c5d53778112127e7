/*
 * Static helpers for Android views: saving a view's drawing cache to a fixed PNG file in the app
 * cache directory, estimating list and grid heights from the first measured item, moving views
 * between parents, and rendering a detached view into a bitmap. The helpers share no state beyond
 * the screenshot path. The measuring helpers assume every row is as tall as the sampled item, so
 * they suit uniform rows. They also read the current view width, so callers get useful results
 * only after layout.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiFrame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public final class ViewUtils {
    public static final int ENABLED_CONTROL_ALPHA = 255;
    public static final int DISABLED_CONTROL_ALPHA = 70;
    public final static float ENABLED_CONTROL_ALPHA_FLOAT = 1.0f;
    /**
     * 70 / 255 gives about 0.2745, the float form of the disabled alpha.
     */
    public final static float DISABLED_CONTROL_ALPHA_FLOAT = (float) DISABLED_CONTROL_ALPHA / ENABLED_CONTROL_ALPHA;
    private static final String TAG = ViewUtils.class.getName();

    private ViewUtils() {
    }

    /**
     * Writes to one fixed path, so each call overwrites the previous screenshot. The File is
     * returned even when writing failed, so callers cannot rely on it existing.
     */
    public static File makeScreenShot(View view) {
        String mPath = getScreenShotPath();
        view.setDrawingCacheEnabled(true);
        // The cached bitmap belongs to the view and is only valid while the cache is enabled. It
        // is compressed before the finally block turns the cache off.
        Bitmap bitmap = view.getDrawingCache();

        OutputStream fout = null;
        File imageFile = new File(mPath);
        try {
            fout = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
            fout.flush();

        } catch (FileNotFoundException exc) {
            Log.e(TAG, "On screnshot save", exc);
        } catch (IOException exc) {
            Log.e(TAG, "On screnshot save", exc);
        } finally {
            view.setDrawingCacheEnabled(false);
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException exc) {
                    Log.e(TAG, "On screnshot save", exc);
                }
            }
        }

        return imageFile;
    }

    public static String getScreenShotPath() {
        final File screenshotFile = new File(SnappiiApplication.getInstance().getFileManager().getCacheDir(), "screenshot.png");
        return screenshotFile.getAbsolutePath();
    }

    /**
     * Meant to be called from a touch handler of a scrollable child inside a scrolling parent.
     * Down and move stop ancestors from taking the gesture, and up or cancel give it back.
     */
    public static void processInnerScroll(View view, MotionEvent ev) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
    }

    /**
     * Uses the first item's height for every row. The row count is the ceiling of items over
     * columns: 7 items in 3 columns give 2 rows plus 1 for the remainder, so 3 rows. At 100 px
     * each with 10 px spacing that is 3*100 + 10*2 = 320. With zero items the result is minus the
     * vertical spacing.
     */
    public static int measureGrid(GridView gridView) {
        int totalHeight = 0;
        ListAdapter adapter = gridView.getAdapter();
        if (adapter != null) {
            // Despite its name, this spec caps the item's width at the grid's width; the height is
            // left unspecified.
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.AT_MOST);
            int height = 0;
            if (adapter.getCount() > 0) {
                View listItem = adapter.getView(0, null, gridView);
                listItem.measure(heightMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                height = listItem.getMeasuredHeight();
            }
            int rawItemCount = adapter.getCount();
            int itemCount = rawItemCount / gridView.getNumColumns();
            if (rawItemCount % gridView.getNumColumns() > 0) {
                itemCount++;
            }

            totalHeight = itemCount * height + gridView.getVerticalSpacing() * (itemCount - 1);
        }
        return totalHeight;
    }

    /**
     * Assumes all rows match the first row. For example, 5 rows of 40 px with a 2 px divider give
     * 5*40 + 2*4 = 208.
     */
    public static int measureList(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return 0;
        }

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        if (listAdapter.getCount() > 0) {
            View listItem = listAdapter.getView(0, null, listView);
            listItem.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
            int height = listItem.getMeasuredHeight();
            totalHeight = height * listAdapter.getCount() + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        } else {
            // With an empty adapter the list must have an empty view. A fixed layout height is
            // used as an exact size; otherwise the view is measured unconstrained.
            View emptyView = listView.getEmptyView();
            int layoutHeight = emptyView.getLayoutParams().height;
            int heightMeasureSpec = layoutHeight >= 0
                    ? View.MeasureSpec.makeMeasureSpec(layoutHeight, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            emptyView.measure(widthMeasureSpec, heightMeasureSpec);
            totalHeight = listView.getEmptyView().getMeasuredHeight();

            Log.d("TAG", "empty list height " + totalHeight);
        }

        return totalHeight;
    }

    /**
     * Treats adapter item 0 as a header and measures item 1 as the height of every other row. With
     * 4 items, a 60 px header, 40 px rows and a 1 px divider: 60 + 40*3 + 1*3 = 183. With one item
     * only the header height counts.
     */
    public static int measureListWithHeader(ListView listView) {
        int totalHeight = 0;

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
            int headerHeight = 0;
            int rowHeight = 0;

            if (listAdapter.getCount() > 0) {
                View header = listAdapter.getView(0, null, listView);
                header.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                headerHeight = header.getMeasuredHeight();
            }

            if (listAdapter.getCount() > 1) {
                View row = listAdapter.getView(1, null, listView);
                row.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                rowHeight = row.getMeasuredHeight();
            }
            totalHeight = headerHeight + rowHeight * (listAdapter.getCount() - 1)
                    + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        }
        return totalHeight;
    }


    /*###################### VIEW/VIEW GROUPS MANIPULATIONS SECTION ################################*/

    public static ViewGroup getParent(View view) {
        // The view must have no parent or a ViewGroup parent. A root view whose parent is not a
        // ViewGroup makes this cast throw ClassCastException.
        return (ViewGroup) view.getParent();
    }

    public static void removeView(View view) {
        ViewGroup parentViewGroup = getParent(view);
        if (parentViewGroup != null) {
            parentViewGroup.removeView(view);
        }
    }

    /**
     * Puts newView at currentView's position with currentView's layout params. Does nothing when
     * currentView is detached.
     */
    public static void replaceView(View currentView, View newView) {
        ViewGroup parentViewGroup = getParent(currentView);
        if (parentViewGroup != null) {
            // Index and params are read before removal, because they can no longer be taken from
            // the view once it is detached.
            int originalViewIndex = parentViewGroup.indexOfChild(currentView);
            ViewGroup.LayoutParams layoutParams = currentView.getLayoutParams();
            removeView(currentView);
            // newView is detached from any old parent first, because addView throws
            // IllegalStateException for a child that already has a parent.
            removeView(newView);
            parentViewGroup.addView(newView, originalViewIndex, layoutParams);
        }
    }

    public static boolean isInUIThread() {
        // Threads without a Looper get null from myLooper, so they report false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static int getSelectableBackgroundResId(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        // Stays 0 when the theme does not resolve the attribute, since TypedValue starts with
        // resourceId 0.
        return outValue.resourceId;
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // View.setBackground exists only from API 16, so older devices use the deprecated method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Returns false for a missing or empty adapter, and when the first item's top and the last
     * item's bottom are both inside the list. Otherwise it returns true. Child indexes are
     * relative to the first visible position, hence the subtraction.
     */
    public static boolean canListScroll(AbsListView list) {
        boolean result = false;
        if (list.getAdapter() != null && list.getAdapter().getCount() != 0) {
            boolean reachTop = list.getFirstVisiblePosition() == 0 &&
                    list.getChildAt(list.getFirstVisiblePosition()).getTop() >= 0;
            boolean reachBottom = list.getLastVisiblePosition() == (list.getAdapter().getCount() - 1) &&
                    list.getChildAt(list.getLastVisiblePosition() - list.getFirstVisiblePosition()).getBottom() <= list.getHeight();
            result = !(reachTop && reachBottom);
        }
        return result;
    }

    public static Bitmap getBitmapFromInvisibleView(View v, SnappiiFrame snappiiControl) {
        int widthPx = (int) (snappiiControl.getWidth());
        int heightPx = (int) (snappiiControl.getHeight());
        // EXACTLY forces the view to the control's size whatever its own layout params say.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY);
        v.measure(widthMeasureSpec, heightMeasureSpec);
        // A measured width or height of 0 makes createBitmap throw IllegalArgumentException.
        Bitmap resultBitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(resultBitmap);
        // The view is laid out at the origin so that draw paints it into the bitmap without being
        // attached to a window.
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);
        // Asks for a fresh layout so the forced size does not persist once the view is shown
        // normally.
        v.requestLayout();
        return resultBitmap;
    }

    /**
     * Calls setText(CharSequence) through reflection, so any found view with that public method
     * gets the localized string. An id that is not found, or a view without the method, is only
     * logged, and the found view (possibly null) is returned.
     */
    public static View localizeView(View baseView, int id, String controlId) {
        View textView = baseView.findViewById(id);
        try {
            Class<?> clazz = textView.getClass();
            Method setText = clazz.getMethod("setText", CharSequence.class);
            setText.invoke(textView, Utils.getLocalString(controlId));
        } catch (Exception e) {
            android.util.Log.e("ERROR_LOCALIZE", e.getMessage(), e);
        }
        return textView;
    }

}
