/*
 * execute first fills a fresh SFormValue from auto-fill sources and factory-made values, then runs
 * default-value formulas and control formulas. When the control formulas' CalculationListener
 * fires, it submits through Submitter. This class is the callback target for both formula
 * managers, but only value and default-value results are written back; enable, show and item-list
 * changes are ignored. prepareFormValue creates both managers, so it must run before any
 * recalculation. The optional InvalidateListener is told when a submission finishes.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.ui.activities.AutoFiller;
import com.solrafen.snappii.ui.activities.FormLevelAutoFiller;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Builds the form value of a UniversalFormControl without showing it, runs its formulas and submits it
public class InvisibleSubmitListener implements Executor,
        ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
        ControlValueFormulasManager.OnEnableRecalculatedListener,
        ControlValueFormulasManager.OnItemListValueRecalculatedListener,
        ControlValueFormulasManager.OnShowRecalculatedListener,
        ControlValueFormulasManager.OnValueRecalculatedListener {


    /**
     * Used both to create blank control values and to rebuild values reported by formulas.
     */
    private SViewFactory viewFactory;
    private Context context;
    private InvalidateListener invalidateListener;
    private DefaultValueFormulasManager defaultValueFormulasManager;
    private ControlValueFormulasManager formulasManager;
    /**
     * Cleared and refilled on each prepareFormValue with the CalculatedField controls, keyed by
     * control id.
     */
    private Map<String, CalculatedField> calculatedControls = new ConcurrentHashMap<>();
    private SFormValue formValue;
    private UniversalFormControl control;
    private SFormValue parentFormValue;
    /**
     * All controls of every page, keyed by control id; a later page's control with the same id
     * replaces the earlier one.
     */
    private Map<String, SnappiiButton> controls;


    public InvisibleSubmitListener(Context context, UniversalFormControl control, SFormValue parentFormValue) {
        this.control = control;
        this.context = context;
        this.parentFormValue = parentFormValue;
        viewFactory = new SViewFactory(context, NewSnappiiRequestor.getSharedInstance());
    }

    @Override
    public void execute() {

        prepareFormValue();

        // Default-value formulas are started before control formulas; both managers work on the
        // same formValue.
        defaultValueFormulasManager.recalculateAll();
        formulasManager.recalculateAll(new FormulasManagerBase.CalculationListener() {
            @Override
            public void calculationFinished(FormulasManagerBase.Calculation calculation, String value) {
                // Submission starts from the completion callback, so it waits for the control
                // formulas rather than running as soon as recalculateAll returns.
                startSubmission();
            }
        });
    }

    private void prepareFormValue() {
        // A new value is built on each execute, so earlier runs leave nothing behind; its id is
        // the form control's id.
        formValue = new SFormValue(control.getControlId());
        formValue.setDatasourceItem(makeDatasourceItem(parentFormValue));

        FormAction dsAction = control.getDataSourceAction();
        if (dsAction != null) {
            // ADD and UPDATE both set mode 2; any other submission type leaves the mode unchanged.
            switch (dsAction.getSubmissionType()) {
                case ADD:
                    formValue.setMode(2);
                    break;
                case UPDATE:
                    formValue.setMode(2);
                    break;
            }
        }

        controls = new HashMap<>();
        // put all controls in one map
        for (List<SnappiiButton> list : control.getPages()) {
            for (SnappiiButton snappiiButton : list) {
                controls.put(snappiiButton.getControlId(), snappiiButton);
            }
        }
        //auto fill
        List<SValue> values = new FormLevelAutoFiller().getAutoFillValues(control);
        formValue.addControlValues(values);
        DatasourceItem autoFillItem = new AutoFiller(FormView.Type.DEFAULT).getAutoFillItem(control, formValue);
        // Only controls still without a value are filled. With an auto-fill item, the value comes
        // from that item and is skipped when the item has none; without one, the view factory
        // creates a value.
        for (SnappiiButton control : controls.values()) {
            if (formValue.getValueByControlId(control.getControlId()) == null) {
                if (autoFillItem != null) {
                    SValue sValue = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, control);
                    if (sValue != null) {
                        sValue.setControlId(control.getControlId());
                        formValue.addControlValue(sValue);
                    }
                    continue;
                }
                SValue controlValue = viewFactory.createControlValue(control, formValue.getDatasourceItem());
                formValue.addControlValue(controlValue);
            }
        }

        calculatedControls.clear();
        for (SnappiiButton control : controls.values()) {
            if (control instanceof CalculatedField) {
                calculatedControls.put(control.getControlId(), (CalculatedField) control);
            }
        }

        //collect controls for default values formulas
        List<SnappiiButton> defaultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), values);
        // Default-value formulas get only the controls chosen by getControlsWithoutValues, while
        // control formulas get every control. This object is registered in all five listener
        // slots.
        defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueControls, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        formulasManager = new ControlValueFormulasManager(controls.values(), formValue);
        formulasManager.setListeners(this, this, this, this, this);

    }

    /**
     * Picks the data source item the new form value is built on. Without a parent form it is
     * empty. When the parent control is an AdvancedControl and the submit action targets a data
     * source other than the parent item's, it is an empty child of the parent item for that
     * source. Otherwise it is an empty item whose parent item is the parent form's item.
     */
    private DatasourceItem makeDatasourceItem(SFormValue parentFormValue) {
        DatasourceItem datasourceItem = null;
        if (parentFormValue == null) {
            datasourceItem = DatasourceItem.createEmpty();
        } else {
            if (SnappiiApplication.getConfig().getControlById(parentFormValue.getParentControlId()) instanceof AdvancedControl) {
                FormAction dsAction = control.getDataSourceAction();
                if (dsAction != null) {
                    DataSource datasourceToSubmit = SnappiiApplication.getConfig().getDataSourceById(dsAction.getDataSourceId());
                    if (datasourceToSubmit != null && datasourceToSubmit.getId() != parentFormValue.getDatasourceItem().getDataSourceId()) {
                        datasourceItem = DatasourceItem.createEmptyChild(parentFormValue.getDatasourceItem(), datasourceToSubmit.getId());
                    }
                }
            }
            if (datasourceItem == null) {
                datasourceItem = DatasourceItem.createEmpty();
                datasourceItem.setParentItem(parentFormValue.getDatasourceItem());
            }
        }
        return datasourceItem;
    }

    private void startSubmission() {
        Submitter submitter = new Submitter(context, control, formValue, FormView.Type.DEFAULT);
        submitter.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {

            }

            @Override
            public void onSubmissionFinished() {
                // The listener receives the SubmissionListener itself as the source.
                if (invalidateListener != null)
                    invalidateListener.invalidated(this);
            }

            @Override
            public void doAfterSubmit() {

            }
        });
        submitter.submit();
    }


    @Override
    public void valueRecalculated(String controlId, String value) {
        // A fresh value is built from the control's config with the data source item's parent,
        // given the formula text and marked non-empty. It is then added both to this formValue and
        // to the manager's form value. The control id must be in controls.
        SnappiiButton control = controls.get(controlId);
        if (formValue != null) {
            SValue sValue = viewFactory.createControlValue(control, formValue.getDatasourceItem().getParentItem());
            sValue.setTextValue(value);
            sValue.setEmpty(false);
            formValue.addControlValue(sValue);
            formulasManager.getFormValue().addControlValue(sValue);
        }
    }

    @Override
    public void enableRecalculated(String controlId, boolean isEnabled) {

    }

    @Override
    public void defaultValueRecalculated(String controlId, String value) {
        // Default-value results are stored exactly like control formula results.
        valueRecalculated(controlId, value);
    }

    @Override
    public void showRecalculated(String controlId, boolean isVisible) {

    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    @Override
    public void itemListValueRecalculated(String updatedControlId, String formula, String value) {

    }
}
