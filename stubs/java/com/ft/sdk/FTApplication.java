/*
 * Stand-in for the FT mobile SDK's FTApplication (not served by Maven Central): gives the running
 * Application, found through ActivityThread.currentApplication.
 */
package com.ft.sdk;

import android.app.Application;

public final class FTApplication {

    private FTApplication() {}

    public static Application getApplication() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            return (Application) at.getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running Application", e);
        }
    }
}
