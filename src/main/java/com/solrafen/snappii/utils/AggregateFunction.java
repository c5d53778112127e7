package com.solrafen.snappii.utils;

import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An aggregate over a data source, written "NAME(field)" as in the config ("SUM(<price>)",
 * "COUNT()"); the server gets the same text. A name that is no standard function is CUSTOM.
 * fieldName is the result column: the aggregations key, or else the affected field.
 */
public class AggregateFunction implements Serializable {
	private static final Pattern FORMAT = Pattern.compile("^\\s*([^()\\s]+)\\s*(?:\\((.*)\\))?\\s*$");

	private DataSourceEnums.AggregateFunctionType functionType;
	private String name;
	private String affectedField;
	private String fieldName;

	private AggregateFunction(DataSourceEnums.AggregateFunctionType functionType, String name, String affectedField) {
		this.functionType = functionType;
		this.name = name;
		this.affectedField = affectedField;
		this.fieldName = affectedField;
	}

	public static AggregateFunction none() {
		return new AggregateFunction(DataSourceEnums.AggregateFunctionType.NONE, "", "");
	}

	public static AggregateFunction fromString(String text) {
		Matcher matcher = FORMAT.matcher(StringUtils.defaultString(text));
		if (!matcher.matches()) {
			return none();
		}
		String name = matcher.group(1);
		String field = StringUtils.defaultString(matcher.group(2)).replace("<", "").replace(">", "").trim();
		DataSourceEnums.AggregateFunctionType type = DataSourceEnums.AggregateFunctionType.CUSTOM;
		for (DataSourceEnums.AggregateFunctionType t : DataSourceEnums.AggregateFunctionType.values()) {
			if (t.name().equalsIgnoreCase(name)) {
				type = t;
			}
		}
		if (type == DataSourceEnums.AggregateFunctionType.NONE) {
			return none();
		}
		return new AggregateFunction(type, type == DataSourceEnums.AggregateFunctionType.CUSTOM ? name : type.name(), field);
	}

	public DataSourceEnums.AggregateFunctionType getFunctionType() {
		return functionType;
	}

	public String getAffectedField() {
		return affectedField;
	}

	public String getFieldName() {
		return fieldName;
	}

	void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * The data-source type of the result: numeric for COUNT, SUM and AVG, text for CUSTOM without a
	 * field, else the affected field's type; null when the data source lacks that field.
	 */
	public String getFieldType(DataSource dataSource) {
		switch (functionType) {
			case COUNT:
			case SUM:
			case AVG:
				return "numeric";
			default:
				if (StringUtils.isEmpty(affectedField)) {
					return functionType == DataSourceEnums.AggregateFunctionType.CUSTOM ? "text" : "numeric";
				}
				DataField field = dataSource != null ? dataSource.getFieldById(affectedField) : null;
				return field != null ? field.getFieldType() : null;
		}
	}

	@Override
	public String toString() {
		return functionType == DataSourceEnums.AggregateFunctionType.NONE ? ""
				: name + "(" + (StringUtils.isEmpty(affectedField) ? "" : "<" + affectedField + ">") + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AggregateFunction)) return false;
		AggregateFunction that = (AggregateFunction) o;
		return functionType == that.functionType && name.equals(that.name)
				&& affectedField.equals(that.affectedField) && StringUtils.equals(fieldName, that.fieldName);
	}

	@Override
	public int hashCode() {
		int result = functionType.hashCode();
		result = 31 * result + name.hashCode();
		result = 31 * result + affectedField.hashCode();
		result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
		return result;
	}
}
