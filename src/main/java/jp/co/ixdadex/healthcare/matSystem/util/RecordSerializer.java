/*
 * Converts a BQRecord's field map into a JSONObject, recursing into nested records and object
 * arrays. toJson is the only entry point. It catches a JSONException raised anywhere in the tree
 * and answers null, so one bad value drops the whole record. Null becomes JSONObject.NULL,
 * numbers, booleans and strings pass through, and any other type is written as its String.valueOf
 * text.
 */
package jp.co.ixdadex.healthcare.matSystem.util;

import java.util.Map;

import jp.co.ixdadex.healthcare.matSystem.BQRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a BQRecord into the JSON row that is stored and uploaded.
 */
public final class RecordSerializer {

    private RecordSerializer() {
    }

    /**
     * @return the record as a JSON object, null for a null record or a value JSON cannot hold
     */
    public static JSONObject toJson(BQRecord record) {
        if (record == null) {
            return null;
        }
        try {
            return toObject(record);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * One JSON key per entry of getFields, in the map's iteration order; a key cannot repeat
     * because it comes from a map.
     */
    private static JSONObject toObject(BQRecord record) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> field : record.getFields().entrySet()) {
            json.put(field.getKey(), toValue(field.getValue()));
        }
        return json;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof BQRecord) {
            return toObject((BQRecord) value);
        } else if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object element : (Object[]) value) {
                array.put(toValue(element));
            }
            return array;
        } else if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            // A NaN or infinite Double throws here, and toJson then answers null for the record
            // that holds it, however deeply nested.
            if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
                throw new JSONException("not a finite number");
            }
            return value;
        }
        return String.valueOf(value);
    }
}
