/*
 * Holds the ordered data fields a select groups by. parseGroupBy builds the list from a Gson id or
 * id array looked up against a data source, and toJsonGroupBy writes it back as an org.json array
 * of field ids. Equality and hash follow the field list, so two clauses match only when they have
 * the same fields in the same order.
 */
package com.solrafen.snappii.database.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Fields a select groups its rows by.
 */
public class GroupByClause implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<DataField> fields = new ArrayList<DataField>();

    /**
     * groupBy is a field id or an array of field ids of the data source; unknown ids are skipped.
     */
    public static GroupByClause parseGroupBy(JsonElement json, DataSource dataSource) {
        GroupByClause result = new GroupByClause();
        JsonArray ids;
        // A lone value such as "city" is wrapped in a one-element array, so both input forms go
        // through the same loop.
        if (json.isJsonArray()) {
            ids = json.getAsJsonArray();
        } else {
            ids = new JsonArray();
            ids.add(json);
        }
        for (JsonElement id : ids) {
            // Each id is read as a string, and a field is added once for each time its id is
            // listed, so a repeated id appears twice.
            DataField field = dataSource.getFieldById(id.getAsString());
            if (field != null) {
                result.fields.add(field);
            }
        }
        return result;
    }

    public List<DataField> getFields() {
        return fields;
    }

    /**
     * Output keeps the list order; for example, fields a then b give ["a","b"].
     */
    public JSONArray toJsonGroupBy() {
        JSONArray result = new JSONArray();
        for (DataField field : fields) {
            result.put(field.getId());
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // List equality is order-sensitive, so [a,b] and [b,a] are different clauses.
        return fields.equals(((GroupByClause) o).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }
}
