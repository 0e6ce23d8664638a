/*
 * Stands in for Cling 1.x (org.teleal.cling), which no reachable registry serves: the interface
 * of the binder AndroidUpnpServiceImpl hands to its clients.
 */
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface AndroidUpnpService {
    Registry getRegistry();

    ControlPoint getControlPoint();
}
