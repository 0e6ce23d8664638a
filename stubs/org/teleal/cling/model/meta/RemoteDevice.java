/*
 * Stands in for Cling 1.x (org.teleal.cling): a device found on the network. Two objects with
 * the same UDN are the same device.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

public class RemoteDevice extends Device {
    private final RemoteDeviceIdentity identity;

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details) {
        super(type, details);
        this.identity = identity;
    }

    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteDevice && identity.getUdn().equals(((RemoteDevice) o).identity.getUdn());
    }

    @Override
    public int hashCode() {
        return identity.getUdn().hashCode();
    }
}
