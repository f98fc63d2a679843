/*
 * Stand-in for the FT mobile SDK's FTSdk (not served by Maven Central): keeps the installed
 * configs and the bound user, and uploads the queued RUM records to the dataway URL.
 */
package com.ft.sdk;

import android.util.Log;

import com.ft.sdk.garble.bean.UserData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class FTSdk {
    private static final String TAG = "FTSdk";
    private static final int TIMEOUT_MS = 10_000;

    private static volatile FTSDKConfig sdkConfig;
    private static volatile FTRUMConfig rumConfig;
    private static volatile FTLoggerConfig loggerConfig;
    private static volatile boolean enableAccessAndroidID;
    private static volatile String userId;

    private FTSdk() {}

    public static void install(FTSDKConfig config) {
        sdkConfig = config;
    }

    public static void setEnableAccessAndroidID(boolean enable) {
        enableAccessAndroidID = enable;
    }

    public static void initRUMWithConfig(FTRUMConfig config) {
        rumConfig = config;
    }

    public static void initLogWithConfig(FTLoggerConfig config) {
        loggerConfig = config;
    }

    public static void bindRumUserData(UserData userData) {
        userId = userData.getId();
    }

    public static void unbindRumUserData() {
        userId = null;
    }

    static String rumAppId() {
        FTRUMConfig config = rumConfig;
        return config == null ? null : config.rumAppId;
    }

    static String userId() {
        return userId;
    }

    /**
     * POSTs the queued records, one JSON object a line, to the dataway URL with the client token in
     * the X-Client-Token header. A 2xx answer removes them from the queue; otherwise they stay.
     */
    public static void flushSyncData() {
        FTSDKConfig config = sdkConfig;
        if (config == null) {
            Log.w(TAG, "flushSyncData: the SDK is not installed");
            return;
        }
        List<String> records = FTRUMGlobalManager.get().queued();
        if (records.isEmpty()) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (String record : records) {
            body.append(record).append('\n');
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(config.datawayUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-ndjson; charset=utf-8");
            connection.setRequestProperty("X-Client-Token", config.clientToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 == 2) {
                FTRUMGlobalManager.get().remove(records.size());
            } else {
                Log.w(TAG, "flushSyncData: the dataway answered " + code + ", " + records.size() + " records kept");
            }
        } catch (IOException e) {
            Log.w(TAG, "flushSyncData: " + e + ", " + records.size() + " records kept");
        }
    }
}
