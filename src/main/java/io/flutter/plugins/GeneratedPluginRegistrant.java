package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The list of the app's Flutter plugins, which a Flutter build generates; the engine attaches each.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
