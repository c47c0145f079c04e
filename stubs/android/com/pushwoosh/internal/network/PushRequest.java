// Stand-in for the push SDK's com.pushwoosh.internal.network.PushRequest (the SDK version served
// by Maven Central does not hold it): a request names its API method and builds its parameters.
package com.pushwoosh.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushRequest<T> {

    /** The API method the request calls. */
    public abstract String getMethod();

    /** Puts the request's own parameters. */
    protected abstract void buildParams(JSONObject params) throws JSONException;

    /** The request body: the parameters the request builds. */
    public JSONObject getParams() throws JSONException {
        JSONObject params = new JSONObject();
        buildParams(params);
        return params;
    }
}
