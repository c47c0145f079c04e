// Stand-in for the Flutter embedding: one method call with its arguments (a map, as the Dart side
// sends a JSON object).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) return (T) ((Map<String, Object>) arguments).get(key);
        // Non-map arguments give null here, whereas Flutter also reads JSONObject arguments and
        // throws ClassCastException for other types.
        return null;
    }
}
