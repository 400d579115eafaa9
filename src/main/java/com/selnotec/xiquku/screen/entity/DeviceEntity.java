package com.selnotec.xiquku.screen.entity;

/**
 * A device found for casting, wrapping the UPnP library's device of type T.
 */
public interface DeviceEntity<T> {
    /**
     * Returns the wrapped library device of type T that this entry stands for.
     */
    T getDevice();
}
