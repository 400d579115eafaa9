package com.selnotec.xiquku.screen.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * The UPnP (DLNA) service HomeActivity binds while a video is cast: it runs the UPnP stack and
 * hands out its registry and control point through the LocalBinder.
 */
public class ClingUpnpService extends AndroidUpnpServiceImpl {
    private final LocalBinder binder = new LocalBinder();

    /**
     * Handed to clients in this process; getService returns the running service itself.
     */
    public class LocalBinder extends Binder {
        public ClingUpnpService getService() {
            return ClingUpnpService.this;
        }
    }

    /**
     * Overrides the base binder so clients reach getRegistry and getControlPoint.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Registry getRegistry() {
        // Reaches through to the stack the base class runs; use only while bound.
        return upnpService.getRegistry();
    }

    public ControlPoint getControlPoint() {
        return upnpService.getControlPoint();
    }
}
