/*
 * Stand-in for the FT mobile SDK's EnvType (not served by Maven Central): the deployment
 * environment named in the SDK config.
 */
package com.ft.sdk;

public enum EnvType {
    PROD
}
