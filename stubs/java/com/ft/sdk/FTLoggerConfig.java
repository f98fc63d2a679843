/*
 * Stand-in for the FT mobile SDK's FTLoggerConfig (not served by Maven Central): the log module's
 * settings.
 */
package com.ft.sdk;

public final class FTLoggerConfig {
    float samplingRate;
    boolean enableCustomLog;
    boolean enableConsoleLog;
    boolean printCustomLogToConsole;
    boolean enableLinkRumData;

    public FTLoggerConfig setSamplingRate(float samplingRate) {
        this.samplingRate = samplingRate;
        return this;
    }

    public FTLoggerConfig setEnableCustomLog(boolean enable) {
        this.enableCustomLog = enable;
        return this;
    }

    public FTLoggerConfig setEnableConsoleLog(boolean enable) {
        this.enableConsoleLog = enable;
        return this;
    }

    public FTLoggerConfig setPrintCustomLogToConsole(boolean print) {
        this.printCustomLogToConsole = print;
        return this;
    }

    public FTLoggerConfig setEnableLinkRumData(boolean enable) {
        this.enableLinkRumData = enable;
        return this;
    }
}
