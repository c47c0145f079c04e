/*
 * Registers the app's one plugin, PmIxdadexPlugin, with the engine passed to registerWith.
 */
package io.flutter.plugins;

import com.landador.PMIxdadex.pm_ixdadex.PmIxdadexPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The list of the app's Flutter plugins, which a Flutter build generates; the engine attaches each.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.addPlugin(new PmIxdadexPlugin());
    }
}
