/*
 * Builds a line or point chart from a list of data sets. The chart's setup, axis types, replacer
 * and listener must all be set before setChartDataSets runs. That method first builds X-axis
 * labels, then converts each data set into a Line whose points carry labels from the replacer,
 * then attaches the styled axes and applies an optional fixed vertical range. For date and time X
 * axes, timestamps become minutes counted from the earliest point of the first data set. That same
 * base value is handed to the axis formatter. Legend items are gathered while the lines are built
 * and passed to the listener at the end.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SNumericValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

class SLineChartView extends LineChartView implements IChartSubView {

    private static final String TAG = SLineChartView.class.getSimpleName();

    /**
     * These are static, so they are shared by every instance; both start true and are never
     * changed here.
     */
    private static boolean isDrawGridX = true, isDrawGridY = true;

    /**
     * Raw strings from the Y axis config; they are only parsed in setShifting, and only when
     * isShiftingAxis is true.
     */
    private String startValueAxis, endValueAxis;
    private String titleAxisX = "", titleAxisY = "";
    private DataType xAxisType, yAxisType;
    private ChartControl chartControl;
    private OnChartListener onChartListener;
    private List<SChartLegendView.LegendItem> legendValues = new ArrayList<>();
    /**
     * isVisibleLines is false for any chart type other than LINE, which leaves points only; the
     * two label flags are always opposite, set in createChart.
     */
    private boolean isVisibleLines = true, isShiftingAxis = false, isDrawValuesLabels = false, isVisibleLabelForSelected = true;
    private ChartReplacer chartReplacer;
    /**
     * Earliest timestamp in milliseconds of the first data set when X is a date or time; every
     * data set's X values are offset by it and the axis formatter uses it to turn minutes back
     * into dates.
     */
    private long baseValue = 0L;

    public SLineChartView(Context context) {
        super(context);
    }

    public SLineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SLineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getChartView() {
        return this;
    }

    @Override
    public void createChart(ChartControl control) {
        // Kept because setAxis reads grid and axis colours from it later, so createChart must run
        // before setChartDataSets.
        chartControl = control;
        setChatBackgroundColor(control.getGridBgColor());
        isVisibleLines = ChartUtils.ChartType.LINE.equals(control.getChartType());

        isDrawValuesLabels = control.isDrawValues();
        // Value labels are either always drawn, or shown only for the selected point, never both;
        // tapping to select is enabled only in the second case.
        isVisibleLabelForSelected = !isDrawValuesLabels;
        setValueSelectionEnabled(isVisibleLabelForSelected);
        setOnValueTouchListener(new LineChartOnValueSelectListener() {
            //добавляем обработчик для событий клика по точке
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
                // The touched point is not passed on; the listener only learns that some point was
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

        isShiftingAxis = yAxis.isShiftingAxis();
        startValueAxis = yAxis.getStartValueAxis();
        endValueAxis = yAxis.getEndValueAxis();

        // A hidden title leaves the field at its previous value, which is the empty string by
        // default.
        if(xAxis.isTitleVisible()){
            titleAxisX = xAxis.getTitleAxis();
        }
        if(yAxis.isTitleVisible()){
            titleAxisY = yAxis.getTitleAxis();
        }
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> dataSets) {
        // Order matters: getLineDataValue sets baseValue for date axes, and setAxis reads it when
        // it builds the formatter, so the axes must be built after the lines.
        List<AxisValue> axisValues = getLabelsAxis(dataSets);
        LineChartData lineChartData = getLineDataValue(dataSets);
        setAxis(lineChartData, axisValues);
        setLineChartData(lineChartData);
        // Runs after setLineChartData so the fixed range replaces the viewport the library
        // computed from the new data.
        setShifting();

        onChartListener.onStartLegendDraw(legendValues);
    }

    private void setShifting() {
        // Settings shifting axis
        if (isShiftingAxis) {
            try {
                // If either bound is not a number, the exception is logged and the automatic
                // viewport stays; for example "0" and "abc" leave the range unchanged.
                float start = Float.parseFloat(startValueAxis);
                float end = Float.parseFloat(endValueAxis);
                resetViewport(start, end);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }


    @Override
    public void setOnChartListener(OnChartListener listener) {
        this.onChartListener = listener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;
        // getPointValues casts the replacer's strategy back to LineReplacementStrategy, so this
        // must be called before setChartDataSets.
        LineReplacementStrategy tagsReplacer = new LineReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(tagsReplacer);
    }

    /**
     * Only a TEXT X axis gets explicit labels, and they come from the first data set's order:
     * entries "Jan", "Feb" become positions 0 and 1. Other axis types return an empty list and
     * keep the library's numeric labels.
     */
    private List<AxisValue> getLabelsAxis(List<ChartDataSet> dataSets) {
        int val = 0;
        List<AxisValue> axisValues = new ArrayList<>();
        if (DataType.TEXT.equals(xAxisType)) {
            for (ChartDataSet.ChartDataValue dataValue : dataSets.get(0).getValue()) {
                AxisValue axisValue = new AxisValue(val++).setLabel(dataValue.getValueX().getTextValue());
                axisValues.add(axisValue);
            }
        }
        return axisValues;
    }

    private LineChartData getLineDataValue(List<ChartDataSet> dataSets) {
        // Clears labels
        legendValues.clear();

        List<Line> lines = new ArrayList<>();
        for (ChartDataSet dataSet : dataSets) {
            // The data set's position in the list is passed on; position 0 decides the date base
            // value.
            List<PointValue> values = getPointValues(dataSet.getValue(), dataSet.getLabel(), dataSets.indexOf(dataSet));
            Line line = new Line(values)
                    .setColor(dataSet.getColor())
                    .setCubic(false)
                    .setFilled(false)
                    .setHasLabels(isDrawValuesLabels)
                    .setHasLabelsOnlyForSelected(isVisibleLabelForSelected)
                    .setHasLines(isVisibleLines)
                    .setHasPoints(true);
            // Called after setHasPoints(true) because an unknown marker type turns points back
            // off.
            setLineShape(line, dataSet.getMarkerType());
            setLinePathEffect(line, dataSet.getLineType());
            // Add
            lines.add(line);
            // Legend
            legendValues.add(new SChartLegendView.LegendItem(dataSet.getColor(), dataSet.getLabel()));
        }
        return new LineChartData(lines);
    }

    /**
     * The method is forming a list of PointValue - values for drawing on the graphic.
     *
     * @param dataValues - list of pairs of values (X;Y)
     * @param legend     - label series
     * @param index      - index
     * @return - list of PointValue
     */
    private List<PointValue> getPointValues(List<ChartDataSet.ChartDataValue> dataValues, String legend, int index) {
        List<PointValue> values = new ArrayList<>();

        // One shared strategy is reused: the legend is set once per series, X and Y per point,
        // then executeExpression builds that point's label text.
        LineReplacementStrategy tagsReplacer = (LineReplacementStrategy) chartReplacer.getReplacementStrategy();
        tagsReplacer.setLegend(legend);

        if (DataType.TEXT.equals(xAxisType)) {          // X - text values (e.g. names)
            for (ChartDataSet.ChartDataValue value : dataValues) {

                if (value.getValueY() instanceof SNumericValue) {
                    // NotNull or notEmpty
                    if (!(value.getValueY().isEmpty())) {
                        SNumericValue valueY = (SNumericValue) value.getValueY();
                        // Replacer settings
                        tagsReplacer.setValueX(xAxisType, value.getValueX());
                        tagsReplacer.setValueY(yAxisType, value.getValueY());

                        // X is the entry's position in the full list, not a running count, so a
                        // skipped empty Y leaves a gap and the point still lines up with the text
                        // label at that index.
                        PointValue pointValue = new PointValue(dataValues.indexOf(value), valueY.doubleValue().floatValue());
                        pointValue.setLabel(chartReplacer.executeExpression());
                        values.add(pointValue);
                    }
                }
            }
        } else if (DataType.NUMBER.equals(xAxisType)) {          // X - numbers int, int/int
            for (ChartDataSet.ChartDataValue value : dataValues) {
                // Both coordinates must be numeric; entries with a non-numeric X or Y, or an empty
                // Y, are dropped.
                if (value.getValueX() instanceof SNumericValue && (value.getValueY() instanceof SNumericValue)) {
                    // NotNull or notEmpty
                    if (!(value.getValueY().isEmpty())) {
                        SNumericValue valueX = (SNumericValue) value.getValueX();
                        SNumericValue valueY = (SNumericValue) value.getValueY();

                        // Replacer settings
                        tagsReplacer.setValueX(xAxisType, value.getValueX());
                        tagsReplacer.setValueY(yAxisType, value.getValueY());

                        PointValue pointValue = new PointValue(valueX.doubleValue().floatValue(), valueY.doubleValue().floatValue());
                        pointValue.setLabel(chartReplacer.executeExpression());
                        values.add(pointValue);
                    }
                }
            }
        } else if (isDateTimeAxis()) {     // X - has type DATE, TIME, DATETIME
            // Have to calculate
            List<ChartDataSet.ChartDataValue> dateTimeValues = new ArrayList<>();
            for (ChartDataSet.ChartDataValue value : dataValues) {
                if ((value.getValueY() instanceof SNumericValue) && (value.getValueX() instanceof SCalendarValue)){
                    // Not Null or not Empty
                    if (!(value.getValueY().isEmpty())) {
                        dateTimeValues.add(value);
                    }
                }
            }
            // Only the first data set (index 0) resets baseValue; later sets reuse it so all lines
            // share one time origin.
            long[] xValues = getValuesWithOffsetOfDate(dateTimeValues, index == 0);
            for (int i = 0; i < xValues.length; i++) {
                SNumericValue valueY = (SNumericValue) dateTimeValues.get(i).getValueY();
                // Replacer settings
                tagsReplacer.setValueX(xAxisType, dateTimeValues.get(i).getValueX());
                tagsReplacer.setValueY(yAxisType, dateTimeValues.get(i).getValueY());
                PointValue pointValue = new PointValue(xValues[i], valueY.doubleValue().floatValue());
                pointValue.setLabel(chartReplacer.executeExpression());
                values.add(pointValue);
            }
        }
        return values;
    }

    /**
     * Metodd is calculating the offset from the base data set the values
     *
     * @param dateTimeValues - list of pairs of values type (date;number)
     * @param hasFirstElement - flag
     * @return - array of values with applied offset
     */
    private long[] getValuesWithOffsetOfDate(List<ChartDataSet.ChartDataValue> dateTimeValues, boolean hasFirstElement) {
        long[] xValues = new long[dateTimeValues.size()];
        // Calculates values
        for (int i = 0; i < dateTimeValues.size(); i++) {
            ChartDataSet.ChartDataValue value = dateTimeValues.get(i);
            SCalendarValue calendarValue = (SCalendarValue) value.getValueX();

            Calendar calendar = calendarValue.getCalendar();
            // A null calendar leaves the entry at 0 ms, and that value still takes part in the
            // minimum.
            if (calendar != null) {
                xValues[i] = calendar.getTimeInMillis();
            }
        }
        // Calculates min value
        if (hasFirstElement) {
            baseValue = minValue(xValues);
        }
        // Default Minutes
        for (int i = 0; i < xValues.length; i++) {
            xValues[i] = (xValues[i] - baseValue) / 60000L;
        }
        return xValues;
    }

    private long minValue(long[] array) {
        // An empty set (no valid date points) returns 0, so baseValue becomes 0 and offsets are
        // counted from the epoch.
        if (array.length == 0)
            return 0;
        long current = Long.MAX_VALUE;
        for (long val : array) {
            if (val < current)
                current = val;
        }
        return current;
    }

    private boolean isDateTimeAxis() {
        return (DataType.DATE.equals(xAxisType) || DataType.TIME.equals(xAxisType) || DataType.DATETIME.equals(xAxisType));
    }

    private void setLineShape(Line line, ChartUtils.ChartMarkerType markerType) {
        // Any marker type other than these three, including a "none" style, hides the points
        // entirely.
        switch (markerType) {
            case CIRCLE:
                line.setShape(ValueShape.CIRCLE);
                break;
            case SQUARE:
                line.setShape(ValueShape.SQUARE);
                break;
            case RHOMBUS:
                line.setShape(ValueShape.DIAMOND);
                break;
            default:
                line.setHasPoints(false);
                break;
        }
    }

    private void setLinePathEffect(Line line, ChartUtils.ChartLineType chartLineType) {
        if (ChartUtils.ChartLineType.DASHED.equals(chartLineType)) {
            // The intervals are 10 px drawn then 10 px gap; the dotted variant draws 1 px per 10
            // px gap, and any other line type stays solid.
            PathEffect pathEffect = new DashPathEffect(new float[]{10, 10}, 0);
            line.setPathEffect(pathEffect);
        } else if (ChartUtils.ChartLineType.DOTTED.equals(chartLineType)) {
            PathEffect pathEffect = new DashPathEffect(new float[]{1, 10}, 0);
            line.setPathEffect(pathEffect);
        }
    }

    private void setAxis(LineChartData data, List<AxisValue> values) {
        Typeface typeFace = StylingUtils.getTypeFaceOneOf(SnappiiApplication.getConfig().getGlobalFont(), "Verdana");
        Axis axisX = new Axis();
        // With text labels, the axis shows exactly those positions; otherwise the library spaces
        // its own numeric labels.
        if (!values.isEmpty()) {
            axisX.setValues(values).setMaxLabelChars(0);
        }
        axisX.setLineColor(chartControl.getGridColor())
                .setHasLines(isDrawGridY)
                .setTypeface(typeFace)
                .setTextColor(chartControl.getAxisColor())
                .setName(titleAxisX);

        if (isDateTimeAxis()){
            // Built after the data so it captures the baseValue set in getLineDataValue.
            axisX.setFormatter(new DateValueFormatter(xAxisType, baseValue));
        }

        data.setAxisXBottom(axisX);

        Axis axisY = new Axis()
                .setHasLines(isDrawGridY)
                .setLineColor(chartControl.getGridColor())
                .setTypeface(typeFace)
                .setTextColor(chartControl.getAxisColor())
                .setName(titleAxisY);

        data.setValueLabelTypeface(typeFace);
        data.setAxisYLeft(axisY);
        // Starts drawing from the axis
        data.setBaseValue(Float.NEGATIVE_INFINITY);
    }

    private void resetViewport(float start, float end) {
        // Sets viewport height range to (start, end)
        final Viewport v = new Viewport(getMaximumViewport());
        v.bottom = start;
        v.top = end;
        setMaximumViewport(v);
        setCurrentViewport(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Extra scroll handling applies only when zoomed in past 1; the event always goes on to
        // the library's own handling.
        if(getZoomLevel() > 1){
            ViewUtils.processInnerScroll(this, event);
        }
        return super.onTouchEvent(event);
    }
}
