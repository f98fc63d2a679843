/*
 * Stand-in for the FT mobile SDK's ErrorMonitorType (not served by Maven Central): the extra
 * data attached to RUM errors, as a bit mask in value.
 */
package com.ft.sdk;

public enum ErrorMonitorType {
    ALL(0xFFFFFFFF);

    public final int value;

    ErrorMonitorType(int value) {
        this.value = value;
    }
}
