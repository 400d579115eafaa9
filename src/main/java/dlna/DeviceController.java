/*
 * Listens to the UPnP registry and reacts only to remote devices whose type is MediaRenderer. A
 * newly found renderer is wrapped in a ClingDeviceItem, added to DeviceManager, and then announced
 * to every registered listener. On removal, the device's item is found in DeviceManager, removed,
 * and the removal is announced.
 */
package dlna;

import com.selnotec.xiquku.screen.entity.ClingDeviceItem;
import com.selnotec.xiquku.screen.entity.DeviceManager;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry listener: keeps DeviceManager in step with the media renderers in the registry and
 * then tells its listeners (the device pickers).
 */
public class DeviceController extends DefaultRegistryListener {
    /**
     * Copy-on-write lets a picker register while the discovery thread is looping over the
     * listeners; each loop sees a snapshot.
     */
    private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(DeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        // Only renderers can play a cast video.
        if (!"MediaRenderer".equals(device.getType().getType())) {
            return;
        }
        ClingDeviceItem item = new ClingDeviceItem(device);
        DeviceManager.getInstance().addDevice(item);
        for (DeviceListener listener : listeners) {
            listener.onDeviceAdded(item);
        }
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        // Devices that were never added, such as non-renderers, have no item, so nothing is
        // removed or announced for them.
        ClingDeviceItem item = DeviceManager.getInstance().getDevice(device);
        if (item == null) {
            return;
        }
        DeviceManager.getInstance().removeDevice(item);
        for (DeviceListener listener : listeners) {
            listener.onDeviceRemoved(item);
        }
    }
}
