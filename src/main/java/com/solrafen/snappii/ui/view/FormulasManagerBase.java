/*
 * Evaluates formula-driven calculations attached to a set of config controls. init asks the
 * subclass for each control's calculations and lets fillDependencies complete their dependency
 * lists. It then orders them so each comes after the ones it depends on. When values change,
 * onValueUpdated or onValuesUpdated selects the calculations whose dependency list contains the
 * changed control ids and passes each to the subclass's recalculate with its listener.
 * onValueUpdated, onValuesUpdated and recalculateAll throw IllegalStateException until init has
 * run. While disabled, value updates are ignored but recalculateAll still runs.
 */
package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class FormulasManagerBase {
    private final static String TAG = FormulasManagerBase.class.getSimpleName();

    private List<SnappiiButton> buttons = new ArrayList<>();
    private boolean enabled;
    private boolean isInitialized = false;
    private List<Calculation> calculations = new ArrayList<>();

    /**
     * Copies both lists into new lists, so the two managers share the same SnappiiButton and
     * Calculation objects but not the lists. The initialized flag is copied too, so a copy of an
     * initialized manager needs no further init.
     */
    public FormulasManagerBase(FormulasManagerBase copyFrom) {
        this.buttons.addAll(copyFrom.buttons);
        this.enabled = copyFrom.enabled;
        this.isInitialized = copyFrom.isInitialized;
        this.calculations.addAll(copyFrom.calculations);
    }

    public FormulasManagerBase(Collection<SnappiiButton> buttons) {
        this.buttons.addAll(buttons);
    }

    /**
     * Sets the flag and clears earlier calculations first, so calling init again rebuilds the list
     * from scratch. A control for which getCalculationsFor returns null contributes nothing.
     */
    protected void init() {
        isInitialized = true;
        getCalculations().clear();
        for (SnappiiButton button : buttons) {
            List<? extends Calculation> buttonCalculations = getCalculationsFor(button);
            if (buttonCalculations != null) {
                for (Calculation calculation : buttonCalculations) {
                    fillDependencies(calculation);
                }

                getCalculations().addAll(buttonCalculations);
            }
        }
        postprocessCalculations();
    }

    protected List<Calculation> getCalculations() {
        return calculations;
    }

    protected void fillDependencies(Calculation calculation) {
    }

    /**
     * A linear scan over all calculations. The result keeps their current, sorted order.
     */
    protected List<Calculation> getDependedCalculations(final String controlId) {
        Collection<Calculation> filter = Collections2.filter(getCalculations(), new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation input) {
                return input.getDependsOn().contains(controlId);
            }
        });
        return Lists.newArrayList(filter);
    }

    /**
     * When sorting fails on unresolved dependencies, the unsorted list is kept.
     */
    protected void postprocessCalculations() {
        List<Calculation> sortedCalculations = sortCalculations(getCalculations());
        if (sortedCalculations != null) {
            calculations = sortedCalculations;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onValueUpdated(SValue value) {
        checkInitialized();

        if (!enabled) {
            return;
        }

        String updatedControlId = value.getControlId();
        List<Calculation> dependens = getDependedCalculations(updatedControlId);
        Log.d(TAG, "To recalculate " + dependens.size());
        recalculate(dependens);
    }

    public void onValuesUpdated(Collection<SValue> updatedValues) {
        checkInitialized();

        if (!enabled) {
            return;
        }

        // Duplicates are not removed, so a calculation that depends on two of the updated controls
        // is recalculated twice.
        List<Calculation> calculations = new ArrayList<>();
        for (SValue sValue : updatedValues) {
            calculations.addAll(getDependedCalculations(sValue.getControlId()));
        }
        recalculate(calculations);
    }

    protected abstract List<? extends Calculation> getCalculationsFor(SnappiiButton button);

    protected List<SnappiiButton> getButtons() {
        return buttons;
    }

    protected void recalculate(List<? extends Calculation> calculations) {
        checkInitialized();

        for (Calculation calculation : calculations) {
            recalculate(calculation, getCalculationListener());
        }
    }

    protected abstract CalculationListener getCalculationListener();

    protected abstract void recalculate(Calculation calculation, FormulasManagerBase.CalculationListener calculationListener);

    public void recalculateAll() {
        checkInitialized();
        recalculate(getCalculations());
    }

    protected abstract void notifyValueRecalculated(Calculation calculation, String value);

    /**
     * Only "true" and "false", in any letter case, count as a value, and that value is then
     * flipped when the formula is inverted. For example, "TRUE" with an inverted formula gives
     * false. Null, empty or "yes" give false whatever the inversion.
     */
    protected Boolean getBooleanFormulaResult(String value, Formula formula) {
        boolean resultValue;
        boolean hasValue = "false".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
        resultValue = hasValue ? Boolean.valueOf(value) ^ formula.isInverted() : false;
        return resultValue;
    }

    // Orders calculations so that each one comes after the calculations it depends on;
    // returns null when some dependencies cannot be resolved.
    protected List<Calculation> sortCalculations(List<Calculation> calculations) {
        List<Calculation> result = new LinkedList<>();
        List<Calculation> temp = new LinkedList<>();
        Set<String> calculatedDepends = new HashSet<>();
        temp.addAll(calculations);
        // A stable sort by goal in enum declaration order, so within one pass default values are
        // placed before values, item lists, enabling and showing. Every calculation must have a
        // goal set.
        Collections.sort(temp, new CalculationsSequenceComparator());
        // Plain controls count as already known. Calculated fields become known only once their
        // own calculation has been placed.
        for (SnappiiButton button : buttons) {
            if (!(button instanceof CalculatedField)) {
                calculatedDepends.add(button.getControlId());
            }
        }
        // Each pass moves every calculation whose dependencies are all known. With plain control
        // A, B depending on A, and C depending on B, listed as C then B, pass one places B and
        // pass two places C, giving B, C. Because prevSize starts at Integer.MAX_VALUE, a first
        // pass that places nothing is caught only after the second pass, and the result is then
        // null. An empty input returns an empty list.
        int prevSize = Integer.MAX_VALUE;
        while (!temp.isEmpty()) {
            Iterator<Calculation> calculationIter = temp.iterator();
            while (calculationIter.hasNext()) {
                final Calculation calc = calculationIter.next();
                if (calculatedDepends.containsAll(calc.getDependsOn())) {
                    result.add(calc);
                    calculatedDepends.add(calc.getControlId());
                    calculationIter.remove();
                }
            }
            if (prevSize == result.size()) {
                Log.e(TAG, "Some formulas has unresolved dependencies");
                result = null;
                break;
            }
            prevSize = result.size();
        }
        return result;
    }

    private void checkInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("Formulas manager is not initialized");
        }
    }

    public enum CalculationGoal {
        DEFAULT_VALUE,
        VALUE,
        ITEM_LIST_VALUE,
        ENABLE,
        SHOW
    }

    public interface CalculationListener {
        void calculationFinished(Calculation calculation, String value);
    }

    /**
     * One formula to evaluate for the control named by controlId. Other calculations list that
     * control id in dependsOn to run after this one.
     */
    public static class Calculation {

        private List<String> dependsOn = new ArrayList<>();
        private String controlId;
        private Formula formula;
        private CalculationGoal goal;
        private boolean auto;

        public List<String> getDependsOn() {
            return dependsOn;
        }

        public void setDependsOn(List<String> dependsOn) {
            this.dependsOn = dependsOn;
        }

        public String getControlId() {
            return controlId;
        }

        public void setControlId(String controlId) {
            this.controlId = controlId;
        }

        public CalculationGoal getGoal() {
            return goal;
        }

        public void setGoal(CalculationGoal goal) {
            this.goal = goal;
        }

        public Formula getFormula() {
            return formula;
        }

        public void setFormula(Formula formula) {
            this.formula = formula;
        }
    }

    private static class CalculationsSequenceComparator implements Comparator<Calculation> {
        @Override
        public int compare(Calculation lhs, Calculation rhs) {
            return lhs.getGoal().compareTo(rhs.getGoal());
        }
    }
}
