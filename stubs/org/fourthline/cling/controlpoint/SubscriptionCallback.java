/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no repository serves. A plain
 * in-process version with only the members the app calls: the registry finds no device on its own
 * (there is no network discovery); a renderer added to it is announced to the registry listeners,
 * and the AVTransport actions sent to it change its state and raise the events subscriptions read.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.gena.GENASubscription;
import org.fourthline.cling.model.meta.Service;

/**
 * A subscription to a service's events, started with ControlPoint.execute: the first event carries
 * the current values, later ones each change; end() cancels it.
 */
public abstract class SubscriptionCallback {
    protected final Service service;
    private final GENASubscription subscription = new GENASubscription();
    private ControlPoint controlPoint;

    /** @param requestedDurationSeconds how long the subscription should last; the stand-in's lasts until end() */
    protected SubscriptionCallback(Service service, int requestedDurationSeconds) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }

    /**
     * Cling's class also has abstract established, failed, ended and eventsMissed callbacks; this
     * stub has only this one.
     */
    protected abstract void eventReceived(GENASubscription subscription);

    /** Called by the stand-in's ControlPoint when the service's values change. */
    void deliver() {
        subscription.setCurrentValues(service.getCurrentValues());
        eventReceived(subscription);
    }

    void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    public synchronized void end() {
        if (controlPoint != null) {
            controlPoint.endSubscription(this);
            controlPoint = null;
        }
    }
}
