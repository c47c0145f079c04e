// Stand-in for the Flutter engine (no Dart VM here): it owns the messenger and attaches the
// app's plugins, giving each the engine binding and then the activity binding.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Activity activity;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public FlutterEngine(Activity activity) {
        this.activity = activity;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /**
     * Plugins are added on the engine here, whereas Flutter adds them through getPlugins().add and
     * skips a plugin whose class is already added; here a duplicate attaches again.
     */
    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        Context app = activity.getApplicationContext();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, dartExecutor.getBinaryMessenger()));
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
        }
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dartExecutor.getBinaryMessenger()));
        }
        plugins.clear();
    }
}
