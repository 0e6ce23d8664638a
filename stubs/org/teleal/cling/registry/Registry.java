/*
 * Stands in for Cling 1.x (org.teleal.cling): the registry of the remote devices found so far,
 * one per UDN, which tells its listeners what is added, updated and removed.
 */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a concrete class in this stub, whereas Cling's Registry is an interface implemented by
 * RegistryImpl.
 */
public class Registry {
    protected final List<RegistryListener> listeners = new ArrayList<>();
    protected final Map<String, RemoteDevice> remoteDevices = new LinkedHashMap<>();

    public synchronized void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called here on the caller's thread while the registry lock is held, unlike
     * Cling, which hands each notification to its listener executor.
     */
    public synchronized void addDevice(RemoteDevice device) {
        boolean known = remoteDevices.put(device.getIdentity().getUdn(), device) != null;
        for (RegistryListener listener : new ArrayList<>(listeners)) {
            if (known) {
                listener.remoteDeviceUpdated(this, device);
            } else {
                listener.remoteDeviceAdded(this, device);
            }
        }
    }

    public synchronized void removeAllRemoteDevices() {
        List<RemoteDevice> removed = new ArrayList<>(remoteDevices.values());
        remoteDevices.clear();
        for (RemoteDevice device : removed) {
            for (RegistryListener listener : new ArrayList<>(listeners)) {
                listener.remoteDeviceRemoved(this, device);
            }
        }
    }

    public synchronized void shutdown() {
        for (RegistryListener listener : new ArrayList<>(listeners)) {
            listener.beforeShutdown(this);
        }
        remoteDevices.clear();
        for (RegistryListener listener : new ArrayList<>(listeners)) {
            listener.afterShutdown();
        }
        listeners.clear();
    }
}
