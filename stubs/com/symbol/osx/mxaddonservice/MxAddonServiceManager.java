/*
 * Stand-in for the device platform's own "mxaddonservice" system service, which no registry
 * serves. It carries only the member that DhcpOptionService calls, and does that work for real:
 * the property is set, so SystemProperties.get reads it back.
 */
package com.symbol.osx.mxaddonservice;

import android.os.SystemProperties;

public class MxAddonServiceManager {
    public void setSystemProperty(String key, String value) {
        SystemProperties.set(key, value);
    }
}
