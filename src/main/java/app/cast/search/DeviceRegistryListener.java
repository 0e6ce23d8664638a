/*
 * Reacts to UPnP registry events by keeping the search binder's list of remote MediaRenderer
 * devices current and passing each change to the controllers of the registered search callbacks.
 * Local and remote add or remove events first go to the superclass deviceAdded or deviceRemoved
 * hooks. Only remote devices whose type string is exactly "MediaRenderer" update the list and
 * callbacks. Shutdown and update events are only logged or ignored.
 */
package app.cast.search;

import android.util.Log;

import app.dlna.CastController;
import app.dlna.DeviceDiscoveryTask;
import app.dlna.DlnaSearchListener;

import com.selvaro.icastsdk.search.DeviceSearchService;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

/**
 * 设备注册监听.
 * <p>
 * 设备注册监听的具体代理，当成功扫到相应设备时，会把该设备加入到相应的列表中，同时调用listener的相关方法.
 *
 */
 public class DeviceRegistryListener extends DefaultRegistryListener {
	
	public final DeviceSearchService service;
	
	public DeviceRegistryListener(DeviceSearchService service) {
		this.service = service;
	}
	
	@Override
	public void afterShutdown() {
		Log.v("zhll", "afterShutdown");
	}

	@Override
	public void beforeShutdown(Registry registry) {
		Log.v("zhll", "beforeShutdown");
	}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device) {
		deviceAdded(registry, device);
	}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {
		deviceRemoved(registry, device);
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		deviceAdded(registry, device);
		
		Log.v("zhll", "Find remote device: " + device.getDetails().getFriendlyName()
				+ ", Device type: " + device.getType().getType());

		// The match is exact and case-sensitive, so a type such as "mediarenderer" takes no
		// further action.
		if (device.getType().getType().equals("MediaRenderer")) {
			DeviceSearchService.DeviceSearchBinder upnpBinder = DeviceSearchService.getBinder(service);
			//在映射添加新的设备,避免设备重复的情况
			if (upnpBinder.remoteDevices.contains(device)) {
				upnpBinder.remoteDevices.remove(device);
				upnpBinder.remoteDevices.add(device);
			} else {
				upnpBinder.remoteDevices.add(device);
			}
			
			// Each non-null callback must be a DlnaSearchListener, or the cast throws
			// ClassCastException.
			if(DeviceSearchService.getBinder(service).callbacks != null) {
				for (RendererCallbacks.RendererCallback callback : DeviceSearchService.getBinder(service).callbacks) {
					if(callback != null) {
						DlnaSearchListener listener = (DlnaSearchListener) callback;
						Log.i("dlna", "----------SkypaiActivity----onRemoteRendererAdded");
						CastController controller = (CastController) listener.controller;
						// Discovery is posted to the controller's handler and runs later on that
						// handler's thread, not inside this registry callback.
						controller.handler.post(new DeviceDiscoveryTask(controller, device));
						// The ready flag is cleared as soon as the task is posted, before the task
						// has run.
						listener.controller.ready = false;
					}
				}
			}
		}
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		deviceRemoved(registry, device);
		
		Log.v("zhll", "Remove remote device: " + device.getDetails().getFriendlyName() 
				+ ", Device type: " + device.getType().getType());

		if (device.getType().getType().equals("MediaRenderer")) {
			DeviceSearchService.DeviceSearchBinder upnpBinder = DeviceSearchService.getBinder(service);
			// Removing a device that was never stored leaves the list unchanged, but the callbacks
			// below are still notified.
			if(upnpBinder.remoteDevices.contains(device)) {
				upnpBinder.remoteDevices.remove(device);
			}
			
			if(DeviceSearchService.getBinder(service).callbacks != null) {
				for (RendererCallbacks.RendererCallback callback : DeviceSearchService.getBinder(service).callbacks) {
					if(callback != null) {
						DlnaSearchListener listener = (DlnaSearchListener) callback;
						Log.i("dlna", "-----SkypaiActivity----onRemoteRendererRemoved");
						listener.controller.removeDevice(device);
					}
				}
			}
		}
	}

	@Override
	public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
	}
}
