/*
 * Contract that each chart kind meets, so SChartsView can build, configure and feed it data sets
 * without knowing which kind it holds.
 */
package com.solrafen.snappii.ui.view.chart;

import android.view.View;

import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.controls.ChartControl;

import java.util.List;

/**
 * One kind of chart (line, column, pie) that SChartsView fills with data sets.
 */
interface IChartSubView {
    View getChartView();

    void createChart(ChartControl chartControl);

    void setChartAxis(ChartAxis chartAxisX, ChartAxis chartAxisY);

    void setChartDataSets(List<ChartDataSet> dataSets);

    void setOnChartListener(OnChartListener onChartListener);

    void setChartReplacer(ChartReplacer replacer);

    /**
     * Colours the view returned by getChartView.
     */
    default void setChatBackgroundColor(int color) {
        getChartView().setBackgroundColor(color);
    }
}
