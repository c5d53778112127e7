/*
 * Holds one chart series: its label, colour, line and marker style, fixed at construction, plus a
 * growing list of points that SChartsView fills through addValue and the chart subviews read.
 */
package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * One series of a chart: its (X;Y) points and how it is drawn.
 */
class ChartDataSet {
    /**
     * Points in insertion order; getValue returns this list itself, so callers see later
     * additions.
     */
    private final List<ChartDataValue> value = new ArrayList<>();
    private final String label;
    private final int color;
    private final ChartUtils.ChartLineType lineType;
    private final ChartUtils.ChartMarkerType markerType;

    ChartDataSet(String label, int color, ChartUtils.ChartLineType lineType, ChartUtils.ChartMarkerType markerType) {
        this.label = label;
        this.color = color;
        this.lineType = lineType;
        this.markerType = markerType;
    }

    public List<ChartDataValue> getValue() {
        return value;
    }

    public void addValue(SValue valueX, SValue valueY) {
        value.add(new ChartDataValue(valueX, valueY));
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public ChartUtils.ChartLineType getLineType() {
        return lineType;
    }

    public ChartUtils.ChartMarkerType getMarkerType() {
        return markerType;
    }

    /**
     * Pairs the X and Y values of one point, kept exactly as given.
     */
    static class ChartDataValue {
        private final SValue valueX;
        private final SValue valueY;

        ChartDataValue(SValue valueX, SValue valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }

        public SValue getValueX() {
            return valueX;
        }

        public SValue getValueY() {
            return valueY;
        }
    }
}
