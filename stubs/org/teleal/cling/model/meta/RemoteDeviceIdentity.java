/*
 * Stands in for Cling 1.x (org.teleal.cling): who a remote device is (its UDN) and where its
 * description was read (the LOCATION of its search answer).
 */
package org.teleal.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity {
    private final String udn;
    private final URL descriptorURL;

    public RemoteDeviceIdentity(String udn, URL descriptorURL) {
        this.udn = udn;
        this.descriptorURL = descriptorURL;
    }

    public String getUdn() {
        return udn;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }
}
