/*
 * Stand-in for the FT mobile SDK's FTSDKConfig (not served by Maven Central): where and how the
 * SDK uploads its data.
 */
package com.ft.sdk;

public final class FTSDKConfig {
    final String datawayUrl;
    final String clientToken;
    EnvType env;
    boolean debug;
    String serviceName;
    boolean compressIntakeRequests;

    private FTSDKConfig(String datawayUrl, String clientToken) {
        this.datawayUrl = datawayUrl;
        this.clientToken = clientToken;
    }

    public static FTSDKConfig builder(String datawayUrl, String clientToken) {
        return new FTSDKConfig(datawayUrl, clientToken);
    }

    public FTSDKConfig setEnv(EnvType env) {
        this.env = env;
        return this;
    }

    public FTSDKConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public FTSDKConfig setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public FTSDKConfig setCompressIntakeRequests(boolean compressIntakeRequests) {
        this.compressIntakeRequests = compressIntakeRequests;
        return this;
    }
}
