/*
 * Turns chart data sets into a hellocharts column chart in which each column groups, by position,
 * one value from every data set. createChart, setChartAxis, setOnChartListener and
 * setChartReplacer need to run before setChartDataSets, because that method reads the stored
 * control, axis types, listener and replacer. setChartDataSets takes the X-axis labels from the
 * first data set, builds columns whose value labels come from running the replacer's expression
 * once per value, and installs the axes. It then applies an optional fixed Y range and finally
 * passes the legend items to the listener.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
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
import com.solrafen.snappii.values.SValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

class SBarChartView extends ColumnChartView implements IChartSubView {

    private static final String TAG = SBarChartView.class.getSimpleName();

    /**
     * These grid flags are static, so they are shared by every bar chart instance, and nothing in
     * this class assigns them.
     */
    private static boolean isDrawGridX = true;
    private static boolean isDrawGridY = true;

    /**
     * The two label flags are set as opposites in createChart: either every value shows its label,
     * or a label appears only for the selected value.
     */
    private boolean isDrawValuesLabels = false;
    private boolean isVisibleLabelForSelected = true;

    private boolean isShiftingAxis = false;
    private DataType xAxisType;
    private DataType yAxisType;
    private String titleAxisX = "";
    private String titleAxisY = "";
    /**
     * These hold raw text from the Y axis configuration. setShifting parses them as integers only
     * when isShiftingAxis is true.
     */
    private String startValueAxis;
    private String endValueAxis;
    private ChartControl chartControl;
    private OnChartListener onChartListener;
    private ChartReplacer chartReplacer;

    public SBarChartView(Context context) {
        super(context);
    }

    public SBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SBarChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getChartView() {
        return this;
    }

    @Override
    public void createChart(ChartControl chartControl) {
        this.chartControl = chartControl;
        setChatBackgroundColor(chartControl.getGridBgColor());
        isDrawValuesLabels = chartControl.isDrawValues();
        // Selection is enabled only when labels are not drawn permanently, because selection is
        // then the only way to see a label.
        isVisibleLabelForSelected = !isDrawValuesLabels;
        setValueSelectionEnabled(isVisibleLabelForSelected);
        setOnValueTouchListener(new ColumnChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
                // A touch is reported without a data item, so onChartListener must be set before
                // the user can select a column.
                onChartListener.onValueTouched(null);
            }

            @Override
            public void onValueDeselected() {
            }
        });
    }

    @Override
    public void setChartAxis(ChartAxis chartAxisX, ChartAxis chartAxisY) {
        // When a title is hidden, its field keeps its earlier value, which starts out empty. The
        // axis types stored here are later switched on in getValueForSValue, where a null type
        // throws NullPointerException.
        this.xAxisType = chartAxisX.getTypeAxis();
        this.yAxisType = chartAxisY.getTypeAxis();
        this.isShiftingAxis = chartAxisY.isShiftingAxis();
        this.startValueAxis = chartAxisY.getStartValueAxis();
        this.endValueAxis = chartAxisY.getEndValueAxis();
        if (chartAxisX.isTitleVisible()) {
            this.titleAxisX = chartAxisX.getTitleAxis();
        }
        if (chartAxisY.isTitleVisible()) {
            this.titleAxisY = chartAxisY.getTitleAxis();
        }
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> dataSets) {
        // The labels come first because their count, taken from the first data set, sets the
        // number of columns. An empty list fails at get(0), and any data set shorter than the
        // first fails inside setColumnDataValue.
        List<AxisValue> axisXValues = setLabelsAxis(dataSets);
        ColumnChartData data = setColumnDataValue(dataSets, axisXValues.size());
        setAxis(data, axisXValues);
        setColumnChartData(data);
        // Shifting runs after the data is installed, so the viewport copied in resetViewport
        // starts from the one computed for the new data.
        setShifting();
        onChartListener.onStartLegendDraw(getLegendValues(dataSets));
    }

    private void setShifting() {
        if (isShiftingAxis) {
            try {
                // Both bounds must be whole numbers. For example, "0" and "100" fix the Y range to
                // 0–100, while "10.5" or null throws NumberFormatException, which is logged and
                // leaves the viewport as it was.
                int startValue = Integer.parseInt(startValueAxis);
                int endValue = Integer.parseInt(endValueAxis);
                resetViewport(startValue, endValue);
            } catch (NumberFormatException ne) {
                Log.e(TAG, ne.getMessage());
            }
        }
    }

    @Override
    public void setOnChartListener(OnChartListener onChartListener) {
        this.onChartListener = onChartListener;
    }

    @Override
    public void setChartReplacer(ChartReplacer replacer) {
        this.chartReplacer = replacer;
        // Every call installs a fresh LineReplacementStrategy. getSubcolumnValue casts the
        // replacer's strategy to this type, so swapping in a different strategy later would throw
        // ClassCastException.
        LineReplacementStrategy strategy = new LineReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(strategy);
    }

    /**
     * Column i gathers the i-th value of every data set in list order, so subcolumn colors line up
     * with the data sets. For example, 2 data sets with 3 values each give 3 columns of 2
     * subcolumns.
     */
    private ColumnChartData setColumnDataValue(List<ChartDataSet> chartDataSet, int dataSetSize) {
        List<Column> columns = new ArrayList<>(dataSetSize);

        for (int numberColumn = 0; numberColumn < dataSetSize; numberColumn++) {
            List<SubcolumnValue> columnValues = new ArrayList<>();
            for (ChartDataSet dataSet : chartDataSet) {
                ChartDataSet.ChartDataValue dataValue = dataSet.getValue().get(numberColumn);
                SubcolumnValue value = getSubcolumnValue(dataValue, dataSet.getColor(), dataSet.getLabel());
                columnValues.add(value);
            }
            Column column = new Column(columnValues);
            column.setHasLabels(isDrawValuesLabels);
            column.setHasLabelsOnlyForSelected(isVisibleLabelForSelected);
            columns.add(column);
        }
        return new ColumnChartData(columns);
    }

    private SubcolumnValue getSubcolumnValue(ChartDataSet.ChartDataValue dataValue, int color, String legend) {
        // The single strategy is mutated for each subcolumn. The legend, X and Y are set just
        // before executeExpression, so the label reflects only this value.
        LineReplacementStrategy strategy = (LineReplacementStrategy) chartReplacer.getReplacementStrategy();
        strategy.setLegend(legend);
        float valueY = 0f;
        String label = "";
        // Only a non-empty numeric Y on a NUMBER axis gives a bar height and a label. Any other
        // value yields a zero-height bar with an empty label, and the expression is not run.
        if (dataValue.getValueY() instanceof SNumericValue &&
                DataType.NUMBER.equals(yAxisType) && !dataValue.getValueY().isEmpty()) {
            SNumericValue valueNumber = (SNumericValue) dataValue.getValueY();
            valueY = valueNumber.doubleValue().floatValue();
            strategy.setValueX(xAxisType, dataValue.getValueX());
            strategy.setValueY(yAxisType, dataValue.getValueY());
            label = chartReplacer.executeExpression();
        }
        SubcolumnValue value = new SubcolumnValue(valueY, color);
        value.setLabel(label);
        return value;
    }

    private List<AxisValue> setLabelsAxis(List<ChartDataSet> dataSets) {
        List<AxisValue> axisXValues = new ArrayList<>();
        // Axis positions and labels come only from the first data set, so the other data sets are
        // assumed to share its X values in the same order.
        List<ChartDataSet.ChartDataValue> list = dataSets.get(0).getValue();
        for (ChartDataSet.ChartDataValue dataValue : list) {
            String valueLabel = getValueForSValue(dataValue.getValueX(), xAxisType);
            AxisValue axisValue = new AxisValue(list.indexOf(dataValue));
            axisValue.setLabel(valueLabel);
            axisXValues.add(axisValue);
        }
        return axisXValues;
    }

    /**
     * Calendar types are formatted with the date pattern ChartUtils returns for the axis type, and
     * NUMBER uses the numeric value's toString. A value of the wrong class, or a calendar value
     * without a calendar, gives "". All other types read getTextValue, which requires a non-null
     * sValue.
     */
    private String getValueForSValue(SValue sValue, DataType type) {
        String value = "";
        switch (type) {
            case DATE:
            case DATETIME:
            case TIME:
                if (sValue instanceof SCalendarValue) {
                    SCalendarValue calendarValue = (SCalendarValue) sValue;
                    if (calendarValue.getCalendar() != null) {
                        SimpleDateFormat formatter = ChartUtils.getSimpleDateFormat(type);
                        value = formatter.format(calendarValue.getCalendar().getTime());
                    }
                }
                break;
            case NUMBER:
                if (sValue instanceof SNumericValue) {
                    SNumericValue numericValue = (SNumericValue) sValue;
                    value = numericValue.toString();
                }
                break;
            default:
                value = sValue.getTextValue();
                break;
        }
        return value;
    }

    private void resetViewport(int minValue, int maxValue) {
        // The copy keeps the horizontal extent, and only bottom and top are replaced. Setting it
        // as both the maximum and the current viewport makes the fixed range the displayed one and
        // also its outer bound.
        final Viewport v = new Viewport(getMaximumViewport());
        v.bottom = minValue;
        v.top = maxValue;
        setMaximumViewport(v);
        setCurrentViewport(v);
    }

    private void setAxis(ColumnChartData data, List<AxisValue> valuesAxis) {
        Typeface face = StylingUtils.getTypeFaceOneOf(SnappiiApplication.getConfig().getGlobalFont(), "Verdana");

        // If the first data set has no values, both axes are removed instead of drawn empty.
        if (!valuesAxis.isEmpty()) {
            Axis axisX = new Axis();
            if (!valuesAxis.isEmpty()) {
                axisX.setValues(valuesAxis);
                axisX.setMaxLabelChars(0);
            }
            axisX.setName(titleAxisX)
                    .setLineColor(chartControl.getGridColor())
                    .setTextColor(chartControl.getAxisColor())
                    .setTypeface(face);
            axisX.setHasLines(isDrawGridX);
            data.setAxisXBottom(axisX);

            Axis axisY = new Axis();
            axisY.setName(titleAxisY)
                    .setLineColor(chartControl.getGridColor())
                    .setTextColor(chartControl.getAxisColor())
                    .setTypeface(face);
            axisY.setHasLines(isDrawGridY);
            data.setValueLabelTypeface(face);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisYLeft(null);
            data.setAxisXBottom(null);
        }
    }

    /**
     * One legend item is made per data set, in the same order and with the same colors as the
     * subcolumns.
     */
    private List<SChartLegendView.LegendItem> getLegendValues(List<ChartDataSet> dataSets) {
        List<SChartLegendView.LegendItem> legendItemList = new ArrayList<>();
        for (ChartDataSet dataset : dataSets) {
            SChartLegendView.LegendItem legendItem = new SChartLegendView.LegendItem(dataset.getColor(), dataset.getLabel());
            legendItemList.add(legendItem);
        }
        return legendItemList;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only when zoomed beyond level 1 is the event first passed to
        // ViewUtils.processInnerScroll. The chart's own touch handling runs in every case.
        if (getZoomLevel() > 1) {
            ViewUtils.processInnerScroll(this, event);
        }
        return super.onTouchEvent(event);
    }
}
