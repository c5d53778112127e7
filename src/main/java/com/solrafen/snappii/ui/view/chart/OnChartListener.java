/*
 * Callbacks a chart view uses to report touches and to supply legend entries before drawing.
 */
package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.List;

interface OnChartListener {
    void onValueTouched(DatasourceItem item);

    void onNothingTouched();

    void onStartLegendDraw(List<SChartLegendView.LegendItem> legend);
}
