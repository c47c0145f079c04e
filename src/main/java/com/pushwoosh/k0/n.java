package com.pushwoosh.k0;

import com.pushwoosh.internal.network.PushRequest;
import com.pushwoosh.tags.Tags;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class n extends PushRequest<Void> {
    private JSONObject a;

    /**
     * The object is kept by reference, and buildParams rewrites its values in place.
     */
    public n(JSONObject tags) {
        this.a = tags;
    }

    @Override
    protected void buildParams(JSONObject params) throws JSONException {
        Integer increment;
        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String str = a.optString(key);
            // "#pwinc#" is 7 characters, so "#pwinc#5" gives increment 5; a non-numeric remainder
            // makes parseInt throw NumberFormatException.
            if ((str != null) && (str.startsWith("#pwinc#"))) {
                increment = Integer.parseInt(str.substring(7));
                a.put(key, Tags.incrementInt(key, increment));
            }
            a.put(key, a.opt(key));
        }

        params.put("tags", a);
    }

    @Override
    public String getMethod() {
        return "setTags";
    }
}
