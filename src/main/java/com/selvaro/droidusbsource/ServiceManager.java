package com.selvaro.droidusbsource;

import android.content.Context;
import android.os.RemoteException;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.IWindowManager;

/**
 * Access to the system window manager service.
 */
public final class ServiceManager {
    public WindowManager getWindowManager() {
        return new WindowManager(IWindowManager.Stub.asInterface(android.os.ServiceManager.getService(Context.WINDOW_SERVICE)));
    }

    public static final class WindowManager {
        private final IWindowManager manager;

        WindowManager(IWindowManager manager) {
            this.manager = manager;
        }

        public void registerRotationWatcher(IRotationWatcher rotationWatcher) {
            try {
                manager.watchRotation(rotationWatcher, Display.DEFAULT_DISPLAY);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
