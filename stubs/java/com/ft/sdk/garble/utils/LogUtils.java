/*
 * Stand-in for the FT mobile SDK's LogUtils (not served by Maven Central): the SDK's own log,
 * written to android.util.Log when enabled and, once a cache file is registered, appended to it.
 */
package com.ft.sdk.garble.utils;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public final class LogUtils {
    private static volatile String cacheFilePath;

    private LogUtils() {}

    public static void registerInnerLogCacheToFile(String path) {
        cacheFilePath = path;
    }

    public static void i(String tag, String message, boolean enabled) {
        if (!enabled) return;
        Log.i(tag, message);
        cache("I", tag, message);
    }

    public static void d(String tag, String message, boolean enabled) {
        if (!enabled) return;
        Log.d(tag, message);
        cache("D", tag, message);
    }

    private static synchronized void cache(String level, String tag, String message) {
        String path = cacheFilePath;
        if (path == null) return;
        try (Writer writer = new FileWriter(path, true)) {
            writer.write(level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.w("LogUtils", "log cache " + path + ": " + e.getMessage());
        }
    }
}
