/*
 * Stands in for Cling 1.x (org.teleal.cling): a device this side would host itself.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

public class LocalDevice extends Device {
    public LocalDevice(DeviceType type, DeviceDetails details) {
        super(type, details);
    }
}
