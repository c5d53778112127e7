/*
 * Stores a submitted form in one of four ways: a server-side custom command in command mode, each
 * table selection row added to the selection control's submit data source, the mapped fields of a
 * PDF form plus its current path, or the form's inputs mapped to the action's data source. submit
 * decides between updating the form's own record and adding a new one linked to a parent record
 * through the common relationship, then may write table input rows as child records keyed by the
 * resulting id. Every add goes through add, which applies pendingQueriesAllowed to the query. run
 * turns exceptions and false outcomes into a failed ActionResult that always has a message.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores the form in a data source: updates the record the form was filled from, or adds a new
 * record linked to its parent record, and puts the rows of table inputs into child data sources.
 * In command mode the data source's custom operation is run instead.
 */
class SendToDatasourceTask extends FormSubmitTask {

    public static final String TAG = SendToDatasourceTask.class.getSimpleName();

    /**
     * Source of the controls and data sources looked up while choosing the path and resolving
     * relationships.
     */
    private Config config;
    /**
     * Passed to every AddDataQuery as setCanBePerformedOnCachedData; updates, removals and
     * commands do not use it.
     */
    private boolean pendingQueriesAllowed;

    public SendToDatasourceTask(Config config, FormAction action, SFormValue formValue, boolean pendingQueriesAllowed) {
        super(action, formValue);
        this.config = config;
        this.pendingQueriesAllowed = pendingQueriesAllowed;
    }

    /**
     * For the form of an advanced control: the EDIT mode updates the form's record, other modes
     * add one.
     */
    public SendToDatasourceTask(Config config, int dataSourceId, SFormValue formValue, boolean pendingQueriesAllowed) {
        // The form's mode decides the submission type, but submit still adds a record when the
        // form has no usable record to update.
        this(config, createAction(dataSourceId, formValue.getMode()), formValue, pendingQueriesAllowed);
    }

    private static FormAction createAction(int dataSourceId, int mode) {
        FormAction action = new FormAction(FormAction.ACTION_TYPE_DATA_SOURCE);
        action.setDataSourceId(dataSourceId);
        action.setSubmissionType(mode == SFormValue.MODE_EDIT ? DataSourceEnums.SubmissionType.UPDATE : DataSourceEnums.SubmissionType.ADD);
        return action;
    }

    @Override
    public void run() {
        FormAction action = getAction();
        SFormValue form = getFormValue();
        // A custom operation runs on the server only, so offline it is left for later.
        if (action.isUseCommandMode() && !Utils.isConnected()) {
            // As in PreparePdfTask, no result is set and the task is not marked finished, so it
            // stays unfinished.
            return;
        }
        ActionResult result = new ActionResult();
        try {
            // The control may be null; every branch below checks it with instanceof or a null test
            // before use.
            SnappiiButton control = config.getControlById(form.getControlId());
            // Only the first PDF value of the form is used, even if the form holds more than one.
            SPdfFormValue pdfValue = getPdfValue(form);
            if (action.isUseCommandMode()) {
                result = runCommand(action, form);
            } else if (control instanceof TableSelectionControl && ((TableSelectionControl) control).getSubmitDataSourceId() > 0) {
                result.setSuccess(submitTableSelection((TableSelectionControl) control, form));
            } else if (control != null && PdfFormControl.isPdfFormControl(control) && pdfValue != null) {
                PdfFormControl pdfControl = PdfFormControl.getPdfControl(control);
                Map<String, String> values = DataSourceUtils.getDatasourceValuesFromPdfForm(pdfControl, pdfValue);
                // With a PDF url field configured, the record also gets the value's current path,
                // which holds the server's url once the PDF has been sent.
                if (StringUtils.isNotBlank(pdfControl.getPdfUrlFieldId())) {
                    values.put(pdfControl.getPdfUrlFieldId(), pdfValue.getPath());
                }
                result.setSuccess(submit(action.getDataSourceId(), values, form));
            } else {
                result.setSuccess(submit(action.getDataSourceId(), DataSourceUtils.getDatasourceValues(action.getDataSourceId(), form.getValues()), form));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
            result.setResult(e.getMessage());
        }
        // Failures from add, update or a command can come without a message, so a localized
        // "error" text, or "Unknown error", is put in.
        if (!result.isSuccess() && StringUtils.isBlank(result.getResult())) {
            result.setResult(Utils.getLocalString("error", "Unknown error"));
        }
        setActionResult(result);
        setSuccessfullyFinished(result.isSuccess());
    }

    private ActionResult runCommand(FormAction action, SFormValue form) throws Exception {
        int dataSourceId = action.getDataSourceId();
        // The mapped values are copied into a new HashMap before being passed, together with the
        // values gathered for the custom command.
        DataSourceCustomCommandResult commandResult = getRequestor().executeCustomListOperation(action.getCommand(), dataSourceId,
                new HashMap<String, String>(DataSourceUtils.getDatasourceValues(dataSourceId, form.getValues())),
                DataSourceUtils.getValuesForCustomCommand(form.getValues()));
        ActionResult result = new ActionResult();
        result.setSuccess(commandResult.isSuccess());
        // The error message is copied even on success, so result can hold text when the command
        // succeeds.
        result.setResult(commandResult.getErrorMessage());
        // The operation changed records on the server, so cached records are dropped and the
        // views of the data source reload.
        if (commandResult.isNeedUpdate()) {
            DataSourceManager.getInstance().clearCache();
            DataSourceManager.getInstance().syncDatasourceWithListeners(dataSourceId);
        }
        return result;
    }

    private boolean submit(int dataSourceId, Map<String, String> values, SFormValue form) throws Exception {
        DataSourceManager manager = DataSourceManager.getInstance();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        DatasourceItem item = form.getDatasourceItem();
        // Update only when the action asks for it and the form's item is valid, belongs to this
        // same data source and has a non-empty primary key; otherwise the form is added as a new
        // record.
        boolean isUpdate = getAction().getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE
                && DatasourceItem.isItemValid(item) && item.getDataSourceId() == dataSourceId
                && StringUtils.isNotEmpty(item.getPrimaryKey());
        boolean success;
        String primaryKey;
        if (isUpdate) {
            primaryKey = item.getPrimaryKey();
            success = manager.update(dataSourceId, primaryKey, values).isSuccess();
        } else {
            // A new record is linked only when the form's item has a valid parent item sharing a
            // relationship with this data source.
            DatasourceItem parentItem = item != null ? item.getParentItem() : null;
            Relationship relation = null;
            String parentIdValue = null;
            if (DatasourceItem.isItemValid(parentItem)) {
                relation = RelationshipUtils.getCommonRelationship(dataSource, config.getDataSourceById(parentItem.getDataSourceId()));
                if (relation != null) {
                    SValue parentValue = parentItem.getValues().get(relation.getParentIdField());
                    // The parent id is the parent's value for the relationship's parent id field,
                    // or its primary key when it has no such value; e.g. field "code" holding "A7"
                    // gives "A7".
                    parentIdValue = parentValue != null ? parentValue.getTextValue() : parentItem.getPrimaryKey();
                    if (relation.getType() != Relationship.Type.MANY_TO_MANY) {
                        // For one-to-one and one-to-many links the new record carries the parent
                        // id in its child id field; this writes into the caller's values map.
                        values.put(relation.getChildIdField(), parentIdValue);
                    }
                }
            }
            DataSourceAddResult addResult = add(dataSourceId, values);
            success = addResult.isSuccess();
            // The key of the added record is the one used for the junction record and for the
            // table rows below.
            primaryKey = addResult.getSnappiiPrimaryKey();
            // A many-to-many link is a junction record pointing at both records.
            if (success && relation != null && relation.getType() == Relationship.Type.MANY_TO_MANY) {
                Map<String, String> junction = new HashMap<String, String>();
                junction.put("currentId", parentIdValue);
                // currentId holds the parent's id, relatedId the new record's id taken by
                // getIdValue from the child id field.
                junction.put("relatedId", getIdValue(dataSource, relation.getChildIdField(), primaryKey, values));
                success = add(relation.getJunctionTableId(), junction).isSuccess();
            }
        }
        // Table rows are written only when the record step succeeded and the action asks for child
        // data sources.
        if (success && getAction().shouldSubmitToChildDataSources()) {
            success = submitTableRows(dataSource, form, primaryKey, values, isUpdate);
        }
        return success;
    }

    /**
     * Each table input whose data source is a one-to-one or one-to-many child of the form's data
     * source gets its rows stored as child records; an update first removes the old ones.
     */
    private boolean submitTableRows(DataSource dataSource, SFormValue form, String primaryKey, Map<String, String> values, boolean isUpdate) throws Exception {
        // Failures are combined with &=, so a failed row doesn't stop later rows or tables, but
        // the method then returns false.
        boolean success = true;
        for (SValue value : form.getValues()) {
            SnappiiButton control = config.getControlById(value.getControlId());
            // Only table input values whose control is a TableInput are stored; all other values
            // were already mapped into the parent record.
            if (!(value instanceof STableInputValue) || !(control instanceof TableInput)) {
                continue;
            }
            DataSource childDataSource = config.getDataSourceById(((TableInput) control).getDataSourceId());
            Relationship relation = childDataSource != null ? RelationshipUtils.getCommonRelationship(childDataSource, dataSource) : null;
            // A table with no data source, no common relationship or a many-to-many link is
            // skipped without failing.
            if (relation == null || relation.getType() == Relationship.Type.MANY_TO_MANY) {
                continue;
            }
            String parentIdValue = getIdValue(dataSource, relation.getParentIdField(), primaryKey, values);
            if (isUpdate) {
                // On update, every child record whose child id field equals the parent id is
                // removed first, so the submitted rows replace the old set.
                DataSourceManager.getInstance().removeAll(childDataSource.getId(), relation.getChildIdField(), parentIdValue);
            }
            for (SFormValue row : ((STableInputValue) value).getRows()) {
                Map<String, String> rowValues = DataSourceUtils.getDatasourceValues(childDataSource.getId(), row.getValues());
                // Each row is tied to the parent by setting the child id field to the parent id,
                // overriding any mapped value for that field.
                rowValues.put(relation.getChildIdField(), parentIdValue);
                success &= add(childDataSource.getId(), rowValues).isSuccess();
            }
        }
        return success;
    }

    private boolean submitTableSelection(TableSelectionControl control, SFormValue form) throws Exception {
        // As in submitTableRows, each row is added even after one fails, and the result is false
        // if any add failed.
        boolean success = true;
        for (SValue value : form.getValues()) {
            if (value instanceof STableSelectionValue) {
                for (SFormValue row : ((STableSelectionValue) value).getRows()) {
                    success &= add(control.getSubmitDataSourceId(), DataSourceUtils.getDatasourceValuesFromTableSelection(control, row.getValues())).isSuccess();
                }
            }
        }
        return success;
    }

    private DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws Exception {
        AddDataQuery query = AddDataQuery.create(dataSourceId, values);
        query.setCanBePerformedOnCachedData(pendingQueriesAllowed);
        return DataSourceManager.getInstance().add(query);
    }

    private static String getIdValue(DataSource dataSource, String fieldId, String primaryKey, Map<String, String> values) {
        // When fieldId is the primary key field, the record key is returned, e.g. "pk-3";
        // otherwise the field's entry in values, which is null if the field was not mapped.
        return dataSource.getPrimaryKeyField().getId().equals(fieldId) ? primaryKey : values.get(fieldId);
    }

    private static SPdfFormValue getPdfValue(SFormValue form) {
        for (SValue value : form.getValues()) {
            if (value instanceof SPdfFormValue) {
                return (SPdfFormValue) value;
            }
        }
        return null;
    }
}
