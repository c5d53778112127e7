/*
 * Represents an insert of one record, which is a map of field ids to string values bound to a data
 * source. toJson writes the map as a setClause object. The values map is transient and is
 * serialized as a HashMap copy, so any Map implementation can be set while the stream always holds
 * a HashMap.
 */
package com.solrafen.snappii.database.query;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDataQuery extends DataQueryBase {

    private static final long serialVersionUID = 2L;

    // Serialized manually as a HashMap copy in writeObject/readObject.
    private transient Map<String, String> values;

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // default serialization
        oos.defaultWriteObject();
        HashMap<String, String> serializationCopy = new HashMap<String, String>();
        // putAll needs a non-null map, so values must be set before the query is serialized.
        serializationCopy.putAll(values);
        oos.writeObject(serializationCopy);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        HashMap<String, String> serializationCopy = (HashMap<String, String>) ois.readObject();
        // A fresh HashMap is built on read, so a deserialized query never shares its map with the
        // stream's copy.
        values = new HashMap<String, String>();
        values.putAll(serializationCopy);
    }

    public static AddDataQuery create(int datasourceId, Map<String, String> values) {
        AddDataQuery result = new AddDataQuery();
        result.setDataSourceId(datasourceId);
        result.setValues(values);
        return result;
    }

    public AddDataQuery(AddDataQuery other) {
        super(other);
        // Shares the same map as other rather than copying it, so later changes made through
        // either query are seen by both.
        values = other.values;
    }

    public AddDataQuery() {
    }

    public JSONObject getSetClause() throws JSONException {
        JSONObject setClause = new JSONObject();
        // Each entry becomes one string property of the clause, and map keys are unique, so no
        // property is overwritten.
        for (Map.Entry<String, String> entry : getValues().entrySet()) {
            setClause.put(entry.getKey(), entry.getValue());
        }
        return setClause;
    }

    @Override
    protected void toJson(JSONObject queryJson) throws JSONException {
        super.toJson(queryJson);
        queryJson.put("setClause", getSetClause());
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
