package com.solrafen.snappii.config;

import com.solrafen.snappii.database.DataField;

/**
 * Conditions of a where item. The server names them by operator; on a location field "<" and ">"
 * compare the distance ("lat,lon:radius"), so they mean within and beyond.
 */
public enum AdvancedSearchCondition {
	DEFAULT_VALUE(""),
	EQUALS("="),
	NOT_EQUALS("!="),
	LESS("<"),
	GREATER(">"),
	LESS_OR_EQUAL("<="),
	GREATER_OR_EQUAL(">="),
	CONTAINS("contains"),
	DOES_NOT_CONTAIN("notContains"),
	RANGE("range"),
	WITHIN_X_MILES("<"),
	BEYOND_X_MILES(">"),
	LEFT_BRACKET("("),
	RIGHT_BRACKET(")");

	private final String operator;

	AdvancedSearchCondition(String operator) {
		this.operator = operator;
	}

	public static String getServerOperator(AdvancedSearchCondition condition) {
		return condition.operator;
	}

	/**
	 * The first condition with this operator; DEFAULT_VALUE when none has it.
	 */
	public static AdvancedSearchCondition getByOperator(String operator) {
		for (AdvancedSearchCondition condition : values()) {
			if (condition.operator.equalsIgnoreCase(operator)) {
				return condition;
			}
		}
		return DEFAULT_VALUE;
	}

	public static AdvancedSearchCondition fromServerOperator(String operator, DataField field) {
		AdvancedSearchCondition condition = getByOperator(operator);
		if (field != null && "location".equals(field.getFieldType())) {
			if (condition == LESS) {
				return WITHIN_X_MILES;
			} else if (condition == GREATER) {
				return BEYOND_X_MILES;
			}
		}
		return condition;
	}
}
