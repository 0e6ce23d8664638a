/*
 * Cling Android UPnP service that builds its configuration from UpnpConfiguration with the
 * WifiManager, and keeps teardown failures from escaping onDestroy.
 */
package com.selvaro.icastsdk.search;

import app.cast.search.UpnpConfiguration;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

public class SkyUpnpService extends AndroidUpnpServiceImpl {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
        return new UpnpConfiguration(this, wifiManager);
    }

    @Override
    public void onDestroy() {
        try {
            // Any Exception or Error thrown during the base shutdown is printed and ignored.
            super.onDestroy();
        } catch (Exception | Error error) {
            error.printStackTrace();
        }

    }
}
