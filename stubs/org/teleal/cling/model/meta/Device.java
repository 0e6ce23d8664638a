/*
 * Stands in for Cling 1.x (org.teleal.cling): what local and remote devices share.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

public abstract class Device {
    private final DeviceType type;
    private final DeviceDetails details;

    public Device(DeviceType type, DeviceDetails details) {
        this.type = type;
        this.details = details;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }
}
