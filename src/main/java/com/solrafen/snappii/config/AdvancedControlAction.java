/*
 * Turns an advanced control into a "submitByDatasource" form action aimed at the control's data
 * source, and picks an update or an add submission from the form's open mode.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.values.SFormValue;

public class AdvancedControlAction {
    /**
     * Only the static factory is used, so the class is never instantiated.
     */
    private AdvancedControlAction() {
    }

    /**
     * The returned action carries just the data source id and the submission type.
     */
    public static FormAction from(AdvancedControl advancedControl, @SFormValue.FormMode int openMode) {
        FormAction formAction = new FormAction("submitByDatasource");
        formAction.setDataSourceId(advancedControl.getDataSourceId());
        DataSourceEnums.SubmissionType submissionType;
        switch (openMode) {
            // mode 2 updates an existing record, every other mode adds a new one
            case 2:
                submissionType = DataSourceEnums.SubmissionType.UPDATE;
                break;
            default:
                submissionType = DataSourceEnums.SubmissionType.ADD;
                break;
        }
        formAction.setSubmissionType(submissionType);
        return formAction;
    }
}
