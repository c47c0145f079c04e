// Stand-in for the Flutter embedding: a named channel whose handler answers the Dart side's calls.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // A handler's exceptions propagate to the caller here, whereas Flutter catches them and
        // answers the call with an error.
        messenger.setHandler(name, handler);
    }
}
