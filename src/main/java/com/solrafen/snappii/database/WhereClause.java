/*
 * Turns a flat list of WhereItem filter rows into a boolean formula, then either evaluates it
 * against one record or writes it into an ORMLite Where. build must run first. makeInfixNotation
 * interleaves operands, brackets and the AND/OR joiners taken from each row's comparator.
 * makePolishNotation then reorders them into postfix with a shunting-yard pass driven by the
 * priorities map. getResult and makeWhereForOrm both read that postfix list left to right as a
 * stack program, so both see the same grouping.
 */
package com.solrafen.snappii.database;

import com.j256.ormlite.stmt.Where;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.WhereClause.FormulaItem.ItemType;
import com.solrafen.snappii.database.orm.DataSourceRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

class WhereClause {
	/**
	 * Postfix form produced by build and read by getResult and makeWhereForOrm; null until build
	 * or setFormula runs.
	 */
	private List<FormulaItem> formula;
	private List<FormulaItem> infixFormula;
	private List<WhereItem> queryItems;
	/**
	 * Operator precedence where the smaller number binds tighter: AND (1) is grouped before OR
	 * (2).
	 */
	HashMap<String, Integer> priorities = new HashMap<String, Integer>();

	public List<FormulaItem> getFormula() {
		return formula;
	}

	public void setFormula(List<FormulaItem> formula) {
		this.formula = formula;
	}

	public List<FormulaItem> getInfixFormula() {
		return infixFormula;
	}

	//сборка
	public void build(List<WhereItem> queryItems) {

		// Refilled on every build, so the map holds exactly these two keys and any other
		// comparator string has no entry.
		priorities.clear(); //очистить
		priorities.put("OR", 2); 
		priorities.put("AND", 1);

		this.queryItems = queryItems;
		
		List<FormulaItem> infixFormula = makeInfixNotation(queryItems); //преобразовать в инфиксную нотацию
		List<FormulaItem> polishFormula = makePolishNotation(infixFormula); //преобразовать в Обратную польскую запись
		//задать значения
		formula = polishFormula;
		this.infixFormula = infixFormula;
	}

	private List<FormulaItem> makePolishNotation(List<FormulaItem> infixFormula) {
		List<FormulaItem> polishFormula = new ArrayList<FormulaItem>();
		// Serves as the output list: operands and popped operators both go here in postfix order.
		Queue<FormulaItem> operandsQueue = new LinkedList<FormulaItem>(); 
		Stack<FormulaItem> operatorsStack = new Stack<FormulaItem>();
		for (FormulaItem item : infixFormula) {
			if (item.type == ItemType.OPERAND) {
				operandsQueue.add(item);
			} else if (item.type == ItemType.OPERATOR) {
				// Pops earlier operators whose priority number is not above the incoming one,
				// stopping at an open bracket. For A OR B AND C, OR stays stacked when AND arrives
				// (1-2<0), giving A B C AND OR; for A AND B OR C, AND is popped first, giving A B
				// AND C OR.
				while (!operatorsStack.isEmpty()) {
					if (operatorsStack.peek().type == ItemType.LEFT_BRACKET) {
						break;
					}
					int compareResult = compareOperators(item, operatorsStack.peek());
					if (compareResult < 0) {
						break;
					}
					operandsQueue.add(operatorsStack.pop());
				}
				operatorsStack.push(item);
			} else if (item.type == ItemType.LEFT_BRACKET) {
				operatorsStack.push(item);
			} else if (item.type == ItemType.RIGHT_BRACKET) {
				while (!operatorsStack.isEmpty() && operatorsStack.peek().type != ItemType.LEFT_BRACKET) {
					operandsQueue.add(operatorsStack.pop());
				}
				if (operatorsStack.isEmpty()) {
					throw new IllegalArgumentException("Unbalanced brackets");
				}
				operatorsStack.pop();
			}
		}

		polishFormula.addAll(operandsQueue);

		// Operators still stacked are appended from the top down, after everything already output.
		while (!operatorsStack.isEmpty()) {
			polishFormula.add(operatorsStack.pop());
		}
		return polishFormula;
	}

	/**
	 * Zero or positive means the incoming operator does not bind tighter than the stacked one, so
	 * the stacked one is popped; both operator strings must be keys of priorities because the
	 * Integers are unboxed.
	 */
	private int compareOperators(FormulaItem first, FormulaItem second) {
		Integer firstPriority = priorities.get(first.operator);
		Integer secondPriority = priorities.get(second.operator);
		return firstPriority - secondPriority;
	}

	/**
	 * Each non-bracket row becomes an operand. Each row except the last, unless it is an open
	 * bracket or is followed by a close bracket, also emits an operator from its own comparator,
	 * joining it to the next row; rows A(AND), (, B(OR), C, ) give A AND ( B OR C ).
	 */
	private List<FormulaItem> makeInfixNotation(List<WhereItem> queryItems) {
		List<FormulaItem> infixFormula = new ArrayList<FormulaItem>();
		for (int i = 0; i < queryItems.size(); i++) {
			WhereItem queryItem = queryItems.get(i);
			if (queryItem.getCondition() != AdvancedSearchCondition.LEFT_BRACKET
					&& queryItem.getCondition() != AdvancedSearchCondition.RIGHT_BRACKET) {
				infixFormula.add(FormulaItem.makeOperand(queryItem));
			}
			if (queryItem.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
				infixFormula.add(FormulaItem.makeLeftBracket(queryItem));
			}
			if (queryItem.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
				infixFormula.add(FormulaItem.makeRightBracket(queryItem));
			}
			if (i < queryItems.size() - 1
					&& queryItem.getCondition() != AdvancedSearchCondition.LEFT_BRACKET
					&& queryItems.get(i + 1).getCondition() != AdvancedSearchCondition.RIGHT_BRACKET) {
				infixFormula.add(FormulaItem.makeOperator(queryItem));
			}
		}
		return infixFormula;
	}

	/**
	 * Each operand looks up the record's value by field id and pushes whether it passes
	 * LocalDSComparisonHelper's test; each operator pops two results and pushes their OR or AND.
	 * Exactly one value must remain, and an empty formula makes the first pop throw
	 * EmptyStackException.
	 */
	public Boolean getResult(DataSourceRecord r) throws Exception {
		
		Stack<Boolean> stack = new Stack<Boolean>();
		for (FormulaItem item : formula) {
			if (item.type == ItemType.OPERAND) {
				String fieldId = item.queryItem.getField().getId();
				String fieldValue = r.getDataMap().get(fieldId);
				boolean passed = LocalDSComparisonHelper.rowWasPassedFilterItem(fieldValue,
						item.queryItem);
				stack.push(passed);
			} else if (item.type == ItemType.OPERATOR) {
				Boolean operand1 = stack.pop();
				Boolean operand2 = stack.pop();
				if (item.operator.equals("OR")) {
					operand1 |= operand2;
				} else if (item.operator.equals("AND")) {
					operand1 &= operand2;
				} else {
					throw new Exception("Invalid formula");
				}
				stack.push(operand1);
			}
		}
		Boolean value = stack.pop();
		if (!stack.isEmpty()) {
			throw new Exception("Invalid result");
		}
		return value;
	}

	//конструктор для Orm
	public <T> Where<T, Integer> makeWhereForOrm(Where<T, Integer> where) throws SQLException {
		for (FormulaItem formulaItem: formula) {
			if (formulaItem.type == ItemType.OPERAND) {
				String fieldId = formulaItem.queryItem.getField().getId();
				String singleValue = formulaItem.queryItem.getQueryVarValue("single");
				switch (formulaItem.queryItem.getCondition()) {
					case EQUALS:
						where.eq(fieldId, singleValue);
						break;
					case NOT_EQUALS:
						where.ne(fieldId, singleValue);
						break;
					// Ordering comparisons parse the value as a double, so a non-numeric value
					// throws NumberFormatException.
					case LESS:
						where.lt(fieldId, Double.valueOf(singleValue));
						break;
					case GREATER:
						where.gt(fieldId, Double.valueOf(singleValue));
						break;
					case LESS_OR_EQUAL:
						where.le(fieldId,Double.valueOf(singleValue));
						break;
					case GREATER_OR_EQUAL:
						where.ge(fieldId, Double.valueOf(singleValue));
						break;
					// The value is wrapped in % wildcards for LIKE; not() negates the like clause
					// that follows it.
					case CONTAINS:
						where.like(fieldId, "%" + singleValue + "%");
						break;
					case DOES_NOT_CONTAIN:
						where.not().like(fieldId, "%" + singleValue + "%");
						break;
					// These conditions add no clause.
					case DEFAULT_VALUE:
						break;
					case LEFT_BRACKET:
						break;
					case RIGHT_BRACKET:
						break;
					// Range and distance conditions are rejected and abort building the whole
					// Where.
					case RANGE:
					case BEYOND_X_MILES:
					case WITHIN_X_MILES:
						throw new UnsupportedOperationException("Not implemented such where clauses");
					default:
						throw new IllegalArgumentException("Invalid formula");
				}

			} else if (formulaItem.type == ItemType.OPERATOR) {
				if (formulaItem.operator.equals("OR")) {
					where.or(2);
				} else if (formulaItem.operator.equals("AND")) {
					where.and(2);
				} else {
					throw new IllegalArgumentException("Invalid formula");
				}
			}
		}
		return where;
	}
	
	/**
	 * One token of the formula. Operand and bracket items carry only their source row; operators
	 * also copy the row's comparator into operator.
	 */
	public static class FormulaItem {
		public enum ItemType {
			OPERAND,
			OPERATOR,
			LEFT_BRACKET,
			RIGHT_BRACKET,
		}
		public  String operator;
		public  ItemType type;
		public  AdvancedSearchCondition condition;
		public  WhereItem queryItem;

		public static FormulaItem makeOperand(WhereItem item) {
			FormulaItem result = new FormulaItem();
			result.type = ItemType.OPERAND;
			result.queryItem = item;
			return result;
		}

		public static FormulaItem makeOperator(WhereItem item) {
			FormulaItem result = new FormulaItem();
			result.type = ItemType.OPERATOR;
			result.operator = item.getComparator();
			result.queryItem = item;
			return result;
		}

		public static FormulaItem makeLeftBracket(WhereItem item) {
			FormulaItem result = new FormulaItem();
			result.type = ItemType.LEFT_BRACKET;
			result.queryItem = item;
			return result;
		}

		public static FormulaItem makeRightBracket(WhereItem item) {
			FormulaItem result = new FormulaItem();
			result.type = ItemType.RIGHT_BRACKET;
			result.queryItem = item;
			return result;
		}
		
	}
}
