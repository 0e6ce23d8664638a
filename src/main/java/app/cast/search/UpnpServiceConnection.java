/*
 * Binds the device search service to the UPnP service. When the connection is made, it stores the
 * binder, sets up the control point and tells each registered search callback's controller that a
 * search is about to restart. On disconnect it only logs.
 */
package app.cast.search;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.dlna.DlnaSearchListener;

import com.selvaro.icastsdk.search.DeviceSearchService;

import org.teleal.cling.android.AndroidUpnpService;

/**
 * 连接到upnp服务.
 * <p>
 * 成功连接到upnp服务之后，会调用listener的相关方法.
 */
public class UpnpServiceConnection implements ServiceConnection {

	public final DeviceSearchService service;

	public UpnpServiceConnection(DeviceSearchService service) {
		this.service = service;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// The binder is cast to AndroidUpnpService, so the bound service must return that type. It
		// is stored first so that initControlPoint and later calls can read it.
		DeviceSearchService.setUpnpService(service,
				(AndroidUpnpService) binder);

		DeviceSearchService.initControlPoint(service);
		// A null callback collection skips the notifications, and null entries are passed over.
		// Any other entry must be a DlnaSearchListener, or the cast throws ClassCastException.
		if(DeviceSearchService.getBinder(service).callbacks != null) {
			for (RendererCallbacks.RendererCallback callback : DeviceSearchService.getBinder(service).callbacks) {
				if(callback != null) {
					DeviceSearchService.getBinder(service);
					((DlnaSearchListener) callback).controller.beforeRestartSearch();
				}
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		Log.v("zhll", "onServiceDisconnected: " + className);
	}

}
