/*
 * parseAggregates turns a JSON object or array into an ordered map, parsing each text with
 * AggregateFunction.fromString. add skips NONE functions and stamps each kept function with its
 * column name. toJsonAggregateFunctions writes the map back as column-to-text pairs, and equality
 * compares the maps.
 */
package com.solrafen.snappii.utils;

import com.google.gson.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A chart's aggregations: result column to function, {"price":"SUM(<price>)"} in the config and
 * in the request; an array of "NAME(field)" texts names each column after its field.
 */
public class Aggregates implements Serializable {
	/**
	 * Insertion order keeps the config's order in the JSON sent out. A repeated column replaces
	 * the earlier function but keeps the earlier position.
	 */
	private final LinkedHashMap<String, AggregateFunction> aggregateFunctions = new LinkedHashMap<String, AggregateFunction>();

	public static Aggregates parseAggregates(JsonElement json) {
		Aggregates aggregates = new Aggregates();
		// Any other JSON kind gives an empty result.
		if (json.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
				aggregates.add(entry.getKey(), AggregateFunction.fromString(entry.getValue().getAsString()));
			}
		} else if (json.isJsonArray()) {
			for (JsonElement element : json.getAsJsonArray()) {
				AggregateFunction function = AggregateFunction.fromString(element.getAsString());
				// Each column is named after its field, so "SUM(<price>)" becomes column "price".
				// Two "COUNT()" entries both map to "" and only the later one remains.
				aggregates.add(function.getAffectedField(), function);
			}
		}
		return aggregates;
	}

	private void add(String fieldName, AggregateFunction function) {
		// Texts that parse to NONE, such as unmatched ones, are dropped.
		if (function.getFunctionType() != DataSourceEnums.AggregateFunctionType.NONE) {
			// The function is changed in place so that its fieldName equals its key.
			function.setFieldName(fieldName);
			aggregateFunctions.put(fieldName, function);
		}
	}

	public Map<String, AggregateFunction> getAggregateFunctions() {
		return aggregateFunctions;
	}

	public JSONObject toJsonAggregateFunctions() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, AggregateFunction> entry : aggregateFunctions.entrySet()) {
			// The text is rebuilt rather than copied, so {"total":"sum(price)"} is sent as
			// {"total":"SUM(<price>)"}.
			json.put(entry.getKey(), entry.getValue().toString());
		}
		return json;
	}

	@Override
	public boolean equals(Object o) {
		// Map equality ignores order: two instances are equal when the same columns hold equal
		// functions.
		return this == o || (o instanceof Aggregates && aggregateFunctions.equals(((Aggregates) o).aggregateFunctions));
	}

	@Override
	public int hashCode() {
		return aggregateFunctions.hashCode();
	}
}
