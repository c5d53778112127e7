/*
 * Draws a pie chart from the first data set, and only when the X axis is TEXT and the Y axis is
 * NUMBER; any other combination shows an empty pie. Each non-empty numeric Y becomes a slice. Its
 * colour comes from the control's colour map by label, or from a palette index when there is no
 * map. Its label comes from the replacer after it receives X, Y and the slice's share of the total
 * absolute sum. Legend items are collected alongside the slices and sent to the listener. Like the
 * line chart, it needs createChart, setChartAxis, setChartReplacer and setOnChartListener before
 * setChartDataSets.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SNumericValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

class SPieChartView extends PieChartView implements IChartSubView {

    private List<SChartLegendView.LegendItem> legendValues = new ArrayList<>();
    private DataType xAxisType, yAxisType;
    private OnChartListener onChartListener;
    private boolean hasLabels = false, hasLabelForSelected = true, hasCenterCircle = false, hasLabelsOutside = false;
    private Map<String, Integer> colorsMap;
    private ChartReplacer chartReplacer;
    /**
     * Starts as an empty immutable list and is replaced by each setChartDataSets call.
     */
    private List<SliceValue> arcValues = Collections.emptyList();

    public SPieChartView(Context context) {
        super(context);
    }

    public SPieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SPieChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getChartView() {
        return this;
    }

    @Override
    public void createChart(ChartControl control) {
        hasLabels = control.isDrawValues();
        colorsMap = control.getPieColorsMap();
        // Labels are either drawn for every slice or only for the selected one; tapping to select
        // is enabled only in the second case.
        hasLabelForSelected = !hasLabels;
        this.setValueSelectionEnabled(hasLabelForSelected);
        // A ratio of 1 lets the pie fill the whole view.
        this.setCircleFillRatio(1f);

        this.setOnValueTouchListener(new PieChartOnValueSelectListener() {
            //добавляем обработчик для событий клика по сектору
            @Override
            public void onValueSelected(int arcIndex, SliceValue value) {
                // The listener gets null rather than the slice, so it only learns that a slice was
                // tapped.
                onChartListener.onValueTouched(null);
            }

            @Override
            public void onValueDeselected() {

            }
        });

    }

    @Override
    public void setChartAxis(ChartAxis xAxis, ChartAxis yAxis) {
        xAxisType = xAxis.getTypeAxis();
        yAxisType = yAxis.getTypeAxis();
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> dataSets) {
        // Pie has only one set
        arcValues = setChartAxisValue(dataSets.get(0));
        setChartData(arcValues);
        onChartListener.onStartLegendDraw(legendValues);
    }

    @Override
    public void setOnChartListener(OnChartListener listener) {
        this.onChartListener = listener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;
        PieReplacementStrategy tagsReplacer = new PieReplacementStrategy();
        // setChartAxisValue casts the strategy back to PieReplacementStrategy, so this must run
        // before data is set.
        this.chartReplacer.setReplacementStrategy(tagsReplacer);
    }

    /**
     * The method is forming a list of SliceValue - values for drawing on the graphic.
     *
     * Only correct combination X(TEXT), Y(NUMBER)
     * @param dataSet - list of pairs of values (TEXT, NUMBER)
     * @return - list SliceValue
     */
    private List<SliceValue> setChartAxisValue(ChartDataSet dataSet) {
        // Clears labels
        legendValues.clear();
        // Создаем множество данных для отображения
        List<SliceValue> values = new ArrayList<>();

        // If X is not TEXT or Y is not NUMBER then returns an empty list
        if (!DataType.TEXT.equals(xAxisType) || !DataType.NUMBER.equals(yAxisType)) return values;
        // Pie must have only 2 axes (X - text, Y - number)
        List<ChartDataSet.ChartDataValue> chartDataValues = dataSet.getValue();

        // Calculates percent of each value. Formula: value/allvalues * 100
        float percent = calculatePercent(chartDataValues);
        // Replacer settings
        PieReplacementStrategy tagsReplacer = (PieReplacementStrategy) chartReplacer.getReplacementStrategy();

        for (ChartDataSet.ChartDataValue dataValue : chartDataValues) {
            if (dataValue.getValueY() instanceof SNumericValue) {
                // NotNull or notEmpty
                if (!(dataValue.getValueY().isEmpty())) {
                    SNumericValue valueY = (SNumericValue) dataValue.getValueY();
                    float value = valueY.doubleValue().floatValue();

                    // Replacer settings
                    tagsReplacer.setValueY(yAxisType, dataValue.getValueY());
                    tagsReplacer.setValueX(xAxisType, dataValue.getValueX());
                    tagsReplacer.setPercent(value / percent);

                    // Как получить цвет
                    String label = dataValue.getValueX().getTextValue();
                    // The index is the entry's position in the full list, so skipped entries do
                    // not shift the palette colours of later slices.
                    int color = getColor(label, chartDataValues.indexOf(dataValue));

                    SliceValue arcValue = new SliceValue(valueY.doubleValue().floatValue(), color)
                            .setLabel(chartReplacer.executeExpression())
                            .setTarget(20);

                    // Legend
                    legendValues.add(new SChartLegendView.LegendItem(color, label));
                    values.add(arcValue);
                }
            }
        }
        return values;
    }

    private int getColor(String label, int index) {
        // Without a map, colours follow the ChartUtils palette by index. With a map, a known label
        // gets its mapped colour and an unknown label gets a random one, which can differ on each
        // rebuild.
        return (colorsMap == null) ? ChartUtils.getColor(index) :
                ((colorsMap.containsKey(label)) ? colorsMap.get(label) : ChartUtils.generateRandomColor());
    }

    private float calculatePercent(List<ChartDataSet.ChartDataValue> chartDataValues) {
        float percent = 0;
        for (ChartDataSet.ChartDataValue dataValue : chartDataValues) {
            if (dataValue.getValueY() instanceof SNumericValue) {
                // NotNull or notEmpty
                if (!(dataValue.getValueY().isEmpty())) {
                    SNumericValue valueY = (SNumericValue) dataValue.getValueY();
                    // Absolute values are summed so negative entries add to the total rather than
                    // cancel it.
                    percent += Math.abs(valueY.doubleValue().floatValue());
                }
            }
        }
        percent /= 100.0f;
        return percent;
    }

    private void setChartData(List<SliceValue> values) {
        PieChartData pieChartData;
        // With no valid slices, a bare PieChartData is set so any previous slices are cleared.
        if (!values.isEmpty()) {
            pieChartData = new PieChartData(values);
            pieChartData.setHasLabels(hasLabels);
            pieChartData.setHasLabelsOnlyForSelected(hasLabelForSelected);
            Typeface typeFace = StylingUtils.getTypeFaceOneOf(SnappiiApplication.getConfig().getGlobalFont(), "Verdana");
            pieChartData.setValueLabelTypeface(typeFace);
            pieChartData.setValueLabelsTextColor(Color.WHITE);
            // Font size
            int fontSize = (int) ((SnappiiApplication.getConfig().getInitTextSize()-2) * SnappiiApplication.getConfig().getScaleY());
            pieChartData.setValueLabelTextSize(lecho.lib.hellocharts.util.ChartUtils.px2dp(getResources().getDisplayMetrics().density, fontSize));
            pieChartData.setHasLabelsOutside(hasLabelsOutside);
            pieChartData.setHasCenterCircle(hasCenterCircle);
        } else {
            pieChartData = new PieChartData();
        }
        setPieChartData(pieChartData);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the line chart, this runs on every touch, not only when zoomed.
        ViewUtils.processInnerScroll(this, event);
        return super.onTouchEvent(event);
    }
}
