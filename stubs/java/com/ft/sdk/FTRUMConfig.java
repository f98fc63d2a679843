/*
 * Stand-in for the FT mobile SDK's FTRUMConfig (not served by Maven Central): the RUM module's
 * settings; rumAppId goes with each RUM record.
 */
package com.ft.sdk;

public final class FTRUMConfig {
    String rumAppId;
    boolean enableTraceUserView;
    int deviceMetricsMonitorType;
    boolean enableTraceUserAction;
    boolean enableTraceUserResource;
    boolean enableTrackAppUIBlock;
    boolean enableTrackAppCrash;
    boolean enableTrackAppANR;
    int extraMonitorTypeWithError;

    public FTRUMConfig setRumAppId(String rumAppId) {
        this.rumAppId = rumAppId;
        return this;
    }

    public FTRUMConfig setEnableTraceUserView(boolean enable) {
        this.enableTraceUserView = enable;
        return this;
    }

    public FTRUMConfig setDeviceMetricsMonitorType(int type) {
        this.deviceMetricsMonitorType = type;
        return this;
    }

    public FTRUMConfig setEnableTraceUserAction(boolean enable) {
        this.enableTraceUserAction = enable;
        return this;
    }

    public FTRUMConfig setEnableTraceUserResource(boolean enable) {
        this.enableTraceUserResource = enable;
        return this;
    }

    public FTRUMConfig setEnableTrackAppUIBlock(boolean enable) {
        this.enableTrackAppUIBlock = enable;
        return this;
    }

    public FTRUMConfig setEnableTrackAppCrash(boolean enable) {
        this.enableTrackAppCrash = enable;
        return this;
    }

    public FTRUMConfig setEnableTrackAppANR(boolean enable) {
        this.enableTrackAppANR = enable;
        return this;
    }

    public FTRUMConfig setExtraMonitorTypeWithError(int type) {
        this.extraMonitorTypeWithError = type;
        return this;
    }
}
