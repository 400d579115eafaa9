/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no repository serves. A plain
 * in-process version with only the members the app calls: the registry finds no device on its own
 * (there is no network discovery); a renderer added to it is announced to the registry listeners,
 * and the AVTransport actions sent to it change its state and raise the events subscriptions read.
 */
package org.fourthline.cling.android;

import android.app.Service;

import org.fourthline.cling.UpnpServiceImpl;

/** Android service that runs the UPnP stack while it is created; subclasses provide onBind. */
public abstract class AndroidUpnpServiceImpl extends Service {
    protected UpnpServiceImpl upnpService;

    @Override
    public void onCreate() {
        super.onCreate();
        upnpService = new UpnpServiceImpl();
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }
}
