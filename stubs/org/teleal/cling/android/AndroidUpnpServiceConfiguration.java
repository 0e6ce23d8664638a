/*
 * Stands in for Cling 1.x (org.teleal.cling): the settings of the UPnP stack on Android.
 */
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

public class AndroidUpnpServiceConfiguration {
    protected final WifiManager wifiManager;
    protected final int streamListenPort;

    public AndroidUpnpServiceConfiguration(WifiManager wifiManager, int streamListenPort) {
        this.wifiManager = wifiManager;
        this.streamListenPort = streamListenPort;
    }

    public int getRegistryMaintenanceIntervalMillis() {
        return 1000;
    }
}
