package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * The current version, build time and build information are represented by this class.
 */
@Corporate
@Standalone
@Iot
@Lite
public class JnqVersionDerived implements JnqVersionInterface {

    /**
     * @return the current version string
     */
    @Override
    public String getJnqVersion() {
        // This is a fixed literal, returned as is to every caller.
        return "JNQ-2.7.7";
    }

    /**
     * @return the date &amp; time of creation
     */
    @Override
    public String getJnqBuildTime() {
        // The build time is preformatted text rather than a parsed date, so callers should treat
        // it as opaque.
        return "9-November-2026 09:53:24";
    }

    /**
     * @return the build environment information
     */
    @Override
    public String getJnqMiscInfo() {
        return "created-By = /opt/jdk1.8.0_271, Built-By = root";
    }

    /**
     * @return a list of available add-ons for the library.
     */
    @Override
    public String getJnqAddOns() {
        // Unlike the other getters, this one is looked up from AddOnsManager on every call.
        return AddOnsManager.getAddOns();
    }
}
