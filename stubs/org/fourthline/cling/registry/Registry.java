/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no repository serves. A plain
 * in-process version with only the members the app calls: the registry finds no device on its own
 * (there is no network discovery); a renderer added to it is announced to the registry listeners,
 * and the AVTransport actions sent to it change its state and raise the events subscriptions read.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The known devices; listeners hear of each device added or removed. */
public class Registry {
    private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<>();
    private final List<RemoteDevice> devices = new CopyOnWriteArrayList<>();

    public void addListener(DefaultRegistryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DefaultRegistryListener listener) {
        listeners.remove(listener);
    }

    public void addDevice(RemoteDevice device) {
        if (devices.contains(device)) return;
        devices.add(device);
        // Listeners run on the adding thread before this returns; Cling calls them from its own
        // executor.
        for (DefaultRegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }

    public boolean removeDevice(RemoteDevice device) {
        if (!devices.remove(device)) return false;
        for (DefaultRegistryListener listener : listeners) {
            listener.remoteDeviceRemoved(this, device);
        }
        return true;
    }

    public Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<>(devices);
    }

    public void shutdown() {
        listeners.clear();
        devices.clear();
    }
}
