/*
 * Decides whether each tab is shown by evaluating its viewing formula as a boolean and passing the
 * result to a listener. Each tab button with a viewing formula yields one SHOW calculation.
 * Evaluation runs synchronously through the formulas engine. This class is its own calculation
 * callback: it converts the string result and forwards it with the control id. A separate check
 * tells whether any of these formulas refers to the subscription status.
 */
package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.ui.view.FormulasManagerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabsVisibilityManager extends FormulasManagerBase implements FormulasManagerBase.CalculationListener {

    public interface Listener {
        void showRecalculated(String controlId, boolean show);
    }

    private Listener listener;

    public TabsVisibilityManager(List<SnappiiButton> tabs) {
        super(tabs);
        init();
    }

    @Override
    protected void fillDependencies(Calculation calculation) {
    }

    /**
     * Only TAB buttons that carry a viewing formula produce a calculation, returned as a
     * one-element list; any other button gets null rather than an empty list.
     */
    @Override
    protected List<? extends Calculation> getCalculationsFor(SnappiiButton it) {
        if (it.getControlView() == SnappiiButton.ControlView.TAB && it.getViewingFormula() != null) {
            Calculation calc = new Calculation() ;
            calc.setGoal(CalculationGoal.SHOW) ;
            calc.setFormula(it.getViewingFormula()) ;
            calc.setControlId(it.getControlId()) ;

            List<Calculation> calculations = new ArrayList<Calculation>() ;
            calculations.add(calc) ;

            return calculations;
        }

        return null;
    }

    @Override
    protected void recalculate(Calculation calculation, CalculationListener callback) {
        String formula = calculation.getFormula().getFormula();
        String result = FormulasEngine.executeExpression(formula, DataType.BOOLEAN);
        callback.calculationFinished(calculation, result);
    }

    @Override
    protected void notifyValueRecalculated(Calculation calculation, String result) {
        // Nothing is reported when no listener is set, or when the result cannot be read as a
        // boolean.
        if (listener != null) {
            Boolean value = getBooleanFormulaResult(result, calculation.getFormula());
            if (value != null)
                listener.showRecalculated(calculation.getControlId(), value);
        }
    }

    @Override
    protected CalculationListener getCalculationListener() {
        return this;
    }

    @Override
    public void calculationFinished(Calculation calculation, String result) {
        notifyValueRecalculated ( calculation, result ) ;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns true as soon as one calculation's formula contains text of the form
     * <currentSubscription.status>, matched without regard to case; returns false when there are
     * no calculations.
     */
    public boolean hasFormulaWithIap() {
        Pattern pattern = Pattern.compile("(?i)\\<currentSubscription.status\\>") ;
        for (Calculation calculation : getCalculations() ) {
            String text = calculation.getFormula().getFormula() ;
            Matcher matcher = pattern.matcher(text);
            if ( matcher.find() )
                return true ;
        }

        return false ;
    }
}
