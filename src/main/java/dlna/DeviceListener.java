package dlna;

import com.selnotec.xiquku.screen.entity.DeviceEntity;

import org.fourthline.cling.model.meta.Device;

/**
 * Told of each renderer found or lost; called on the discovery thread.
 */
public interface DeviceListener {
    /**
     * Post to the main thread before touching views.
     */
    void onDeviceAdded(DeviceEntity<Device> device);

    void onDeviceRemoved(DeviceEntity<Device> device);
}
