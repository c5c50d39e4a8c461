package com.lanmetia.nq.common;

/**
 * What a build of the library reports about itself.
 */
public interface JnqVersionInterface {

    /** @return the current version string */
    String getJnqVersion();

    /** @return the date &amp; time of creation */
    String getJnqBuildTime();

    /** @return the build environment information */
    String getJnqMiscInfo();

    /** @return a list of available add-ons for the library */
    String getJnqAddOns();
}
