/*
 * Turns the formulas attached to form controls into calculations, records which controls each one
 * reads, and evaluates them against the current form value. getCalculationsFor builds value,
 * item-list, enable and show calculations for each control. fillDependencies links each
 * calculation to the controls its formula or filter variables name. postprocessCalculations sets
 * aside the ones that only calculate or select buttons run. Evaluation puts control values,
 * data-source item fields, table sums, TOTAL and PRIMARYKEY into the formula text before
 * FormulasEngine runs it, while server-filtered controls go to a data-source refresh or report a
 * fixed result. Every result goes to a CalculationListener, either the default one or a temporary
 * override set by recalculateControls or recalculateAll, and from there to notifyValueRecalculated
 * and the goal listeners the caller set.
 */
package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ControlValueFormulasManager extends FormulasManagerBase {
    private final static String TAG = ControlValueFormulasManager.class.getSimpleName();

    /**
     * Every calculation built for the buttons, including those that postprocessCalculations drops
     * from the automatic list; recalculateControl and recalculateControls search this list, so
     * fields filled by a button can still be run on demand.
     */
    private List<Calculation> allCalculations = new ArrayList<Calculation>();
    /**
     * When false, VALUE and DEFAULT_VALUE calculations of controls named by a CalculateButton or
     * SelectButton are taken out of the automatic list; when true they recalculate like any other.
     */
    private boolean keepManualCalculations = false;
    private CalculationListener defaultCalculationListener = new DefaultCalculationListener();
    /**
     * Override installed while a tracked batch from recalculateControls or recalculateAll is
     * running; null otherwise, and getCalculationListener then falls back to the default listener
     * above.
     */
    private CalculationListener calculationListener = null;

    private OnValueRecalculatedListener valueRecalculatedListener;
    private OnDefaultValueRecalculatedListener defaultValueRecalculatedListener;
    private OnItemListValueRecalculatedListener itemListValueRecalculatedListener;
    private OnEnableRecalculatedListener enableRecalculatedListener;
    private OnShowRecalculatedListener showRecalculatedListener;
    /**
     * Maps each named button's name to its control id; formulas and filter variables refer to
     * controls by name and are resolved through this map.
     */
    private Map<String, String> controlNames;
    /**
     * The form that control values and data-source item fields are read from; getTableSum points
     * its helper managers at one row copy at a time.
     */
    private SFormValue formValue;

    /**
     * Copies the calculation lists and the name map into new containers that still hold the same
     * Calculation objects, and takes a clone of the source's form value. Listeners and any running
     * override are not copied, so results reach only listeners set on the copy afterwards.
     */
    public ControlValueFormulasManager(ControlValueFormulasManager copyFrom) {
        super(copyFrom);
        this.allCalculations = new ArrayList<Calculation>(copyFrom.allCalculations);
        this.keepManualCalculations = copyFrom.keepManualCalculations;
        this.controlNames = new HashMap<String, String>(copyFrom.controlNames);
        this.formValue = copyFrom.formValue.clone(copyFrom.formValue.getControlId());
    }

    /**
     * keepManualCalculations decides whether fields that a CalculateButton or SelectButton fills
     * are also recalculated automatically; formValue is what formulas read from.
     */
    public ControlValueFormulasManager(Collection<SnappiiButton> buttons,
            SFormValue formValue, boolean keepManualCalculations) {
        super(buttons);
        this.formValue = formValue;
        this.keepManualCalculations = keepManualCalculations;
        init();
    }

    @Override
    protected void init() {
        // The map is filled before super.init(), so any name lookup made on that path, such as in
        // fillDependencies, sees every named button. Buttons without a name cannot be referenced
        // from formulas and are skipped; when a name repeats, the later button's id wins.
        controlNames = new HashMap<String, String>();
        for (SnappiiButton button : getButtons()) {
            String name = button.getName();
            if (name != null) {
                String controlId = button.getControlId();
                controlNames.put(name, controlId);
            }
        }
        super.init();
    }

    /**
     * Same as the three-argument constructor with keepManualCalculations false, so fields driven
     * by buttons are left out of automatic recalculation.
     */
    public ControlValueFormulasManager(Collection<SnappiiButton> buttons, SFormValue formValue) {
        this(buttons, formValue, false);
    }

    /**
     * Builds zero or more calculations for one button, and several can share its control id. A
     * plain calculated field gets a VALUE formula, a file upload gets one ITEM_LIST_VALUE per
     * field mapping, and a server-filtered control gets a VALUE entry with an empty formula.
     * Non-blank enabling and viewing formulas add ENABLE and SHOW entries.
     */
    @Override
    protected List<? extends Calculation> getCalculationsFor(SnappiiButton button) {
        List<Calculation> calculations = new ArrayList<Calculation>();
        String controlId = button.getControlId();

        // DSCalculatedField is excluded here; the server-filtered branch below is where it can get
        // a calculation.
        if ((button instanceof CalculatedField) && !(button instanceof DSCalculatedField)) {
            CalculatedField calculatedField = (CalculatedField) button;
            String formula = calculatedField.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                Formula valueFormula = new Formula(formula);
                calculation.setControlId(controlId);
                calculation.setFormula(valueFormula);
                calculation.setGoal(CalculationGoal.VALUE);
                calculations.add(calculation);
            }
        }

        if (button instanceof FileUploadInput) {
            FileUploadInput fileUploadInput = (FileUploadInput) button;
            List<DataMapping> dataMappings = fileUploadInput.getFieldsMappings();
            for (DataMapping mapping : dataMappings) {
                // The mapping's input field id is stored as the formula text. recalculate passes
                // it to getFieldDataType to choose the result type, and notifyValueRecalculated
                // hands it on as the field id, so each mapping yields its own item-list result.
                String formula = mapping.getInputFieldId();
                if (StringUtils.isNotBlank(formula)) {
                    Calculation calculation = new Calculation();
                    Formula valueFormula = new Formula(formula);
                    calculation.setControlId(controlId);
                    calculation.setFormula(valueFormula);
                    calculation.setGoal(CalculationGoal.ITEM_LIST_VALUE);
                    calculations.add(calculation);
                }
            }
        }

        if (button instanceof ServerFilteredControl
                || (button.isControlContainer() && button.getWrappedControl() instanceof ServerFilteredControl)) {
            // For a container the calculation is keyed by the wrapped control's id rather than the
            // container's; recalculateControlIfAuto adds that wrapped id for the same reason.
            SnappiiButton wrappedControl = button.isControlContainer() ? button.getWrappedControl() : button;
            ServerFilteredControl sfControl = ((ServerFilteredControl) wrappedControl);
            List<String> filterVariables = sfControl.getFilterVariables();
            // Only controls that filter on other values get a calculation, except
            // DSCalculatedField, which always gets one. The empty formula is not evaluated,
            // because recalculate sends server-filtered controls to recalculateServerFiltered.
            if ((filterVariables != null && !filterVariables.isEmpty()) || button instanceof DSCalculatedField) {
                Calculation calculation = new Calculation();
                calculation.setControlId(wrappedControl.getControlId());
                Formula valueFormula = new Formula("");
                calculation.setFormula(valueFormula);
                calculation.setGoal(CalculationGoal.VALUE);
                calculations.add(calculation);
            }
        }
        // A blank enabling or viewing formula adds no calculation, so that state of the control is
        // not driven by a formula.
        Formula enablingFormula = button.getEnablingFormula();
        if (enablingFormula != null) {
            String formula = enablingFormula.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                calculation.setControlId(controlId);
                calculation.setGoal(CalculationGoal.ENABLE);
                calculation.setFormula(enablingFormula);
                calculations.add(calculation);
            }
        }
        Formula viewFormula = button.getViewingFormula();
        if (viewFormula != null) {
            String formula = viewFormula.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                calculation.setControlId(controlId);
                calculation.setGoal(CalculationGoal.SHOW);
                calculation.setFormula(viewFormula);
                calculations.add(calculation);
            }
        }
        return calculations;
    }

    @Override
    protected void postprocessCalculations() {
        super.postprocessCalculations();

        // The full list is copied before manual calculations are removed. allCalculations keeps
        // them for recalculateControl(s), while getCalculations() becomes the automatic list that
        // recalculateAll and recalculateControlIfAuto use.
        allCalculations = new ArrayList<Calculation>(getCalculations());
        if (!keepManualCalculations) {
            List<Calculation> manualCalculation = new ArrayList<Calculation>();
            for (SnappiiButton button : getButtons()) {
                if (!(button instanceof CalculateButton) && !(button instanceof SelectButton)) {
                    continue;
                }
                List<String> ids;
                if (button instanceof CalculateButton) {
                    ids = ((CalculateButton) button).getCalculatedFieldsId();
                } else { //select button
                    ids = ((SelectButton) button).getSelectControls();
                }
                Iterator<Calculation> iterator = allCalculations.iterator();
                while (iterator.hasNext()) {
                    Calculation next = iterator.next();
                    String controlId = next.getControlId();
                    // Only value-producing goals are withheld; ENABLE and SHOW calculations of the
                    // same control stay automatic. Example: a CalculateButton that lists field F
                    // removes F's VALUE calculation but keeps F's SHOW calculation.
                    if (ids.contains(controlId) && (next.getGoal() == CalculationGoal.DEFAULT_VALUE
                            || next.getGoal() == CalculationGoal.VALUE)) {
                        manualCalculation.add(next);
                    }
                }
            }
            getCalculations().removeAll(manualCalculation);
        }
    }

    /**
     * Records which control ids a calculation reads by resolving names through controlNames. Names
     * with no matching control are logged and ignored, and a calculation with no resolvable name
     * gets no dependencies added.
     */
    @Override
    protected void fillDependencies(Calculation calculation) {
        List<String> dependsOf = new ArrayList<String>();
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(calculation.getControlId());
        List<String> dependedControlNames = new ArrayList<String>();
        // Value calculations of server-filtered controls depend on their filter variables rather
        // than on their empty formula. Angle brackets are stripped, so a variable written as
        // <Price> resolves to the control named Price.
        if ((control instanceof ServerFilteredControl)
                && (calculation.getGoal() == CalculationGoal.VALUE || calculation.getGoal() == CalculationGoal.DEFAULT_VALUE)) {
            ServerFilteredControl sfControl = ((ServerFilteredControl) ((control.isControlContainer()) ? control.getWrappedControl() : control));
            List<String> dependencies = sfControl.getFilterVariables();
            if (dependencies != null) {
                for (String s : dependencies) {
                    dependedControlNames.add(s.replace("<", "").replace(">", ""));
                }
            }
        } else {
            // Every other calculation depends on the variables in its formula text, as matched by
            // FormulasEngine.variablesPattern.
            Formula formula = calculation.getFormula();
            Matcher matcher = FormulasEngine.variablesPattern.matcher(formula.getFormula());
            while (matcher.find()) {
                String full = matcher.group(0);
                // Whole matches listed in UserLoginInfo.USER_VALUES or Utils.DEVICE_VALUES are
                // skipped and add no dependency.
                if (ArrayUtils.contains(UserLoginInfo.USER_VALUES, full) || ArrayUtils.contains(Utils.DEVICE_VALUES, full)) {
                    continue;
                }
                String fullName = matcher.group(1);
                // Only the part before the first dot is used as a control name, so a captured name
                // of Orders.Amount depends on the control named Orders, and current.Price yields
                // current, which resolves only if a control has that name.
                String[] name = fullName.split("\\.");
                Log.d(TAG, "Field: " + StringUtils.join(name, "."));
                String controlName = name[0];
                dependedControlNames.add(controlName);
            }
        }

        for (String controlName : dependedControlNames) {
            if (controlNames.containsKey(controlName)) {
                String dependId = controlNames.get(controlName);
                dependsOf.add(dependId);
            } else {
                Log.e(TAG, "Undefined field: " + controlName);
            }
        }

        if (!dependsOf.isEmpty()) {
            calculation.getDependsOn().addAll(dependsOf);
        }
    }

    /**
     * Recalculates every calculation of the given controls, manual ones included, through
     * whichever listener is active, without tracking when they finish.
     */
    public void recalculateControls(final Collection<String> controlIds) {
        recalculateControlsInternal(controlIds, getCalculationListener());
    }

    /**
     * Recalculates the given controls and calls listener with (null, null) once the pending list
     * they start has been emptied; dependent value calculations that finish along the way are
     * waited for too. Null or empty input reports completion at once.
     */
    public void recalculateControls(final Collection<String> controlIds, final CalculationListener listener) {
        if (controlIds == null || controlIds.isEmpty()) {
            listener.calculationFinished(null, null);
            return;
        }

        // Pending work is tracked by control id, and each finished calculation removes one
        // occurrence of its id, whatever its goal.
        final List<String> pendingCalculations = new ArrayList<String>(controlIds);
        // One-element array so the anonymous listener can change it; after the list first empties
        // it stops the outer listener from being called again.
        final boolean[] finished = {false};
        calculationListener = new DefaultCalculationListener() {
            @Override
            public void calculationFinished(Calculation calculation, String value) {
                // Dependent value, default-value and item-list calculations are moved to the end
                // of the pending list, removed first so the same id is not added twice. Example:
                // pending is [A] and B's VALUE depends on A; when A finishes the list becomes [A,
                // B], then [B], and only B finishing empties it.
                List<Calculation> dependedCalculations = getDependedCalculations(calculation.getControlId());
                for (Calculation dependedCalculation : dependedCalculations) {
                    CalculationGoal dependedGoal = dependedCalculation.getGoal();
                    if (CalculationGoal.VALUE.equals(dependedGoal) || CalculationGoal.DEFAULT_VALUE.equals(dependedGoal) || CalculationGoal.ITEM_LIST_VALUE.equals(dependedGoal)) {
                        if (pendingCalculations.contains(dependedCalculation.getControlId())) {
                            pendingCalculations.remove(dependedCalculation.getControlId());
                        }
                        pendingCalculations.add(dependedCalculation.getControlId());
                    }
                }
                // The goal listeners are notified before the id is removed, so they receive every
                // result, the last one included, before the outer listener hears of completion.
                super.calculationFinished(calculation, value);
                pendingCalculations.remove(calculation.getControlId());
                if (!finished[0] && pendingCalculations.isEmpty()) {
                    finished[0] = true;
                    // Clearing the override sends later calculations back to the default listener.
                    calculationListener = null;
                    listener.calculationFinished(null, null);
                }
            }
        };
        // getCalculationListener() now returns the override above, so every result of this batch
        // is counted; because the override lives in a shared field, only one tracked batch is
        // routed through it at a time.
        recalculateControlsInternal(controlIds, getCalculationListener());
    }

    /**
     * Runs the automatic calculations through the inherited recalculateAll() with an override that
     * removes each finished Calculation from a pending copy. When the copy is empty, listener is
     * called with (null, null).
     */
    public void recalculateAll(final CalculationListener listener) {
        // This local list is the automatic list from getCalculations(), not the field of the same
        // name, which also holds the manual calculations.
        List<Calculation> allCalculations = getCalculations();
        if (allCalculations == null || allCalculations.isEmpty()) {
            listener.calculationFinished(null, null);
            return;
        }

        final List<Calculation> pendingCalculations = new ArrayList<Calculation>(allCalculations);
        calculationListener = new DefaultCalculationListener() {
            @Override
            public void calculationFinished(Calculation calculation, String value) {
                super.calculationFinished(calculation, value);
                pendingCalculations.remove(calculation);
                if (pendingCalculations.isEmpty()) {
                    calculationListener = null;
                    listener.calculationFinished(null, null);
                }
            }
        };
        recalculateAll();
    }

    /**
     * Runs calculations in allCalculations order, manual ones included; ids that have no
     * calculation are ignored.
     */
    private void recalculateControlsInternal(Collection<String> controlIds, CalculationListener listener) {
        Set<String> toRecalculate = new HashSet<String>(controlIds);
        for (Calculation calculation : allCalculations) {
            if (toRecalculate.contains(calculation.getControlId())) {
                recalculate(calculation, listener);
            }
        }
    }

    /**
     * Runs every calculation of one control from allCalculations, including a value calculation
     * removed from the automatic list; StringUtils.equals also treats two nulls as equal.
     */
    public void recalculateControl(String controlId) {
        for (Calculation calculation : allCalculations) {
            if (StringUtils.equals(calculation.getControlId(), controlId)) {
                recalculate(calculation, getCalculationListener());
            }
        }
    }


    /**
     * Recalculates only the automatic calculations of the given buttons through the active
     * listener, so a field filled by a calculate or select button is left alone unless
     * keepManualCalculations was set.
     */
    public void recalculateControlIfAuto(List<SnappiiButton> snappiiButtons) {
        List<Calculation> autoCalculations = getCalculations();
        final Set<String> buttonIdsToRecalculate = new HashSet<String>();
        for (SnappiiButton button : snappiiButtons) {
            // A container that wraps a server-filtered control is matched by the wrapped id as
            // well, because getCalculationsFor keys that calculation by the wrapped id.
            if (button.isControlContainer() && button.getWrappedControl() instanceof ServerFilteredControl) {
                buttonIdsToRecalculate.add(button.getWrappedControl().getControlId());
            }
            buttonIdsToRecalculate.add(button.getControlId());
        }

        // Collections2.filter returns a live filtered view of the automatic list, not a copy.
        Collection<Calculation> calculations = Collections2.filter(autoCalculations, new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation calculation) {
                return buttonIdsToRecalculate.contains(calculation.getControlId());
            }
        });

        for (Calculation calculation : calculations) {
            recalculate(calculation, getCalculationListener());
        }
    }

    /**
     * Evaluates one calculation and reports the text result to listener; a null calculation
     * produces no callback.
     */
    @Override
    protected void recalculate(Calculation calculation, CalculationListener listener) {
        String result = "";
        if (calculation != null) {
            String formula = calculation.getFormula().getFormula();
            switch (calculation.getGoal()) {
                case VALUE:
                case ITEM_LIST_VALUE:
                case DEFAULT_VALUE:
                    SnappiiButton control = SnappiiApplication.getConfig().getControlById(calculation.getControlId());
                    // The control is looked up by the calculation's own id, which for
                    // server-filtered calculations is already the wrapped control, so this check
                    // matches them.
                    if (control instanceof ServerFilteredControl) {
                        recalculateServerFiltered(calculation, listener);
                    } else {
                        DataType typeCalculatedField = null;
                        if (control instanceof CalculatedField) {
                            typeCalculatedField = ((CalculatedField) control).getFieldType();
                        } else if (control instanceof TextInput) {
                            DataType dataType = ((TextInput) control).getDataType();
                            // Text inputs keep NUMBER or CURRENCY, and every other data type is
                            // evaluated as TEXT.
                            switch (dataType) {
                                case NUMBER:
                                    dataType = DataType.NUMBER;
                                    break;
                                case CURRENCY:
                                    dataType = DataType.CURRENCY;
                                    break;
                                default:
                                    dataType = DataType.TEXT;
                            }
                            typeCalculatedField = dataType;
                        } else if (control instanceof DatetimeInput) {
                            typeCalculatedField = ((DatetimeInput) control).getFormat();
                        } else if (control instanceof FileUploadInput) {
                            // For file uploads the formula text is the mapped field id, and the
                            // result type comes from that field.
                            typeCalculatedField = ((FileUploadInput) control).getFieldDataType(formula);
                        }
                        // Any other kind of control has no type, so its formula is not evaluated,
                        // but the listener still receives an empty string and a tracked batch can
                        // still finish.
                        if (typeCalculatedField != null) {
                            result = recalculate(formula, typeCalculatedField);
                        }
                        listener.calculationFinished(calculation, result);
                    }
                    break;
                case ENABLE:
                case SHOW:
                    // Enable and show formulas are evaluated as BOOLEAN; notifyValueRecalculated
                    // turns the text result back into a Boolean.
                    result = recalculate(formula, DataType.BOOLEAN);
                    listener.calculationFinished(calculation, result);
            }
        }
    }

    /**
     * Value calculations of server-filtered controls: filter values are refreshed from the form
     * first. A DSCalculatedField then fetches its value, an AdvancedControl reports an empty
     * result at once, and any other control reports its label as the result.
     */
    private void recalculateServerFiltered(Calculation calculation, CalculationListener listener) {
        SnappiiButton button = SnappiiApplication.getConfig().getControlById(calculation.getControlId());
        ServerFilteredControl control = (ServerFilteredControl) button;
        assignReplaceValuesToFilter(control);
        if (control instanceof DSCalculatedField) {
            calculateInDataSource(calculation, listener);
        } else if (control instanceof AdvancedControl) {
            recalculateAdvancedControl(calculation, listener);
        } else {
            String result = button.getLabel();
            listener.calculationFinished(calculation, result);
        }
    }

    /**
     * Fills the control's filter value map from the current form. A plain name takes the named
     * control's current value, and a dotted one such as current.Price or parent.Price takes that
     * field from the form's data-source item or its parent. The map is updated in place, so names
     * that cannot be resolved keep their earlier entries; a null control or a null variable list
     * changes nothing.
     */
    public void assignReplaceValuesToFilter(ServerFilteredControl serverFilteredControl) {
        if (serverFilteredControl != null) {
            List<String> variables = serverFilteredControl.getFilterVariables();
            if (variables != null) {
                HashMap<String, SValue> valuesMap = serverFilteredControl.getFilterValues();
                if (valuesMap == null) {
                    valuesMap = new HashMap<String, SValue>();
                }
                for (String controlName : variables) {
                    // An undotted name that no control carries is skipped rather than stored.
                    if (!controlName.contains(".")) {
                        if (controlNames.containsKey(controlName)) {
                            String controlId = controlNames.get(controlName);
                            valuesMap.put(controlName, getFormValue().getValueByControlId(controlId));
                        }
                    } else {
                        DatasourceItem item = getFormValue().getDatasourceItem();
                        DSFormulaValue value = getFormulaValueFromItem(controlName, item);
                        if (value != null) {
                            valuesMap.put(controlName, value.value);
                        }
                    }

                }
                // The map is set back in every case, which also stores a new map when the control
                // had none.
                serverFilteredControl.setFilterValues(valuesMap);
            }
        }
    }

    /**
     * Replaces each variable tag in string with a value from datasourceItem. Names with a parent.
     * or current. prefix go through getFormulaValueFromItem, any other name is read directly from
     * the item's values, and tags that resolve to nothing stay in the text. datasourceItem must
     * not be null when string contains any tag.
     */
    public static String replaceDataSourceItemTagsInString(String string, DatasourceItem datasourceItem) {
        String resultValue = string;
        // The matcher scans the original text while replacements build a new string, and
        // String.replace swaps every copy of a tag at its first match.
        Matcher matcher = FormulasEngine.variablesPattern.matcher(resultValue);
        while (matcher.find()) {
            String full = matcher.group(0);
            String name = matcher.group(1);
            DSFormulaValue dsFormulaValue = getFormulaValueFromItem(name, datasourceItem);
            if (dsFormulaValue != null) {
                String replacement = dsFormulaValue.value.toString();
                resultValue = resultValue.replace(full, replacement);
            } else {
                Map<String, SValue> values = datasourceItem.getValues();
                SValue sValue = values.get(name);
                if (sValue != null) {
                    String replacement = sValue.toString();
                    resultValue = resultValue.replace(full, replacement);
                }
            }
        }
        return resultValue;
    }


    /**
     * Advanced controls get no computed value here; the empty result still reaches listeners and
     * tracked batches.
     */
    private void recalculateAdvancedControl(Calculation calculation, CalculationListener listener) {
        String result = "";
        listener.calculationFinished(calculation, result);
    }

    private void calculateInDataSource(final Calculation calculation, final CalculationListener listener) {
        // The field's current form value is where the refresh starts; when the form has none, a
        // new SValue keyed by the control id is used.
        SValue initialDsValue = formValue.getValueByControlId(calculation.getControlId());
        if (initialDsValue == null) {
            initialDsValue = new SValue(calculation.getControlId());
        }
        DSCalculatedFieldView.RefreshTask refreshTask =
                new DSCalculatedFieldView.RefreshTask(initialDsValue, new DSCalculatedFieldView.RefreshTask.RefreshListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish(SValue sValue) {
                        // Completion is reported only from onFinish, with the refreshed value's
                        // text, so anyone waiting on this calculation waits for the refresh.
                        listener.calculationFinished(calculation, sValue.getTextValue());
                    }
                });
        // Caching is turned off, so the refresh does not return a stored earlier result.
        refreshTask.setAllowCache(false);
        refreshTask.refresh();
    }

    /**
     * Sends a result to the listener for its goal, and a goal whose listener is null drops the
     * result. ITEM_LIST_VALUE passes the formula text, which is the mapped field id, as the
     * fieldId argument.
     */
    @Override
    protected void notifyValueRecalculated(Calculation calculation, String value) {
        String controlId = calculation.getControlId();
        Formula formula = calculation.getFormula();
        switch (calculation.getGoal()) {
            case VALUE:
                if (valueRecalculatedListener != null) {
                    valueRecalculatedListener.valueRecalculated(controlId, value);
                }
                break;
            case ITEM_LIST_VALUE:
                if (itemListValueRecalculatedListener != null) {
                    itemListValueRecalculatedListener.itemListValueRecalculated(controlId, formula.getFormula(), value);
                }
                break;
            case DEFAULT_VALUE:
                if (defaultValueRecalculatedListener != null) {
                    defaultValueRecalculatedListener.defaultValueRecalculated(controlId, value);
                }
                break;
            case ENABLE:
                if (enableRecalculatedListener != null) {
                    // getBooleanFormulaResult turns the text into a Boolean; when it gives null,
                    // no enable change is sent, and SHOW below follows the same rule.
                    Boolean result = getBooleanFormulaResult(value, formula);
                    if (result != null) {
                        enableRecalculatedListener.enableRecalculated(controlId, result);
                    }
                }
                break;
            case SHOW:
                if (showRecalculatedListener != null) {
                    Boolean result = getBooleanFormulaResult(value, formula);
                    if (result != null) {
                        showRecalculatedListener.showRecalculated(controlId, result);
                    }
                }
                break;
        }
    }

    /**
     * Returns the override of a tracked batch while one runs, otherwise the default listener,
     * which only forwards to notifyValueRecalculated.
     */
    @Override
    protected CalculationListener getCalculationListener() {
        return calculationListener != null ? calculationListener : defaultCalculationListener;
    }

    /**
     * The tracked overrides extend this class and call super, so goal listeners are notified in
     * every mode.
     */
    private class DefaultCalculationListener implements CalculationListener {
        @Override
        public void calculationFinished(Calculation calculation, String value) {
            notifyValueRecalculated(calculation, value);
        }
    }

    /**
     * Puts a formatted value in place of each variable in formula and evaluates the result as
     * type. A name found in controlNames takes that control's current form value. Otherwise the
     * name is read from the form's data-source item, either through a parent. or current. prefix
     * or as a plain field, and is formatted by the data source's field definition.
     */
    private String recalculate(String formula, DataType type) {
        SFormValue formValue = getFormValue();
        Matcher matcher = FormulasEngine.variablesPattern.matcher(formula);
        while (matcher.find()) {
            String full = matcher.group(0);
            String fullName = matcher.group(1);
            Log.d(TAG, "Field: " + fullName);
            DatasourceItem datasourceItem = formValue.getDatasourceItem();
            // Form controls are checked first, so a control whose name matches an item field hides
            // that field.
            if (controlNames.containsKey(fullName)) { //current form up control
                String dependId = controlNames.get(fullName);
                SnappiiButton control = SnappiiApplication.getConfig().getControlById(dependId);
                SValue sValue = formValue.getValueByControlId(dependId);
                // A control with no value leaves its tag in the formula unchanged.
                if (sValue != null) {
                    formula = formula.replace(full, FormulasEngine.valueToString(control, sValue));
                }
            } else { // datasourceItem params
                if (datasourceItem != null) {
                    DSFormulaValue dsFormulaValue = getFormulaValueFromItem(fullName, datasourceItem);
                    // Prefixed values are formatted by a field of the data source of the item they
                    // came from, which for parent. is the parent item's data source; an unknown
                    // field leaves the tag in place.
                    if (dsFormulaValue != null && dsFormulaValue.item.getDataSourceId() != null) {
                        DataSource formulaDataSource = SnappiiApplication.getConfig().getDataSourceById(dsFormulaValue.item
                                .getDataSourceId());
                        DataField dataField = formulaDataSource.getFieldById(dsFormulaValue.fieldName);
                        if (dataField != null) {
                            String replacement = FormulasEngine.valueToString(dataField, dsFormulaValue.value);
                            formula = formula.replace(full, replacement);
                        }
                    } else {
                        Map<String, SValue> values = datasourceItem.getValues();
                        SValue sValue = values.get(fullName);
                        if (sValue != null && datasourceItem.getDataSourceId() != null) {
                            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceItem.getDataSourceId());
                            DataField dataField = dataSource.getFieldById(fullName);
                            String replacement = FormulasEngine.valueToString(dataField, sValue);
                            formula = formula.replace(full, replacement);
                        }
                    }
                } else {
                    // With no data-source item, a name that is not a control cannot be resolved,
                    // and its tag stays in the formula.
                    Log.e(TAG, "Invalid field:" + fullName);
                }
            }
        }
        Log.d(TAG, "Formula: " + formula);
        String output = executeExpression(formula, type);
        Log.d(TAG, "Result: " + output);
        return output;
    }


    /**
     * Expands SUM(...), TOTAL and PRIMARYKEY in the expression after its variables have been
     * replaced, then FormulasEngine evaluates it as dataType.
     */
    private String executeExpression(String expression, DataType dataType) {
        DatasourceItem datasourceItem = getFormValue().getDatasourceItem();

        ArrayList<String> sums = new ArrayList<String>();
        // Each piece after a SUM( is cut at its first closing bracket to rebuild the literal.
        // Example: 1+SUM(<Lines.Amount>)*2 yields the literal SUM(<Lines.Amount>), whose field
        // name below is Lines.Amount.
        String[] parts = expression.split("SUM\\(");
        if (parts.length > 1) {
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].contains(")")) {
                    String[] vars = parts[i].split("\\)");
                    sums.add("SUM(" + vars[0] + ")");
                }
            }
        }
        for (String sumLiteral : sums) {
            String fieldName = sumLiteral.replace("SUM(<", "").replace(">)", "");
            Double sum = getTableSum(fieldName);
            // If any table sum cannot be computed, the whole result is an empty string and the
            // expression is not evaluated.
            if (sum == null) {
                return "";
            }
            // Up to five decimals with a dot separator, whatever the device locale: a sum of
            // 12.3456789 becomes 12.34568, and 7.0 becomes 7.
            DecimalFormat format = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
            expression = expression.replace(sumLiteral, format.format(sum));
        }

        // TOTAL becomes the total record count of the item's data source, or 0 when the form has
        // no item; every occurrence is replaced, even inside a longer word.
        if (expression.contains("TOTAL")) {
            int total = 0;
            if (datasourceItem != null) {
                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                total = dataSourceManager.getDatasourceTotalCount(datasourceItem.getDataSourceId());
            }
            expression = expression.replaceAll("TOTAL", Integer.toString(total));
        }
        // PRIMARYKEY becomes the item's primary key, or -1 when the form has no item.
        if (expression.contains("PRIMARYKEY")) {
            if (datasourceItem != null) {
                expression = expression.replaceAll("PRIMARYKEY", datasourceItem.getPrimaryKey());
            } else {
                expression = expression.replaceAll("PRIMARYKEY", "-1");
            }
        }

        return FormulasEngine.executeExpression(expression, dataType);
    }

    /**
     * Sums one column over every row of a table control. Each row is copied, the row's
     * default-value and value formulas are recalculated into the copy, and the numeric text of the
     * cell whose control name matches is added up. Returns null when the name has no dot, the
     * table is unknown, its value is not a table value or it has no rows; cells reading 2.5 and 4
     * give 6.5.
     */
    private Double getTableSum(String fieldName) {
        Config config = SnappiiApplication.getConfig();
        Double sum = 0d;
        String[] name = fieldName.split("\\.");
        if (name.length < 2) {
            Log.e(TAG, "Invalid formula for sum by table: " + fieldName);
            return null;
        }
        String tableName = name[0];
        String childControlName = name[1];

        // Only the table part is resolved through controlNames; the column part is matched by
        // control name inside each row.
        String tableControlId = controlNames.get(tableName);
        if (StringUtils.isEmpty(tableControlId)) {
            Log.e(TAG, "getTableSum error: can't find table control id with name " + tableName);
            return null;
        }

        SValue valueForTableId = getFormValue().getValueByControlId(tableControlId);
        if (!(valueForTableId instanceof STableInputValue)) {
            Log.e(TAG, "getTableSum error: value for control is not STableInputValue");
            return null;
        }
        STableInputValue tableValue = (STableInputValue) valueForTableId;
        TableInput tableInput = (TableInput) config.getControlById(tableControlId);
        List<SFormValue> values = tableValue.getRows();
        // The two helper managers cover the table's own controls and start without a form value;
        // each row copy is set on both before they run.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(tableInput.getControls(), null);
        formulasManager.setEnabled(true);
        DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(tableInput.getControls(), null);
        defaultValueFormulasManager.setEnabled(true);
        if (values.isEmpty()) {
            return null;
        } else {
            for (SFormValue tableRowValue : values) {
                // Rows are cloned, so recalculated values go into a copy and the table's stored
                // rows are left as they were.
                SFormValue copyRowValue = tableRowValue.clone(tableRowValue.getControlId());
                defaultValueFormulasManager.setFormValue(copyRowValue);
                TableRowRecalculateListener recalculateListener = new TableRowRecalculateListener(copyRowValue, formulasManager);
                defaultValueFormulasManager.setDefaultValueRecalculatedListener(recalculateListener);
                formulasManager.setFormValue(copyRowValue);
                formulasManager.setValueRecalculatedListener(recalculateListener);
                // Default values are computed before ordinary values, so value formulas in the row
                // read the defaults that the shared TableRowRecalculateListener just wrote.
                defaultValueFormulasManager.recalculateAll();
                formulasManager.recalculateAll();
                for (SValue rowValue : recalculateListener.getFormValue().getValues()) {
                    try {
                        String key = rowValue.getControlId();
                        SValue sValue = rowValue;
                        String controlByIdName = config.getControlById(key).getName();

                        // Each cell's control name is looked up in the config, and cells of other
                        // controls are skipped.
                        if (childControlName.equals(controlByIdName)) {
                            String text = sValue.toString();
                            sum += Double.parseDouble(text);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        sum = null;
                        break;
                    }
                }

            }
        }
        return sum;
    }

    /**
     * Resolves a dotted name against a data-source item: parent.X reads field X of the item's
     * parent, and current.X reads field X of the item itself, with an empty SValue when the field
     * is missing. Only the part after the first dot is used as the field name. An undotted name,
     * any other prefix, a null item or a missing parent all return null.
     */
    public static DSFormulaValue getFormulaValueFromItem(String controlName, DatasourceItem item) {
        DSFormulaValue result = null;
        String[] parts = controlName.split("\\.");
        if (parts.length > 1) {
            if (parts[0].equals("parent") && item != null) {
                DatasourceItem parentItem = item.getParentItem();
                if (parentItem != null) {
                    result = new DSFormulaValue();
                    result.fieldName = parts[1];
                    result.value = parentItem.getValues().containsKey(parts[1]) ? parentItem.getValues().get(parts[1]) : SValue
                            .createEmpty();
                    result.item = parentItem;
                }
            } else if (parts[0].equals("current") && item != null) {
                result = new DSFormulaValue();
                result.fieldName = parts[1];
                result.value = item.getValues().containsKey(parts[1]) ? item.getValues().get(parts[1]) : SValue.createEmpty();
                result.item = item;
            }
        }
        return result;
    }

    /**
     * Writes the results of getTableSum's per-row helper managers into the row copy it was built
     * with, so later formulas and the final sum read them.
     */
    private static class TableRowRecalculateListener implements OnDefaultValueRecalculatedListener, OnValueRecalculatedListener {
        private SFormValue formValue;
        private ControlValueFormulasManager formulasManager;

        private TableRowRecalculateListener(SFormValue formValue, ControlValueFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        @Override
        public void valueRecalculated(String controlId, String value) {
            setControlValue(controlId, value);
        }

        /**
         * A DS calculated field is refreshed from its data source, using filter values taken from
         * the row, and the refreshed value is added to the row when onFinish runs. Other controls
         * get the computed text directly, marked empty when that text is null or empty.
         */
        private void setControlValue(String controlId, String value) {
            SValue sValue = formValue.getValueByControlId(controlId);
            final SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
            if (control instanceof DSCalculatedField) {
                // At this point formulasManager's form value is the row copy, because getTableSum
                // sets it before recalculating.
                formulasManager.assignReplaceValuesToFilter((ServerFilteredControl) control);
                Log.d(TAG, "Update DS field: " + control.getControlId());
                new DSCalculatedFieldView.RefreshTask(sValue, new DSCalculatedFieldView.RefreshTask.RefreshListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish(SValue sValue) {
                        Log.d(TAG, "Finish update DS field: " + sValue.getControlId());
                        formValue.addControlValue(sValue);
                    }
                }).refresh();
            } else {
                if (sValue == null) {
                    sValue = new SValue(controlId);
                }
                sValue.setTextValue(value);
                sValue.setEmpty(StringUtils.isEmpty(value));
            }
            formValue.addControlValue(sValue);

        }

        public SFormValue getFormValue() {
            return formValue;
        }

        /**
         * A default overwrites only a value still marked as default or with no default flag, so a
         * cell whose flag is false keeps its text; a written value is marked as default.
         */
        @Override
        public void defaultValueRecalculated(String controlId, String value) {
            SValue newValue = formValue.getValueByControlId(controlId);
            if (newValue == null) {
                newValue = new SValue(controlId);
            }
            if (newValue.isDefault() == null || newValue.isDefault()) {
                newValue.setDefault(true);
                newValue.setTextValue(value);
                newValue.setEmpty(StringUtils.isEmpty(value));
            }
            formValue.addControlValue(newValue);
        }
    }

    /**
     * Result of getFormulaValueFromItem: the field name after the prefix, its value, and the item
     * it was read from, whose data source id leads to the field definition.
     */
    public static class DSFormulaValue {
        public String fieldName;
        public SValue value;
        public DatasourceItem item;
    }


    public void setValueRecalculatedListener(OnValueRecalculatedListener valueRecalculatedListener) {
        this.valueRecalculatedListener = valueRecalculatedListener;
    }

    public void setDefaultValueRecalculatedListener(OnDefaultValueRecalculatedListener defaultValueRecalculatedListener) {
        this.defaultValueRecalculatedListener = defaultValueRecalculatedListener;
    }

    public void setItemListValueRecalculatedListener(OnItemListValueRecalculatedListener itemListValueRecalculatedListener) {
        this.itemListValueRecalculatedListener = itemListValueRecalculatedListener;
    }

    public void setEnableRecalculatedListener(OnEnableRecalculatedListener enableRecalculatedListener) {
        this.enableRecalculatedListener = enableRecalculatedListener;
    }

    public void setShowRecalculatedListener(OnShowRecalculatedListener showRecalculatedListener) {
        this.showRecalculatedListener = showRecalculatedListener;
    }

    /**
     * Sets all five goal listeners at once; passing null for one stops results of that goal from
     * being delivered.
     */
    public void setListeners(OnValueRecalculatedListener valueRecalculatedListener,
                             OnDefaultValueRecalculatedListener defaultValueRecalculatedListener,
                             OnItemListValueRecalculatedListener itemListValueRecalculatedListener,
                             OnEnableRecalculatedListener enableRecalculatedListener,
                             OnShowRecalculatedListener showRecalculatedListener) {
        setValueRecalculatedListener(valueRecalculatedListener);
        setDefaultValueRecalculatedListener(defaultValueRecalculatedListener);
        setItemListValueRecalculatedListener(itemListValueRecalculatedListener);
        setEnableRecalculatedListener(enableRecalculatedListener);
        setShowRecalculatedListener(showRecalculatedListener);
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    /**
     * Replaces the form that later recalculations read; getTableSum sets a new row copy here for
     * each row.
     */
    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * The callbacks through which notifyValueRecalculated hands results to the caller, one per
     * calculation goal; the enable and show callbacks receive booleans already parsed from the
     * formula result.
     */
    public interface OnValueRecalculatedListener {
        public void valueRecalculated(String controlId, String value);
    }

    public interface OnDefaultValueRecalculatedListener {
        public void defaultValueRecalculated(String controlId, String value);
    }

    /**
     * fieldId is the file-upload mapping's input field id that the item-list calculation was built
     * from.
     */
    public interface OnItemListValueRecalculatedListener {
        public void itemListValueRecalculated(String controlId, String fieldId, String value);
    }

    public interface OnEnableRecalculatedListener {
        public void enableRecalculated(String controlId, boolean enable);
    }

    public interface OnShowRecalculatedListener {
        public void showRecalculated(String controlId, boolean show);
    }
}
