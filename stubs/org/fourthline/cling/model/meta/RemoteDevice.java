/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no repository serves. A plain
 * in-process version with only the members the app calls: the registry finds no device on its own
 * (there is no network discovery); a renderer added to it is announced to the registry listeners,
 * and the AVTransport actions sent to it change its state and raise the events subscriptions read.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/** A device on the network, such as a TV renderer. */
public class RemoteDevice extends Device {
    public RemoteDevice(DeviceType type, DeviceDetails details, RemoteService... services) {
        super(type, details, services);
    }
}
