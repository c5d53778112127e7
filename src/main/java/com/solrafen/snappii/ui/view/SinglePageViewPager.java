/*
 * Stands in for a ViewPager on forms with one page: setAdapter drives the PagerAdapter's update
 * cycle for position 0 only, letting the adapter place that page in the host, and then reports
 * page 0 as selected.
 */
package com.solrafen.snappii.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the one page of a single-page form straight inside the host, without a ViewPager.
 */
public class SinglePageViewPager implements IViewPager {

    private final ViewGroup host;
    private ViewPager.OnPageChangeListener listener;

    public SinglePageViewPager(ViewGroup host) {
        this.host = host;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // A null or empty adapter shows nothing and fires no selection.
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        adapter.startUpdate(host);
        Object page = adapter.instantiateItem(host, 0);
        adapter.setPrimaryItem(host, 0, page);
        adapter.finishUpdate(host);
        // The listener must be set before setAdapter to receive this call.
        if (listener != null) {
            listener.onPageSelected(0);
        }
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int page) {
    }

    @Override
    public View getPageView(int page) {
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            // Only a child whose tag is an Integer equal to page matches; otherwise the method
            // returns null.
            if (Integer.valueOf(page).equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }
}
