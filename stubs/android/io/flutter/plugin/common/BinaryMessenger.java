// Stand-in for the Flutter embedding (the engine is not available here): the channel registry that
// joins the Dart side's calls to the handlers the app sets on its MethodChannels.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    /** Delivers one call from the Dart side; answers notImplemented when no handler is set. */
    public void invoke(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
    }
}
