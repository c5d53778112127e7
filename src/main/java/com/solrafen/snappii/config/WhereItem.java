/*
 * Represents one condition of an advanced search. It holds the searched field, a condition, the
 * comparator joining it to the next condition, and the entered values in a map keyed by the
 * SINGLE/TO/DISTANCE/LOCATION/DISTANCE_UNIT constants. The two readiness checks decide whether
 * enough values are filled for the condition. `getWhereClauseItem` turns the item into JSON
 * objects carrying fieldId, operator, value and comparator, and splits a range into two objects.
 * `equals` and `hashCode` compare every stored part, including the value map and the required
 * flag.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.values.SLocationValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhereItem implements Serializable
{
	/**
	 * Map keys for `queryVars`. A range keeps its lower bound under SINGLE, not FROM, in every
	 * method shown.
	 */
	public static final String SINGLE = "single";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String DISTANCE = "distance";
	public static final String LOCATION = "location";
	public static final String DISTANCE_UNIT = "distanceUnit";

	private DataField field = null;

	private AdvancedSearchCondition condition = AdvancedSearchCondition.DEFAULT_VALUE;

	/**
	 * Values the user entered, keyed by the constants above; the map constructor replaces it with
	 * the caller's map itself, so later edits through either reference are shared.
	 */
	private HashMap<String, String> queryVars = new HashMap<>();

	/**
	 * Joins this condition to the one after it on the server; `getWhereClauseItem` upper-cases it.
	 */
	private String comparator = COMPARATOR_AND;

	private boolean isRequired = false;

	public WhereItem(DataField field)
	{
		this.field = field;
	}

	public WhereItem(DataField field, AdvancedSearchCondition condition, String value, @QueryComparator String comparator)
	{
		this.field = field;
		this.condition = condition;
		queryVars.put(SINGLE, value);
		this.comparator = comparator;
	}

	public WhereItem(DataField field, AdvancedSearchCondition condition, HashMap<String, String> value, @QueryComparator String comparator)
	{
		this.field = field;
		this.condition = condition;
		queryVars = value;
		this.comparator = comparator;
	}

	public DataField getField()
	{
		return field;
	}

	public void setField(DataField field)
	{
		this.field = field;
	}

	public AdvancedSearchCondition getCondition()
	{
		return condition;
	}

	public void setCondition(AdvancedSearchCondition condition)
	{
		this.condition = condition;
	}

	public String getQueryVarValue(@QueryVarType String type)
	{
		return queryVars.get(type);
	}

	public String getQuerySingleVarValue()
	{
		return queryVars.get(SINGLE);
	}

	/**
	 * Returns the value previously stored under that key, or null, as `HashMap.put` does.
	 */
	public String setQueryVarValue(@QueryVarType String type, String value)
	{
		return queryVars.put(type, value);
	}

	private String getOperator()
	{
		return AdvancedSearchCondition.getServerOperator(condition);
	}

	/**
	 * RANGE needs both bounds. The distance conditions need distance, location and unit.
	 * DEFAULT_VALUE is never ready. Any other condition needs only the SINGLE value.
	 */
	public boolean isFullReady()
	{
		boolean fullReady = false;
		if (condition.equals(AdvancedSearchCondition.RANGE))
		{
			String to = queryVars.get(TO);
			String from = queryVars.get(SINGLE);
			if (StringUtils.isNotEmpty(to) && StringUtils.isNotEmpty(from))
			{
				fullReady = true;
			}
			else
			{
				fullReady = false;
			}
		}
		else if (condition.equals(AdvancedSearchCondition.WITHIN_X_MILES) || condition.equals(AdvancedSearchCondition.BEYOND_X_MILES))
		{
			String distance = queryVars.get(DISTANCE);
			String location = queryVars.get(LOCATION);
			String distanceUnit = queryVars.get(DISTANCE_UNIT);
			if (StringUtils.isNotEmpty(distance) && StringUtils.isNotEmpty(location) && StringUtils.isNotEmpty(distanceUnit))
			{
				fullReady = true;
			}
			else
			{
				fullReady = false;
			}
		}
		else if (!condition.equals(AdvancedSearchCondition.DEFAULT_VALUE))
		{
			fullReady = StringUtils.isNotEmpty(queryVars.get(SINGLE));
		}
		return fullReady;
	}

	/**
	 * Bracket items group conditions and carry no field value of their own.
	 */
	public boolean isServiceItem()
	{

		return (condition == AdvancedSearchCondition.LEFT_BRACKET || condition == AdvancedSearchCondition.RIGHT_BRACKET);
	}

	/**
	 * Non-range conditions produce one JSON object. A field of type "location" must have LOCATION
	 * and DISTANCE set, or parsing and `replace` fail on null.
	 */
	public JSONArray getWhereClauseItem() throws JSONException
	{
		JSONArray whereClauseItem = new JSONArray();
		if (!condition.equals(AdvancedSearchCondition.RANGE))
		{
			JSONObject object = new JSONObject();
			object.put("fieldId", field.getId());
			object.put("operator", getOperator());
			object.put("comparator", comparator.toUpperCase());
			whereClauseItem.put(object);
			if (field.getFieldType().equals("location"))
			{
				SLocationValue loc = LocationUtils.parseLocation(queryVars.get(LOCATION), null);
				// "%f" follows the default locale and can write "51,500000", so commas are turned
				// back into dots. Example: 51.5 and -0.12 with distance "2,5" in miles give value
				// "51.500000,-0.120000:2.5".
				String lat = String.format("%f", loc.getLatitude()).replace(",", ".");
				String lon = String.format("%f", loc.getLongitude()).replace(",", ".");
				String r = queryVars.get(DISTANCE).replace(",", ".");
				String distanceUnit = queryVars.get(DISTANCE_UNIT);
				// The server value is always in miles, so a kilometre distance is converted with
				// `DistanceUtils.km2mi` first.
				if ("Kilometers".equals(distanceUnit))
				{
					r = String.valueOf(DistanceUtils.km2mi(Double.valueOf(r)));
				}
				String fieldValue = String.format("%s,%s:%s", lat, lon, r);
				object.put("value", fieldValue);
			}
			else
			{
				String fieldValue = queryVars.get(SINGLE);
				object.put("value", fieldValue);
			}

		}
		else
		{
			// A range becomes two conditions, value >= from and value <= to. The first is tied
			// with a fixed "AND" so both bounds apply, and only the second carries this item's
			// comparator to the next condition.
			String from = queryVars.get(SINGLE);
			String to = queryVars.get(TO);

			JSONObject object = new JSONObject();
			object.put("fieldId", field.getId());
			object.put("operator", ">=");
			object.put("value", from);
			object.put("comparator", "AND");
			whereClauseItem.put(object);

			JSONObject object5 = new JSONObject();
			object5.put("fieldId", field.getId());
			object5.put("operator", "<=");
			object5.put("value", to);
			object5.put("comparator", comparator.toUpperCase());
			whereClauseItem.put(object5);
		}
		return whereClauseItem;
	}

	@QueryComparator
	public String getComparator()
	{
		return comparator;
	}

	public void setComparator(@QueryComparator String comparator)
	{
		this.comparator = comparator;
	}

	public boolean isRequired()
	{
		return isRequired;
	}

	public void setRequired(boolean required)
	{
		isRequired = required;
	}

	public HashMap<String, String> getQueryVars()
	{
		return queryVars;
	}

	/**
	 * An item that is not required passes when `checkIsRequired` is true, so optional empty fields
	 * do not block a search. Unlike `isFullReady`, the distance case here does not need a distance
	 * unit.
	 */
	public boolean isReadyForSearch(boolean checkIsRequired)
	{
		boolean fullReady = true;
		if (!checkIsRequired || isRequired)
		{
			fullReady = false;
			if (condition.equals(AdvancedSearchCondition.RANGE))
			{
				String to = queryVars.get(TO);
				String from = queryVars.get(SINGLE);
				if (StringUtils.isNotEmpty(to) && StringUtils.isNotEmpty(from))
				{
					fullReady = true;
				}
				else
				{
					fullReady = false;
				}
			}
			else if (condition.equals(AdvancedSearchCondition.WITHIN_X_MILES) || condition.equals(AdvancedSearchCondition.BEYOND_X_MILES))
			{
				String distance = queryVars.get(DISTANCE);
				String location = queryVars.get(LOCATION);
				if (StringUtils.isNotEmpty(distance) && StringUtils.isNotEmpty(location))
				{
					fullReady = true;
				}
				else
				{
					fullReady = false;
				}
			}
			else if (!condition.equals(AdvancedSearchCondition.DEFAULT_VALUE))
			{
				fullReady = StringUtils.isNotEmpty(queryVars.get(SINGLE));
			}
		}
		return fullReady;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		WhereItem whereItem = (WhereItem) o;

		if (comparator != null ? !comparator.equals(whereItem.comparator) : whereItem.comparator != null) return false;
		if (condition != whereItem.condition) return false;
		if (field != null ? !field.equals(whereItem.field) : whereItem.field != null) return false;
		// Value maps are compared by content, so two items built from equal maps are equal.
		if (queryVars != null ? !queryVars.equals(whereItem.queryVars) : whereItem.queryVars != null) return false;
		return isRequired == whereItem.isRequired();
	}

	@Override
	public int hashCode()
	{
		int result = field != null ? field.hashCode() : 0;
		result = 31 * result + (condition != null ? condition.hashCode() : 0);
		// Adds key-hash XOR value-hash over every entry, which gives the same number in any
		// iteration order and so stays consistent with the map comparison in `equals`.
		int varsHash = 1;
		if (queryVars != null)
		{
			for (Map.Entry<String, String> entry : queryVars.entrySet())
			{
				varsHash += entry.getKey().hashCode() ^ (entry.getValue() != null ? entry.getValue().hashCode() : 0);
			}
		}

		result = 31 * result + varsHash;
		result = 31 * result + (comparator != null ? comparator.hashCode() : 0);
		result = 31 * result + (isRequired ? 1 : 0);
		return result;
	}

	/**
	 * Marker annotations with no members; they only tag which strings are map keys or comparators.
	 */
	public @interface QueryVarType
	{
	}

	public @interface QueryComparator
	{
	}

	/**
	 * Comparator values stored in `comparator`, sent upper-cased in the where clause.
	 */
	public static final String COMPARATOR_AND = "AND";
	public static final String COMPARATOR_OR = "OR";
}
