package com.lanmetia.nq.common;

/**
 * The add-ons available to the library: optional modules beyond its editions. This build
 * defines none, so the list is always empty.
 */
public final class AddOnsManager {

    private AddOnsManager() {
    }

    /** @return the names of the available add-ons, comma-separated; empty when there are none */
    public static String getAddOns() {
        return "";
    }
}
