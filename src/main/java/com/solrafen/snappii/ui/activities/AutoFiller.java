/*
 * Chooses the DatasourceItem used to pre-fill a form control, taking it from the form value's
 * current item, a fresh server lookup, or a fallback first record. getAutoFillItem first reshapes
 * the form value's item by control kind, then picks a source by the value's mode, and calls
 * getAutoFillDataForForm when nothing usable results. forceUpdateData makes update forms that fill
 * from the current item re-read it by primary key. A static identity set, shared by all instances,
 * records which form values have already been moved to their parent item.
 */
package com.solrafen.snappii.ui.activities;

import android.util.Log;

import com.google.common.collect.Sets;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AutoFiller {
    private static String TAG = AutoFiller.class.getSimpleName();
    /**
     * Compares by reference, so distinct but equal values are tracked apart; it is static and
     * never cleared in this class, so each form value is moved to its parent at most once.
     */
    private static Set<SFormValue> updatedFormValues = Sets.newIdentityHashSet();
    private FormView.Type formType = FormView.Type.DEFAULT;
    private boolean needUpdateData = false;

    public AutoFiller(FormView.Type type) {
        this.formType = type;
    }

    /**
     * Mutates formValue before choosing. A form control gets its item pointed at the action's data
     * source, a container moves to its parent item once, and other controls except AdvancedControl
     * and TableInput lose their item, which sends them to the fallback.
     */
    public DatasourceItem getAutoFillItem(SnappiiButton control, SFormValue formValue) {

        DatasourceItem datasourceItem = null;
        if (control instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) control;

            FormAction dsAction = formControl.getDataSourceAction();
            if (dsAction != null) {
                formValue.getDatasourceItem().setDataSourceId(dsAction.getDataSourceId());
            }

        } else if (control.isControlContainer()) {
            if (!updatedFormValues.contains(formValue)) {
                formValue.setDatasourceItem(formValue.getDatasourceItem().getParentItem());
                updatedFormValues.add(formValue);
            }
        } else if (!(control instanceof AdvancedControl) && !(control instanceof TableInput)) {
            formValue.setDatasourceItem(null);
        }

        // Mode 0 uses the item as is, mode 1 uses it but stores a parent wrapper in its place for
        // later calls, and mode 2 may query the server; any other mode leaves null and reaches the
        // fallback.
        switch (formValue.getMode()) {
            case 0:
                datasourceItem = formValue.getDatasourceItem();
                break;
            case 1:
                datasourceItem = formValue.getDatasourceItem();
                if (datasourceItem != null) {
                    formValue.setDatasourceItem(datasourceItem.createParentWrapper());
                }
                break;
            case 2:
                datasourceItem = getUpdateItem(formValue, control);
                break;
        }

        // An empty item is treated like a missing one, so either case tries the first record of
        // the data source.
        if (datasourceItem == null || datasourceItem.isEmpty()) {
            datasourceItem = getAutoFillDataForForm(control);
        }

        return datasourceItem;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public AutoFiller forceUpdateData(boolean needUpdateData) {
        this.needUpdateData = needUpdateData;
        return this;
    }

    /**
     * Advanced list custom forms and non-form controls use the stored item directly; only form
     * controls with an UPDATE action can yield a freshly loaded one.
     */
    private DatasourceItem getUpdateItem(SFormValue formValue, SnappiiButton control) {
        DatasourceItem item = null;
        if (formType == FormView.Type.ADVANCED_LIST_CUSTOM_FORM) {
            item = formValue.getDatasourceItem();
        } else if (control instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) control;

            FormAction dsAction = formControl.getDataSourceAction();
            // Only UPDATE submissions yield an item here. Other submission types, or no data
            // source action, return null and use the auto-fill fallback.
            if (dsAction != null && dsAction.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE) {
                // Replaces the item with a copy of its parent whose parent is the original parent,
                // so a row under list item P becomes copy(P) with parent P; the item and its
                // parent must both be non-null.
                if (dsAction.getFillFormFrom() == DataSourceEnums.FillFormFrom.CURRENT_ITEM) {
                    DatasourceItem newCurrentItem = formValue.getDatasourceItem().getParentItem().copy();
                    newCurrentItem.setParentItem(formValue.getDatasourceItem().getParentItem());
                    formValue.setDatasourceItem(newCurrentItem);
                    if (needUpdateData) {
                        updateCurrentDatasourceItem(formValue, formControl, dsAction);
                    }

                    item = formValue.getDatasourceItem();
                } else {
                    // An unready filter leaves item null, so the caller falls back to the data
                    // source's first record.
                    if (!formControl.getUpdateActionServerFilter().isFilterReady()) {
                        Log.d(TAG, "search filter is not ready");
                    } else {
                        if (updateDatasourceItem(formValue, formControl, dsAction)) {
                            item = formValue.getDatasourceItem();
                        }
                    }
                }
            }
        } else {
            item = formValue.getDatasourceItem();
        }

        return item;
    }

    /**
     * Looks up the item by primary-key equality in the data source named by the item itself, while
     * the query targets the action's data source. The first row replaces the item but keeps the
     * old parent; on no rows or any exception the copied item stays.
     */
    private void updateCurrentDatasourceItem(SFormValue formValue, UniversalFormControl formControl, FormAction dsAction) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dsAction.getDataSourceId());
        query.setAggregateFunction(dsAction.getAggregateFunction());
        // No page size is set here, so only the first returned row is used.
        query.setStart(0);
        query.setSortOptions(formControl.getServerSortOptions());

        DatasourceItem dsItem = formValue.getDatasourceItem();
        if (dsItem == null) {
            Log.e(TAG, "current item is null. Cannot update current item.");
        } else {
            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dsItem.getDataSourceId());
            DataField snappiiKey = dataSource.getPrimaryKeyField();
            List<WhereItem> filter = new ArrayList<>();
            filter.add(new WhereItem(snappiiKey, AdvancedSearchCondition.EQUALS, dsItem.getPrimaryKey(), "AND"));
            query.setWhereItems(filter);

            try {
                DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                if (result.getItems() != null && !result.getItems().isEmpty()) {
                    DatasourceItem oldParentDatasourceItem = formValue.getDatasourceItem().getParentItem();
                    formValue.setDatasourceItem((DatasourceItem) result.getItems().get(0));
                    formValue.getDatasourceItem().setParentItem(oldParentDatasourceItem);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Uses the control's server filter instead of a primary key. Returns true only when at least
     * one row comes back; the first row replaces the item and inherits the old parent, and an
     * exception counts as no result.
     */
    private boolean updateDatasourceItem(SFormValue formValue, UniversalFormControl formControl, FormAction dsAction) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dsAction.getDataSourceId());
        query.setAggregateFunction(dsAction.getAggregateFunction());
        query.setStart(0);
        query.setSortOptions(formControl.getServerSortOptions());

        formControl.getUpdateActionServerFilter().assignToQuery(query);

        try {
            DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
            if (result.getItems() != null && !result.getItems().isEmpty()) {
                DatasourceItem oldParentDatasourceItem = formValue.getDatasourceItem().getParentItem();
                formValue.setDatasourceItem((DatasourceItem) result.getItems().get(0));
                formValue.getDatasourceItem().setParentItem(oldParentDatasourceItem);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * Fallback used when no other item exists. The loop does not stop at a match, so the last
     * "submitByDatasource" action wins, and only when that action has auto-fill enabled is one row
     * fetched; otherwise null.
     */
    private DatasourceItem getAutoFillDataForForm(SnappiiButton currentControl) {

        if (currentControl instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) currentControl;
            FormAction dsAction = null;
            for (FormAction action : formControl.getActions()) {
                if ("submitByDatasource".equals(action.getActionType())) {
                    dsAction = action;
                }
            }
            if (dsAction != null && dsAction.isAutoFillData()) {
                SelectDataQuery query = new SelectDataQuery();
                query.setDataSourceId(dsAction.getDataSourceId());
                query.setStart(0);
                // A page size of 1 fetches just the first record of the data source.
                query.setPageSize(1);
                try {
                    DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                    if (result.getItems() != null && !result.getItems().isEmpty()) {
                        return (DatasourceItem) result.getItems().get(0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return null;
    }
}
