/*
 * Renders the legend rows that a chart subview computes; SChartsView passes them to
 * setLegendItems, which rebuilds every row from scratch.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.utils.StylingUtils;

import java.util.List;

/**
 * Legend of a chart: one row per series, a colour square and the series label.
 */
class SChartLegendView extends LinearLayout {

    /**
     * Read only when rows are built, so it must be set before setLegendItems; rows that already
     * exist keep their old colour.
     */
    private int textColor;

    public SChartLegendView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setLegendItems(List<LegendItem> items) {
        removeAllViews();
        // Square side of 12 dp in pixels, with margins of half and a quarter of it: at a density
        // of 2 the square is 24 px, with 12 px left and right margins and 6 px top and bottom
        // margins.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (LegendItem item : items) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            View colorView = new View(getContext());
            colorView.setBackgroundColor(item.color);
            LayoutParams colorParams = new LayoutParams(size, size);
            colorParams.setMargins(size / 2, size / 4, size / 2, size / 4);
            row.addView(colorView, colorParams);
            TextView label = new TextView(getContext());
            label.setText(item.label);
            label.setTextColor(textColor);
            label.setTypeface(StylingUtils.getAppTypeFace());
            row.addView(label);
            addView(row);
        }
    }

    static class LegendItem {
        final int color;
        final String label;

        LegendItem(int color, String label) {
            this.color = color;
            this.label = label;
        }
    }
}
