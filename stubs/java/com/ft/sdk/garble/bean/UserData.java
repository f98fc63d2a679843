/*
 * Stand-in for the FT mobile SDK's UserData (not served by Maven Central): the user that later
 * RUM records are bound to.
 */
package com.ft.sdk.garble.bean;

public class UserData {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
