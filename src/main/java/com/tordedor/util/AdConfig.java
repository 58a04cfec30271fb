/*
 * Hands out one lazily created shared instance, whose banner id is a fixed constant that
 * getBannerId returns unchanged.
 */
package com.tordedor.util;

public class AdConfig {

    // a placeholder: the ads stand-in never reaches an ad service
    private static final String BANNER_ID = "ca-app-pub-0000000000000000/0000000000";

    private static AdConfig instance;

    public static AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    public String getBannerId() {
        return BANNER_ID;
    }
}
