/*
 * Stand-in for the FT mobile SDK's DeviceMetricsMonitorType (not served by Maven Central): the
 * device metrics that RUM monitors, as a bit mask in value.
 */
package com.ft.sdk;

public enum DeviceMetricsMonitorType {
    ALL(0xFFFFFFFF);

    public final int value;

    DeviceMetricsMonitorType(int value) {
        this.value = value;
    }
}
