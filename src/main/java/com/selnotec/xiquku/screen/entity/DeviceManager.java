package com.selnotec.xiquku.screen.entity;

import org.fourthline.cling.model.meta.Device;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The renderers found so far; the registry listener keeps it in step and the device pickers read
 * it. Discovery runs on other threads, so the list is safe to change while it is read.
 */
public class DeviceManager {
    /**
     * Created lazily on the first getInstance call, giving one list for the whole process.
     */
    private static DeviceManager instance;
    private final List<ClingDeviceItem> devices = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so two threads asking at once cannot each create a manager with its own list.
     */
    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public Collection<ClingDeviceItem> getDevices() {
        // A read-only view rather than a copy, so it follows later adds and removes.
        return Collections.unmodifiableList(devices);
    }

    public void addDevice(ClingDeviceItem item) {
        devices.add(item);
    }

    public void removeDevice(ClingDeviceItem item) {
        devices.remove(item);
    }

    /** The item wrapping this device, or null. */
    public ClingDeviceItem getDevice(Device device) {
        for (ClingDeviceItem item : devices) {
            // Matched by identity, not equals, so only the very same device object is found.
            if (item.getDevice() == device) {
                return item;
            }
        }
        return null;
    }

    public void clear() {
        devices.clear();
    }
}
