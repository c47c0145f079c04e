/*
 * Builds the parameters of a setTags request from a JSON object of tag values. Values that start
 * with the increment marker are turned into increments before the whole object is sent under tags.
 */
package com.pushwoosh.k0;

import com.pushwoosh.internal.network.PushRequest;
import com.pushwoosh.tags.Tags;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class SetTagsRequest extends PushRequest<Void> {
    private JSONObject tags;

    /**
     * The object is kept by reference, and buildParams rewrites its values in place.
     */
    public SetTagsRequest(JSONObject tags) {
        this.tags = tags;
    }

    @Override
    protected void buildParams(JSONObject params) throws JSONException {
        Integer increment;
        // Only keys present when buildParams runs are visited; put on an existing key adds no key.
        Iterator<String> keys = tags.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String str = tags.optString(key);
            // "#pwinc#" is 7 characters, so "#pwinc#5" gives increment 5; a non-numeric remainder
            // makes parseInt throw NumberFormatException.
            if ((str != null) && (str.startsWith("#pwinc#"))) {
                increment = Integer.parseInt(str.substring(7));
                // The marker value is replaced by Tags.incrementInt's result in the caller's own
                // object.
                tags.put(key, Tags.incrementInt(key, increment));
            }
            tags.put(key, tags.opt(key));
        }

        // The same object, now rewritten, goes into params under tags.
        params.put("tags", tags);
    }

    @Override
    public String getMethod() {
        return "setTags";
    }
}
