/*
 * Builds calculations that give each control its default-value formula, extending
 * ControlValueFormulasManager. Also offers a helper that finds which controls still lack a value.
 * Calculations are built one control at a time in getCalculationsFor. Only the list-based
 * constructor runs init; the copy constructor leaves setup to the parent copy.
 */
package com.solrafen.snappii.ui.view;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.interfaces.HasDefaultValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultValueFormulasManager extends ControlValueFormulasManager {

	public DefaultValueFormulasManager(List<SnappiiButton> controlList, SFormValue formValue) {
		super(controlList, formValue);
		init();
	}

	public DefaultValueFormulasManager(DefaultValueFormulasManager copyFrom) {
		super(copyFrom);
	}

	@Override
	protected List<? extends Calculation> getCalculationsFor(SnappiiButton button) {
		// Stays null rather than an empty list when the control has no default value or its
		// formula is empty.
		List<Calculation> defaultCalculations = null;
		if (button instanceof HasDefaultValue) {
			HasDefaultValue controlWithDefaultValue = (HasDefaultValue) button;
			String controlId = button.getControlId();
			String formula = controlWithDefaultValue.getDefaultValue();
			if (!StringUtils.isEmpty(formula)) {
				defaultCalculations = new ArrayList<>();

				Calculation calculation = new Calculation();
				Formula valueFormula = new Formula(formula);
				calculation.setControlId(controlId);
				calculation.setFormula(valueFormula);
				calculation.setGoal(CalculationGoal.DEFAULT_VALUE);

				fillDependencies(calculation);

				// fillDependencies does nothing here, so the dependency list is whatever
				// Calculation starts with. The calculation is kept only when that list is empty,
				// so the result holds at most one element.
				if (calculation.getDependsOn().isEmpty()) {
					defaultCalculations.add(calculation);
				}
			}
		}
		return defaultCalculations;
	}

	@Override
	protected void fillDependencies(Calculation calculation) {

	}

	/**
	 * Example: controls A, B and C with values only for B return A and C. Each control is checked
	 * against every value, so the cost grows with the product of both sizes.
	 */
	public static List<SnappiiButton> getControlsWithoutValues(Collection<SnappiiButton> controls,
			List<SValue> values) {
		List<SnappiiButton> defatultValueControls = new ArrayList<>(controls);
		for (final SnappiiButton control : controls) {
			boolean hasValue = !Collections2.filter(values, new Predicate<SValue>() {
				@Override
				public boolean apply(SValue sValue) {
					return sValue.getControlId().equals(control.getControlId());
				}
			}).isEmpty();
			if (hasValue) {
				defatultValueControls.remove(control);
			}
		}
		return defatultValueControls;
	}

}
