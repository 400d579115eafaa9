package dlna;

import android.content.Context;

import com.selnotec.xiquku.screen.control.ScreenControl;
import com.selnotec.xiquku.screen.entity.ClingDeviceItem;
import com.selnotec.xiquku.screen.service.ClingUpnpService;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.Registry;

/**
 * The one casting manager: the bound UPnP service, the renderer picked for casting and the
 * subscription to its events.
 */
public class ClingManager {
    private static ClingManager instance;

    private ClingUpnpService upnpService;
    private ClingDeviceItem selectedDevice;
    private ScreenControl<Device> controlListener;

    /**
     * Synchronized lazy creation, so callers on any thread share one instance.
     */
    public static synchronized ClingManager getInstance() {
        if (instance == null) {
            instance = new ClingManager();
        }
        return instance;
    }

    /**
     * Pass null once the service unbinds; getService and getControlPoint then return null.
     */
    public void setUpnpService(ClingUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    /** The bound UPnP service, or null while none is bound. */
    public ClingUpnpService getService() {
        return upnpService;
    }

    /** The service's registry; only while a service is bound. */
    public Registry getRegistry() {
        return upnpService.getRegistry();
    }

    /** The service's control point, or null while none is bound. */
    public ControlPoint getControlPoint() {
        return upnpService == null ? null : upnpService.getControlPoint();
    }

    /** Searches the network for renderers; only while a service is bound. */
    public void searchDevices() {
        upnpService.getControlPoint().search();
    }

    /** The subscription control used for the selected renderer's events. */
    public void setControlListener(ScreenControl<Device> controlListener) {
        this.controlListener = controlListener;
    }

    public void setSelectedDevice(ClingDeviceItem device) {
        this.selectedDevice = device;
    }

    public ClingDeviceItem getSelectedDevice() {
        return selectedDevice;
    }

    /** Subscribes to the selected renderer's transport events (play, pause, stop). */
    public void bindService(Context context) {
        // Does nothing until both a subscription control and a renderer have been set.
        if (controlListener != null && selectedDevice != null) {
            controlListener.onShow(selectedDevice, context);
        }
    }

    /** Subscribes to the selected renderer's rendering-control events. */
    public void unbindService(Context context) {
        if (controlListener != null && selectedDevice != null) {
            controlListener.onHide(selectedDevice, context);
        }
    }

    /** Ends the subscriptions and forgets the selected renderer. */
    public void destroy() {
        // Only the selection is cleared; the service and the subscription control stay set for
        // reuse.
        if (controlListener != null) {
            controlListener.destroy();
        }
        selectedDevice = null;
    }
}
