/*
 * Displays one aggregate value computed by a data source query, and recomputes it when that data
 * source changes. While attached to a window, the view is registered with DataSourceManager as an
 * invalidation listener for the control's data source. An invalidation triggers refresh, which
 * replaces any earlier RefreshTask. The task runs the control's select query and shows an
 * indeterminate spinner while it waits. It then turns the "result" column of the first row into a
 * value of the field's type and returns it through setValue. The control's configuration is looked
 * up by controlId each time it is needed.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedFieldView extends SCalculatedFieldView implements DataSourceInvalidateListener, Refreshable {
    private static final String TAG = DSCalculatedField.class.getSimpleName();

    private String fieldType;

    private ProgressBar progressBar;

    /**
     * Only the latest task may report back, because refresh detaches the previous task's listener
     * before starting a new one.
     */
    private RefreshTask refreshTask;

    public DSCalculatedFieldView(Context context) {
        super(context);
    }

    public DSCalculatedFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DSCalculatedFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setControlId must come before init, because init looks up the control configuration by that
     * id.
     */
    public static SView createView(Context context, DSCalculatedField input) {
        DSCalculatedFieldView view = new DSCalculatedFieldView(context);
        view.setControlId(input.getControlId());
        view.init();
        return view;
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys) {
        // Ignores invalidations of other data sources. Refresh touches views, so when called off
        // the UI thread it is posted to this view's message queue.
        DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
        if (dataSourceId == control.getDataSourceId()) {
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
    }

    @Override
    protected void init() {
        super.init();

        DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
        fieldType = control.getDsFieldType();

        // The spinner stays hidden until startDownload shows it while a query is in flight.
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        beforeTextGroup.addView(progressBar);

    }

    @Override
    public void setValue(SValue value) {
        // A null value is dropped entirely, so the shown text and the listener are left as they
        // were. An empty value clears the text after the superclass has applied it.
        if (value != null) {
            super.setValue(value);
            if (value.isEmpty()) {
                setText("");
            }
            if (!sViewListener.wantReceive()) {
                sViewListener.onValueChanged(this);
            }
        }
    }

    @Override
    public void refresh() {
        // The public refresh always lets the query be answered from cache; the private overload
        // takes that choice as a flag.
        refresh(true);
    }

    private void refresh(boolean allowFromCache) {
        // cancel drops the old task's listener, so a slower earlier query can no longer overwrite
        // the value or the spinner state.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        // The current value seeds the task. Its controlId identifies the control, and the same
        // object is reused as the empty result when the server filter is not ready.
        refreshTask = new RefreshTask(getValue(), new RefreshTask.RefreshListener() {
            @Override
            public void onStart() {
                startDownload();
            }

            @Override
            public void onFinish(SValue sValue) {
                setValue(sValue);
                stopDownload();
            }
        });
        refreshTask.setAllowCache(allowFromCache);
        refreshTask.refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The config may already be gone at teardown, and unregistering is skipped then. This
        // pairs with the registration in onAttachedToWindow, so the manager doesn't keep calling a
        // detached view.
        if (SnappiiApplication.getConfig() != null) {
            DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);

            DataSourceManager.getInstance().unregisterInvalidateListener(this, control.getDataSourceId());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);

        DataSourceManager.getInstance().registerInvalidateListener(this, control.getDataSourceId());
    }

    private void stopDownload() {
        progressBar.setVisibility(View.GONE);
    }

    private void startDownload() {
        progressBar.setVisibility(View.VISIBLE);
        // Clears the text so a stale value isn't shown next to the spinner.
        setText("");
    }

    /**
     * Runs one select for a calculated field and reports through RefreshListener. onStart fires
     * only when a query is actually issued, and onFinish fires with the resulting value.
     */
    public static class RefreshTask {
        private final String controlId;
        private RefreshListener listener;
        private SValue initialValue;
        private boolean cancelled = false;

        public boolean isAllowCache() {
            return allowCache;
        }

        public void setAllowCache(boolean allowCache) {
            this.allowCache = allowCache;
        }

        public boolean allowCache = true;

        public RefreshTask(SValue initialValue, RefreshListener listener) {
            this.listener = listener;
            controlId = initialValue.getControlId();
            this.initialValue = initialValue;
        }

        public void refresh() {
            DSCalculatedField dsCalculatedField = (DSCalculatedField) SnappiiApplication
                    .getConfig().getControlById(controlId);

            // When the server filter isn't ready, no query runs and onStart is skipped. The
            // initial value object itself is marked empty and finished, so the caller's own
            // instance is modified.
            if (!dsCalculatedField.getServerFilter().isFilterReady()) {
                Log.d(TAG, "search filter is not ready");
                SValue value = initialValue;
                value.setEmpty(true);
                value.setTextValue("");

                fireOnFinish(value);
            } else {
                SelectDataQuery query = dsCalculatedField.getSelectQuery();
                if (listener != null) {
                    listener.onStart();
                }

                query.setAllowSelectFromCache(allowCache);
                final Object handlerCheckObject = new Object();
                DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
                    private Object localCheckObject = handlerCheckObject;

                    @Override
                    public void onSuccess(DataSourceSelectResult result) {
                        // Results that arrive after the config has been cleared are ignored, and
                        // no onFinish fires.
                        if (handlerCheckObject == localCheckObject && SnappiiApplication.getConfig() != null) {
                            List<DatasourceItem> items = result.getItems();
                            // A failed result goes through the same path as a thrown error, which
                            // produces an empty value.
                            if (!result.isSuccess()) {
                                onError(new Exception());
                            } else {
                                SValue newValue;
                                // Only the first row's "result" column is used. No rows, or no
                                // such column, gives a fresh default SValue.
                                if (!items.isEmpty() && items.get(0).getValues().containsKey("result")) {
                                    newValue = items.get(0).getValues().get("result");
                                } else {
                                    newValue = new SValue();
                                }

                                SValue sValue = getRealSValue(newValue);

                                fireOnFinish(sValue);
                            }
                        }
                    }

                    // Converts the raw text into the field's type. With no affected field, it
                    // builds the control's default value, copies the text, and treats empty text
                    // as empty. Otherwise it fills a scratch DatasourceItem through
                    // DataSourceUtils so the text is parsed as that data source field, then clones
                    // that field's value under this controlId.
                    private SValue getRealSValue(SValue value) {
                        String newTextValue = value.getTextValue();

                        DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);

                        DataSource ds = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());

                        String fieldName = dsCalculatedField.getAggregateFunction().getAffectedField();

                        SValue sValue;
                        if (StringUtils.isEmpty(fieldName)) {
                            sValue = SViewFactory.getDSFieldNewValue(control);
                            sValue.setControlId(controlId);
                            sValue.setTextValue(newTextValue);
                            sValue.setEmpty(StringUtils.isEmpty(newTextValue));
                        } else {
                            DatasourceItem dsItem = new DatasourceItem();
                            dsItem.setDataSourceId(ds.getId());
                            DataSourceUtils.fillDataSourceItem(ds, dsItem, fieldName, newTextValue);
                            sValue = dsItem.getValues().get(fieldName).clone(controlId);
                        }
                        return sValue;
                    }

                    @Override
                    public void onError(Exception e) {
                        if (handlerCheckObject == localCheckObject && SnappiiApplication.getConfig() != null) {
                            Log.e(TAG, "on refresh", e);
                            DSCalculatedField field = (DSCalculatedField) SnappiiApplication.getConfig()
                                    .getControlById(controlId);
                            SValue sValue = SViewFactory.getDSFieldNewValue(field);
                            sValue.setControlId(controlId);
                            sValue.setTextValue("");
                            sValue.setEmpty(true);

                            fireOnFinish(sValue);
                        }
                    }
                });
            }
        }

        public void reset() {
            cancelled = false;
        }

        public void cancel() {
            listener = null;
        }

        /**
         * A result is delivered only while a listener is attached, so after cancel results are
         * discarded.
         */
        private void fireOnFinish(SValue value) {
            if (listener != null && !cancelled) {
                listener.onFinish(value);
            }
        }

        public static interface RefreshListener {
            void onStart();

            void onFinish(SValue sValue);
        }
    }
}
