/*
 * Configures the Android UPnP service, passing 0 as the second superclass argument and setting how
 * often the registry runs maintenance.
 */
package app.cast.search;

import android.net.wifi.WifiManager;

import com.selvaro.icastsdk.search.SkyUpnpService;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;

/**
 * Description: 设置注册表维护间隔.
 *
 *
 */
public class UpnpConfiguration extends AndroidUpnpServiceConfiguration {
	public UpnpConfiguration(SkyUpnpService service, WifiManager wifiManager) {
		super(wifiManager, 0);
	}

	@Override
    public int getRegistryMaintenanceIntervalMillis() {
        // The registry runs maintenance every 3000 ms, that is, every three seconds.
        return 3000;
    }

}
