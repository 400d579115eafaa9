package com.selnotec.xiquku.screen.entity;

import org.fourthline.cling.model.meta.Device;

/**
 * One renderer in the device lists, wrapping the Cling device.
 */
public class ClingDeviceItem implements DeviceEntity<Device> {
    /**
     * Fixed at construction; ClingDeviceAdapter shows its friendly name.
     */
    private final Device device;

    public ClingDeviceItem(Device device) {
        this.device = device;
    }

    @Override
    public Device getDevice() {
        return device;
    }
}
