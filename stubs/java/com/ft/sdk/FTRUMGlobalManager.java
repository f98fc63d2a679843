/*
 * Stand-in for the FT mobile SDK's FTRUMGlobalManager (not served by Maven Central): queues RUM
 * actions and long tasks, one JSON object each, until FTSdk.flushSyncData uploads them.
 */
package com.ft.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FTRUMGlobalManager {
    private static final String TAG = "FTRUMGlobalManager";
    private static final FTRUMGlobalManager INSTANCE = new FTRUMGlobalManager();

    private final List<String> queue = new ArrayList<>();

    private FTRUMGlobalManager() {}

    public static FTRUMGlobalManager get() {
        return INSTANCE;
    }

    public void addAction(String actionName, String actionType, HashMap<String, Object> property) {
        try {
            enqueue(record("action", actionName, property).put("action_type", actionType));
        } catch (JSONException e) {
            Log.w(TAG, "addAction dropped: " + e.getMessage());
        }
    }

    public void addLongTask(String log, long duration, HashMap<String, Object> property) {
        try {
            enqueue(record("long_task", log, property).put("duration", duration));
        } catch (JSONException e) {
            Log.w(TAG, "addLongTask dropped: " + e.getMessage());
        }
    }

    private static JSONObject record(String type, String name, HashMap<String, Object> property)
            throws JSONException {
        return new JSONObject()
                .put("type", type)
                .putOpt("app_id", FTSdk.rumAppId())
                .putOpt("user_id", FTSdk.userId())
                .put("name", name)
                .putOpt("properties", property == null ? null : new JSONObject(property));
    }

    private synchronized void enqueue(JSONObject record) {
        queue.add(record.toString());
    }

    synchronized List<String> queued() {
        return new ArrayList<>(queue);
    }

    /** Removes the first count records, the ones that an upload has delivered. */
    synchronized void remove(int count) {
        queue.subList(0, count).clear();
    }
}
