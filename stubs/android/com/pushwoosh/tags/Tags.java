// Stand-in for the push SDK's com.pushwoosh.tags.Tags (the SDK version served by Maven Central
// does not hold it): builds the value of a tag that the server increments.
package com.pushwoosh.tags;

import org.json.JSONException;
import org.json.JSONObject;

public final class Tags {

    private Tags() {
    }

    /** The tag value {"operation":"increment","value":N}. */
    public static JSONObject incrementInt(String key, int value) {
        JSONObject increment = new JSONObject();
        try {
            increment.put("operation", "increment");
            increment.put("value", value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        return increment;
    }
}
