/*
 * Shuts down the search service's UPnP registry on a separate thread.
 */
package app.cast.search;

import com.selvaro.icastsdk.search.DeviceSearchService;

public class RegistryShutdownThread extends Thread {
	
	public final DeviceSearchService service;

	public RegistryShutdownThread(final DeviceSearchService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		// The listener is removed first, so the shutdown below does not deliver removal events
		// through it to the search callbacks.
		DeviceSearchService.getUpnpService(service).getRegistry().removeListener(DeviceSearchService.getRegistryListener(service));
		DeviceSearchService.getUpnpService(service).getRegistry().shutdown();
	}
}
