/*
 * Builds the values used to pre-fill a form from the first row of a configured data source query.
 * Only a UniversalFormControl with field mapping enabled and a ready filter is queried. Every
 * other case, an empty result or any exception yields an empty list.
 */
package com.solrafen.snappii.ui.activities;

import android.util.Log;

import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SValue;

import java.util.Collections;
import java.util.List;

public class FormLevelAutoFiller {

    private static String TAG = FormLevelAutoFiller.class.getSimpleName();

    /**
     * @return list of SValue to populate form
     */
    public List<SValue> getAutoFillValues(SnappiiButton control) {
        if (control instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) control;
            AutoFillSettings autoFillSettings = formControl.getAutoFillSettings();
            if (autoFillSettings != null &&
                    autoFillSettings.isUseFieldsMapping() &&
                    autoFillSettings.getFilterOptions().isFilterReady()) {
                // The query takes its data source, aggregate function, server sort options and
                // filter from the auto-fill settings and starts at 0. Only the first returned row
                // is used, so the sort order decides which row fills the form.
                SelectDataQuery query = new SelectDataQuery();
                query.setDataSourceId(autoFillSettings.getDataSourceId());
                query.setAggregateFunction(autoFillSettings.getAggregateFunction());
                query.setSortOptions(autoFillSettings.getSortOptions().serverSortOptions);
                autoFillSettings.getFilterOptions().assignToQuery(query);
                query.setStart(0);
                try {
                    DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                    if (result.getItems() != null && result.getItems().isEmpty() == false) {
                        DatasourceItem dsi = result.getItems().get(0);
                        // The row's values are converted to SValue objects through the configured
                        // fields mapping.
                        return DataSourceUtils.getSValues(dsi.getDataSourceId(), autoFillSettings.getFieldsMapping(), dsi.getValues());
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        // Collections.emptyList is immutable, so callers must not add to the returned list.
        return Collections.emptyList();
    }

}
