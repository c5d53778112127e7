/*
 * Contract for a pager addressed by page index: set its adapter, read and move the current page,
 * find the view of a page, and listen for page changes.
 */
package com.solrafen.snappii.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public interface IViewPager {
    void setAdapter(PagerAdapter adapter);

    int getCurrentPage();

    void setCurrentPage(int page);

    View getPageView(int page);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
