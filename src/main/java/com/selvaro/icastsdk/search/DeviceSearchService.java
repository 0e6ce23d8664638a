/*
 * Runs UPnP device discovery by binding to SkyUpnpService and hands clients a DeviceSearchBinder.
 * The upnpService field must be set before initControlPoint can add the registry listener, and
 * before refreshDevices can work. refreshDevices clears the known remote devices and sends a new
 * search. The static accessors let other classes read and set this instance's fields.
 */
package com.selvaro.icastsdk.search;

import app.cast.search.UpnpServiceConnection;
import app.cast.search.DeviceRegistryListener;
import app.cast.search.RendererCallbacks;
import app.cast.search.RegistryShutdownThread;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.RegistryListener;

public class DeviceSearchService extends Service {
    /**
     * Guards initControlPoint so the registry listener is added only once.
     */
    public boolean initialized = false;
    /**
     * Created in onCreate, which Android runs before onBind, so bind requests receive this binder.
     */
    public DeviceSearchBinder binder;
    public AndroidUpnpService upnpService;
    /**
     * Both helpers are built during construction with this service, before onCreate runs.
     */
    public ServiceConnection upnpConnection = new UpnpServiceConnection(this);
    public RegistryListener registryListener = new DeviceRegistryListener(this);

    public static RegistryListener getRegistryListener(DeviceSearchService service) {
        return service.registryListener;
    }

    public static AndroidUpnpService getUpnpService(DeviceSearchService service) {
        return service.upnpService;
    }

    /**
     * Returns the value it stores, so a caller can assign and use it in one expression.
     */
    public static AndroidUpnpService setUpnpService(DeviceSearchService service, AndroidUpnpService upnpService) {
        service.upnpService = upnpService;
        return upnpService;
    }

    public static DeviceSearchBinder getBinder(DeviceSearchService service) {
        return service.binder;
    }

    public static void refresh(DeviceSearchService service) {
        service.refreshDevices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.v("CastDebug" , "onCreate");
        super.onCreate();
        binder = new DeviceSearchBinder();
        // The binding made here through upnpConnection is released in both branches of onDestroy.
        bindService(new Intent(this, SkyUpnpService.class), upnpConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onDestroy() {
        Log.v("CastDebug" , "onDestroy");
        super.onDestroy();
        // Shutdown happens only if upnpService was set; the binding from onCreate is released
        // either way.
        if ((upnpService != null) && (registryListener != null)) {
            try {
                // The shutdown thread runs on its own, and the unbind right after does not wait
                // for it to finish.
                new RegistryShutdownThread(this).start();
                unbindService(upnpConnection);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            unbindService(upnpConnection);
        }
    }

    /**
     * If upnpService is still null, it logs and returns without setting initialized, so a later
     * call can retry.
     */
    public static void initControlPoint(DeviceSearchService service) {
        if (!service.initialized) {
            if (service.upnpService == null) {
                Log.e("CastDebug", "init failed upnpService == null");
                return;
            }
            service.upnpService.getRegistry().addListener(service.registryListener);
            service.initialized = true;
            Log.i("CastDebug", "init control point success");
        }
    }

    /**
     * This is the binder that external `activities can use to get access to
     * this service
     */
    public class DeviceSearchBinder extends Binder implements RendererCallbacks {
        public ArrayList<RendererCallback> callbacks = new ArrayList<RendererCallback>();
        public ArrayList<RemoteDevice> remoteDevices = new ArrayList<RemoteDevice>();

        public synchronized void clearCallbacks() {
            this.callbacks.clear();
        }

        public DeviceSearchService getService() {
            return DeviceSearchService.this;
        }

    }

    /**
     * Cling's search argument is the MX wait in seconds; any Exception or Error, including a null
     * upnpService, is printed and swallowed.
     */
    public final void refreshDevices() {
        try {
            upnpService.getRegistry().removeAllRemoteDevices();
            upnpService.getControlPoint().search(8);
        } catch (Exception | Error error) {
            error.printStackTrace();
        }
    }


}
