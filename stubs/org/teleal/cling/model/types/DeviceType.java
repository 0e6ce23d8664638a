/*
 * Stands in for Cling 1.x (org.teleal.cling): a UPnP device type such as
 * "urn:schemas-upnp-org:device:MediaRenderer:1", whose type is "MediaRenderer".
 */
package org.teleal.cling.model.types;

public class DeviceType {
    private final String type;

    public DeviceType(String type) {
        this.type = type;
    }

    public static DeviceType valueOf(String s) {
        String[] parts = s.split(":");
        return new DeviceType(parts.length > 3 ? parts[3] : s);
    }

    public String getType() {
        return type;
    }
}
