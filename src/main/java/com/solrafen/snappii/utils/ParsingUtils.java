/*
 * Turns a control's JSON search and sort options into ServerSearchConditions and
 * ServerSortConditions. Search conditions keep their operands raw, placeholders included.
 * replaceVariables makes a filled-in copy from searchFilterValues and from user and device tags,
 * and both isFilterReady and assignToQuery work on such a copy. So searchFilterValues must be
 * filled before either is called. Request parameters are read by parseRequestParams, not by
 * parseServerConditions.
 */
package com.solrafen.snappii.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.values.SValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Reads the server filter and sort of a data-source control. They are written like the request
 * clauses they become:
 * listSearchOptions {"alwaysApply":b, "where":[{"fieldId","operator","value","comparator",
 * "to","distance","location","distanceUnit","isRequired"}], "requestParams":{name:value}} and
 * listSortOptions {"alwaysApply":b, "orderBy":[{"fieldId","operator":"ASC"|"DESC"}]}.
 * Values may name form controls as <Name> (or <current.Field>, <parent.Field>); those are the
 * filter variables, filled in from searchFilterValues. User and device tags are filled in too.
 */
public class ParsingUtils {

	public static class ServerSearchConditions implements Serializable {
		/**
		 * Keyed by the same names getVariables reports, the first group of each
		 * FormulasEngine.variablesPattern match.
		 */
		public HashMap<String, SValue> searchFilterValues = new HashMap<String, SValue>();
		public List<WhereItem> whereItems = new ArrayList<WhereItem>();
		/**
		 * The methods below also accept null here.
		 */
		public List<ServerRequestParam> requestParams = new ArrayList<ServerRequestParam>();
		public boolean isAlwaysApply;

		/**
		 * Returns names in first-seen order without duplicates, taken from all where operands and
		 * request parameter values; names starting with user. or device. are left out, so
		 * readiness never waits on them.
		 */
		public List<String> getVariables() {
			List<String> variables = new ArrayList<String>();
			for (WhereItem item : whereItems) {
				for (String value : item.getQueryVars().values()) {
					addVariables(value, variables);
				}
			}
			if (requestParams != null) {
				for (ServerRequestParam param : requestParams) {
					addVariables(param.getValue(), variables);
				}
			}
			return variables;
		}

		/**
		 * Every variable has a value and every required condition has its operands.
		 */
		public boolean isFilterReady() {
			// A missing map or any absent entry returns false before any operand is checked.
			for (String variable : getVariables()) {
				if (searchFilterValues == null || searchFilterValues.get(variable) == null) {
					return false;
				}
			}
			// Readiness is judged on the filled copy, so operands count after substitution;
			// service items are not checked.
			for (WhereItem item : replaceVariables().whereItems) {
				if (!item.isServiceItem() && !item.isReadyForSearch(true)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * A copy with variables and tags replaced by their values; this object stays as it is.
		 */
		public ServerSearchConditions replaceVariables() {
			ServerSearchConditions result = new ServerSearchConditions();
			// The filter map is shared with this object, not copied.
			result.searchFilterValues = searchFilterValues;
			result.isAlwaysApply = isAlwaysApply;
			for (WhereItem item : whereItems) {
				HashMap<String, String> vars = new HashMap<String, String>();
				for (Map.Entry<String, String> entry : item.getQueryVars().entrySet()) {
					vars.put(entry.getKey(), replace(entry.getValue()));
				}
				// The copy keeps the field, condition, comparator and required flag; only the
				// operand texts change.
				WhereItem copy = new WhereItem(item.getField(), item.getCondition(), vars, item.getComparator());
				copy.setRequired(item.isRequired());
				result.whereItems.add(copy);
			}
			if (requestParams != null) {
				for (ServerRequestParam param : requestParams) {
					result.requestParams.add(new ServerRequestParam(param.getName(), replace(param.getValue())));
				}
			}
			return result;
		}

		/**
		 * Puts the filled-in conditions and request parameters on the query. Optional conditions
		 * left without operands are dropped.
		 */
		public SelectDataQuery assignToQuery(SelectDataQuery query) {
			ServerSearchConditions replaced = replaceVariables();
			List<WhereItem> items = new ArrayList<WhereItem>();
			for (WhereItem item : replaced.whereItems) {
				// Service items are kept whatever their operands; other items must pass
				// isReadyForSearch(false), while isFilterReady runs the same check with true.
				if (item.isServiceItem() || item.isReadyForSearch(false)) {
					items.add(item);
				}
			}
			query.setWhereItems(items);
			query.setRequestParams(replaced.requestParams);
			return query;
		}

		private String replace(String value) {
			if (value == null) {
				return null;
			}
			String result = value;
			Matcher matcher = FormulasEngine.variablesPattern.matcher(value);
			// Each placeholder that has an entry is swapped, an empty value becoming ""; one with
			// no entry stays as written. With City set to "Paris", "<City>, FR" becomes "Paris,
			// FR".
			while (matcher.find()) {
				SValue filterValue = searchFilterValues != null ? searchFilterValues.get(matcher.group(1)) : null;
				if (filterValue != null) {
					result = result.replace(matcher.group(0), filterValue.isEmpty() || filterValue.getTextValue() == null ? "" : filterValue.getTextValue());
				}
			}
			// User tags and then device tags are filled after the filter variables.
			result = UserLoginInfo.replaceUserTags(result, SnappiiApplication.getInstance().getUserInfo());
			return Utils.replaceDeviceTags(result);
		}

		private static void addVariables(String value, List<String> variables) {
			if (value == null) {
				return;
			}
			Matcher matcher = FormulasEngine.variablesPattern.matcher(value);
			while (matcher.find()) {
				String name = matcher.group(1);
				if (!name.startsWith("user.") && !name.startsWith("device.") && !variables.contains(name)) {
					variables.add(name);
				}
			}
		}
	}

	public static class ServerSortConditions implements Serializable {
		public List<SortOption> serverSortOptions = new ArrayList<SortOption>();
		public boolean alwaysApplyServerSortOptions;
	}

	/**
	 * Empty conditions when the options are missing.
	 */
	public static ServerSearchConditions parseServerConditions(JsonElement searchOptions, DataSource dataSource) {
		ServerSearchConditions conditions = new ServerSearchConditions();
		if (searchOptions == null || !searchOptions.isJsonObject()) {
			return conditions;
		}
		JsonObject json = searchOptions.getAsJsonObject();
		conditions.isAlwaysApply = getBoolean(json, "alwaysApply");
		JsonElement where = json.get("where");
		if (where != null && where.isJsonArray()) {
			for (JsonElement element : where.getAsJsonArray()) {
				// Each entry must be a JSON object; anything else throws from getAsJsonObject.
				conditions.whereItems.add(parseWhereItem(element.getAsJsonObject(), dataSource));
			}
		}
		return conditions;
	}

	private static WhereItem parseWhereItem(JsonObject json, DataSource dataSource) {
		String fieldId = getString(json, "fieldId");
		// With an id the data source does not know, or no data source, a new text field is made
		// with that id, or with "" when no id is given.
		DataField field = dataSource != null && fieldId != null ? dataSource.getFieldById(fieldId) : null;
		if (field == null) {
			field = new DataField();
			field.setId(fieldId != null ? fieldId : "");
			field.setFieldType("text");
		}
		AdvancedSearchCondition condition = AdvancedSearchCondition.fromServerOperator(getString(json, "operator"), field);
		String comparator = getString(json, "comparator");
		HashMap<String, String> vars = new HashMap<String, String>();
		// The "value" key goes under SINGLE, and the other keys keep their own names as variable
		// keys; absent or null keys add nothing.
		putVar(vars, WhereItem.SINGLE, json, "value");
		putVar(vars, WhereItem.TO, json, WhereItem.TO);
		putVar(vars, WhereItem.DISTANCE, json, WhereItem.DISTANCE);
		putVar(vars, WhereItem.LOCATION, json, WhereItem.LOCATION);
		putVar(vars, WhereItem.DISTANCE_UNIT, json, WhereItem.DISTANCE_UNIT);
		// The comparator is upper-cased, so "or" is stored as "OR"; a missing comparator means
		// COMPARATOR_AND.
		WhereItem item = new WhereItem(field, condition, vars, comparator != null ? comparator.toUpperCase() : WhereItem.COMPARATOR_AND);
		item.setRequired(getBoolean(json, "isRequired"));
		return item;
	}

	/**
	 * An empty list when the options carry no "requestParams" object.
	 */
	public static List<ServerRequestParam> parseRequestParams(JsonObject searchOptions, DataSource dataSource) {
		List<ServerRequestParam> params = new ArrayList<ServerRequestParam>();
		JsonElement json = searchOptions.get("requestParams");
		if (json != null && json.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
				// Each value is read as text, so the number 5 gives "5".
				params.add(new ServerRequestParam(entry.getKey(), entry.getValue().getAsString()));
			}
		}
		return params;
	}

	/**
	 * Each configured sort is checked; empty conditions when the options are missing.
	 */
	public static ServerSortConditions parseServerSortConditions(JsonElement sortOptions) {
		ServerSortConditions conditions = new ServerSortConditions();
		if (sortOptions == null || !sortOptions.isJsonObject()) {
			return conditions;
		}
		JsonObject json = sortOptions.getAsJsonObject();
		conditions.alwaysApplyServerSortOptions = getBoolean(json, "alwaysApply");
		JsonElement orderBy = json.get("orderBy");
		if (orderBy != null && orderBy.isJsonArray()) {
			JsonArray array = orderBy.getAsJsonArray();
			for (JsonElement element : array) {
				JsonObject item = element.getAsJsonObject();
				SortOption option = new SortOption();
				option.setFieldId(getString(item, "fieldId"));
				String sortType = getString(item, "operator");
				// A missing operator sorts ascending, and "desc" is stored as "DESC".
				option.setSortType(sortType != null ? sortType.toUpperCase() : "ASC");
				option.setChecked(true);
				conditions.serverSortOptions.add(option);
			}
		}
		return conditions;
	}

	private static void putVar(HashMap<String, String> vars, String var, JsonObject json, String key) {
		String value = getString(json, key);
		if (value != null) {
			vars.put(var, value);
		}
	}

	private static String getString(JsonObject json, String key) {
		JsonElement element = json.get(key);
		// Returns null for an absent key or JSON null; numbers and booleans come back as their
		// text.
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static boolean getBoolean(JsonObject json, String key) {
		JsonElement element = json.get(key);
		// An absent or null value counts as false.
		return element != null && !element.isJsonNull() && element.getAsBoolean();
	}
}
