/*
 * Builds a chart control from a ChartControl configuration and keeps it filled with data. init
 * lays out the title, the chosen chart subview stacked with an empty-data message and a progress
 * spinner, the legend and an optional refresh button. refresh starts one asynchronous select per
 * configured series. onLoaded gathers the results by series index under a load token, and once
 * every series has answered, showData turns the rows into ChartDataSets for the subview. Attaching
 * registers for invalidation and starts loading, either once or on the repeating autoRefresh
 * timer; detaching undoes both and drops pending results.
 */
package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrafen.snappii.config.ChartAxisDataItem;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Chart control: selects the rows of every data series from its data source, draws them as a
 * line, scatter, column or pie chart with a legend, and reloads when a source changes, on the
 * refresh button (manual refresh) or every intervalRefresh seconds (auto refresh).
 */
public class SChartsView extends LinearLayout implements SView<SValue>, Refreshable, OnChartListener,
        DataSourceInvalidateListener {
    private static final String TAG = SChartsView.class.getSimpleName();

    private String controlId;
    private SnappiiFrame frame;
    /**
     * Stored and returned for the SView contract; the chart's drawing never reads it.
     */
    private SValue value;
    private ChartControl control;
    private DatasourceItem parentItem;

    private IChartSubView chartView;
    private SChartLegendView legendView;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Token of the newest load: each refresh puts a fresh object here, and callbacks carrying
     * another one are ignored; null means no load is wanted.
     */
    private Object currentLoad;

    /**
     * Reloads and then reschedules itself, so loads repeat every intervalRefresh seconds until
     * onDetachedFromWindow removes the callback; an interval of 5 gives a delay of 5000 ms.
     */
    private final Runnable autoRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
            postDelayed(this, control.getIntervalRefresh() * 1000L);
        }
    };

    public SChartsView(Context context) {
        super(context);
    }

    /**
     * control and parentItem must be set before init, because init reads the control and refresh
     * later hands parentItem to each query.
     */
    public static SView createView(Context context, ChartControl control, DatasourceItem datasourceItem) {
        SChartsView view = new SChartsView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.control = control;
        view.parentItem = datasourceItem;
        view.init();
        return view;
    }

    private void init() {
        setOrientation(VERTICAL);
        // A blank or missing title adds no title row, so the chart starts at the top.
        if (StringUtils.isNotBlank(control.getChartTitle())) {
            TextView title = new TextView(getContext());
            title.setText(control.getChartTitle());
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setTextColor(control.getAxisColor());
            title.setTypeface(StylingUtils.getAppTypeFace());
            addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        ChartUtils.ChartType chartType = control.getChartType();
        // COLUMN and BAR share the bar view; any other type uses the line view.
        if (chartType == ChartUtils.ChartType.PIE) {
            chartView = new SPieChartView(getContext());
        } else if (chartType == ChartUtils.ChartType.COLUMN || chartType == ChartUtils.ChartType.BAR) {
            chartView = new SBarChartView(getContext());
        } else {
            chartView = new SLineChartView(getContext());
        }
        // The subview is configured before it is placed and before any data set reaches it; the
        // listener lets it hand legend items back through onStartLegendDraw.
        chartView.createChart(control);
        chartView.setChartAxis(control.getChartAxisX(), control.getChartAxisY());
        chartView.setOnChartListener(this);

        legendView = new SChartLegendView(getContext());
        legendView.setBackgroundColor(control.getLegendBgColor());
        legendView.setTextColor(control.getAxisColor());

        // Chart, empty message and spinner share one FrameLayout cell, so showEmpty and showData
        // switch between them by visibility without changing the layout.
        FrameLayout chartFrame = new FrameLayout(getContext());
        chartFrame.addView(chartView.getChartView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(getContext());
        emptyView.setText(control.getEmptyDataMessage());
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(GONE);
        chartFrame.addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        chartFrame.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ChartUtils.ChartLegendPosition legendPosition = control.getLegendPosition();
        // LEFT and RIGHT put the legend beside the chart in a horizontal row where the chart takes
        // all remaining width (width 0, weight 1). CENTER puts it below the chart. For any other
        // position the legend view is built and filled but never added to the layout.
        if (legendPosition == ChartUtils.ChartLegendPosition.LEFT || legendPosition == ChartUtils.ChartLegendPosition.RIGHT) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            if (legendPosition == ChartUtils.ChartLegendPosition.LEFT) {
                row.addView(legendView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            row.addView(chartFrame, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            if (legendPosition == ChartUtils.ChartLegendPosition.RIGHT) {
                row.addView(legendView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            // Height 0 with weight 1 lets the chart area take whatever height the title, legend
            // and button leave.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        } else {
            addView(chartFrame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            if (legendPosition == ChartUtils.ChartLegendPosition.CENTER) {
                addView(legendView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

        // Only MANUAL refresh mode gets a button; AUTO mode is handled by the timer started in
        // onAttachedToWindow.
        if (control.getShowRefreshButton() == ChartUtils.ChartRefresh.MANUAL) {
            SystemButton refreshButton = new SystemButton(getContext());
            refreshButton.setText(Utils.getLocalString("refreshButton", "Refresh"));
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
            addView(refreshButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Starts over on each call: a new token makes any earlier unfinished load stale. With the
     * filter not ready or no series configured, it cancels pending results and shows the empty
     * message instead of querying.
     */
    @Override
    public void refresh() {
        final List<ChartAxisDataItem> dataItems = control.getChartAxisDataItems();
        if (!control.isFilterReady()) {
            Log.d(TAG, "search filter is not ready");
            currentLoad = null;
            showEmpty();
            return;
        }
        if (dataItems.isEmpty()) {
            currentLoad = null;
            showEmpty();
            return;
        }
        final Object load = new Object();
        currentLoad = load;
        progressBar.setVisibility(VISIBLE);
        // One slot per series, pre-filled with null so that null means still pending, and each
        // answer lands at its own index whatever order the callbacks come back in.
        final List<List<DatasourceItem>> results = new ArrayList<>();
        for (int i = 0; i < dataItems.size(); i++) {
            results.add(null);
        }
        for (int i = 0; i < dataItems.size(); i++) {
            final int index = i;
            SelectDataQuery query = control.getSelectQuery(dataItems.get(i));
            // Each series query is tied to the parent item this control was created with.
            query.setParentDataSourceItem(parentItem);
            DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    onLoaded(load, results, index, result);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "on chart data select", e);
                    // A failed select still reports in, so one broken series does not keep the
                    // spinner up; onLoaded turns it into an empty series.
                    onLoaded(load, results, index, null);
                }
            });
        }
    }

    /**
     * Runs once per series answer, and drops answers with a stale token. Example with three
     * series: after answers for series 2 and 0 the list is [rows, null, rows] and nothing is
     * drawn; the answer for series 1 removes the last null and triggers showData.
     */
    private void onLoaded(Object load, List<List<DatasourceItem>> results, int index, DataSourceSelectResult result) {
        if (load != currentLoad) {
            return;
        }
        // Unsuccessful or failed results count as an empty list, not null, so they still mark the
        // slot done.
        results.set(index, result != null && result.isSuccess() ? result.getItems() : new ArrayList<DatasourceItem>());
        if (!results.contains(null)) {
            progressBar.setVisibility(GONE);
            showData(results);
        }
    }

    /**
     * Builds one data set per configured series, in configuration order, keeping only rows that
     * have both an X and a Y value.
     */
    private void showData(List<List<DatasourceItem>> results) {
        List<ChartAxisDataItem> dataItems = control.getChartAxisDataItems();
        List<ChartDataSet> dataSets = new ArrayList<>();
        boolean hasValues = false;
        for (int i = 0; i < dataItems.size(); i++) {
            ChartAxisDataItem dataItem = dataItems.get(i);
            // A line colour of 0 means none configured, so the series takes the palette colour at
            // its index: the third series gets ChartUtils.getColor(2).
            int color = dataItem.getLineColor() != 0 ? dataItem.getLineColor() : ChartUtils.getColor(i);
            ChartDataSet dataSet = new ChartDataSet(dataItem.getDataTitle(), color, dataItem.getLineType(), dataItem.getMarkerType());
            // With aggregates configured, the Y values are read from the aggregate's field rather
            // than from fieldIdY.
            String fieldIdY = getFieldIdY(dataItem);
            for (DatasourceItem item : results.get(i)) {
                Map<String, SValue> values = item.getValues();
                SValue valueX = values.get(dataItem.getFieldIdX());
                SValue valueY = values.get(fieldIdY);
                if (valueX != null && valueY != null) {
                    dataSet.addValue(valueX, valueY);
                }
            }
            // The chart is shown if at least one series has a point; empty series are still passed
            // on, so colours and legend slots keep their indices.
            hasValues |= !dataSet.getValue().isEmpty();
            dataSets.add(dataSet);
        }
        if (!hasValues) {
            showEmpty();
            return;
        }
        emptyView.setVisibility(GONE);
        // Made visible again because showEmpty leaves it INVISIBLE.
        chartView.getChartView().setVisibility(VISIBLE);
        // A new replacer is set before the data sets, so the subview already has it when it draws
        // them.
        chartView.setChartReplacer(new ChartReplacer(control.getRatesExpression()));
        chartView.setChartDataSets(dataSets);
    }

    /**
     * Picks the Y field: when aggregate functions are configured, the field name of the first one
     * in the map's iteration order; otherwise the plain fieldIdY.
     */
    private static String getFieldIdY(ChartAxisDataItem dataItem) {
        if (dataItem.getAggregates() != null && dataItem.getAggregates().getAggregateFunctions() != null
                && !dataItem.getAggregates().getAggregateFunctions().isEmpty()) {
            AggregateFunction function = dataItem.getAggregates().getAggregateFunctions().values().iterator().next();
            return function.getFieldName();
        }
        return dataItem.getFieldIdY();
    }

    private void showEmpty() {
        progressBar.setVisibility(GONE);
        // INVISIBLE rather than GONE keeps the chart's space in the frame, and clearing the legend
        // drops labels for series no longer shown.
        chartView.getChartView().setVisibility(INVISIBLE);
        legendView.removeAllViews();
        emptyView.setVisibility(VISIBLE);
    }

    @Override
    public void onValueTouched(DatasourceItem item) {
    }

    @Override
    public void onNothingTouched() {
    }

    /**
     * Called back by the subview with the legend rows it computed; they replace the legend's
     * previous rows.
     */
    @Override
    public void onStartLegendDraw(List<SChartLegendView.LegendItem> legend) {
        legendView.setLegendItems(legend);
    }

    /**
     * refresh touches views, so it must run on the UI thread; callbacks from other threads are
     * posted to this view's queue.
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys) {
        if (ViewUtils.isInUIThread()) {
            refresh();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers with the data source ids of all series; the same id list is used to unregister
        // on detach.
        DataSourceManager.getInstance().registerInvalidateListener(this, getDataSourceIds());
        // Auto refresh needs a positive interval; the posted runnable loads at once and then
        // repeats. Otherwise a single load runs now.
        if (control.getShowRefreshButton() == ChartUtils.ChartRefresh.AUTO && control.getIntervalRefresh() > 0) {
            post(autoRefresh);
        } else {
            refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer and clears the token, so a select finishing after detach changes
        // nothing.
        removeCallbacks(autoRefresh);
        currentLoad = null;
        DataSourceManager.getInstance().unregisterInvalidateListener(this, getDataSourceIds());
    }

    /**
     * Data source id of each series, in series order; duplicates are kept as given.
     */
    private Integer[] getDataSourceIds() {
        List<ChartAxisDataItem> dataItems = control.getChartAxisDataItems();
        Integer[] ids = new Integer[dataItems.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = dataItems.get(i).getDataSourceId();
        }
        return ids;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }
}
