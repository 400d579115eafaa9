/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no repository serves. A plain
 * in-process version with only the members the app calls: the registry finds no device on its own
 * (there is no network discovery); a renderer added to it is announced to the registry listeners,
 * and the AVTransport actions sent to it change its state and raise the events subscriptions read.
 */
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/** The UPnP stack: one registry and a control point acting on its devices. */
public class UpnpServiceImpl {
    private final Registry registry = new Registry();
    private final ControlPoint controlPoint = new ControlPoint(registry);

    public Registry getRegistry() {
        return registry;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    /** Ends all subscriptions and forgets every device and listener. */
    public void shutdown() {
        controlPoint.shutdown();
        registry.shutdown();
    }
}
