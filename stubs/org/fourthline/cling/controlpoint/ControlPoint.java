/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no repository serves. A plain
 * in-process version with only the members the app calls: the registry finds no device on its own
 * (there is no network discovery); a renderer added to it is announced to the registry listeners,
 * and the AVTransport actions sent to it change its state and raise the events subscriptions read.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.registry.Registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends actions to the registry's devices and delivers their events to subscriptions. Actions run
 * on the calling thread.
 */
public class ControlPoint {
    private final Registry registry;
    private final List<SubscriptionCallback> subscriptions = new CopyOnWriteArrayList<>();

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    /** Searches the network for devices; the stand-in has no network, so nothing is found. */
    public void search() {
    }

    /**
     * Unlike Cling, which runs actions asynchronously on its executor, this calls success or
     * failure before returning.
     */
    public void execute(ActionCallback callback) {
        ActionInvocation invocation = callback.getActionInvocation();
        Service service = invocation.getService();
        if (service == null || !registry.getRemoteDevices().contains(service.getDevice())) {
            callback.failure(invocation, null, "Device not found in the registry");
            return;
        }
        String error = service.invoke(invocation);
        if (error != null) {
            callback.failure(invocation, null, "Error: " + error);
            return;
        }
        callback.success(invocation);
        for (SubscriptionCallback subscription : subscriptions) {
            if (subscription.getService() == service) {
                subscription.deliver();
            }
        }
    }

    /** Subscribes to the service's events; the first event, with the current values, follows at once. */
    public void execute(SubscriptionCallback callback) {
        if (callback.getService() == null || !registry.getRemoteDevices().contains(callback.getService().getDevice())) {
            return;
        }
        callback.setControlPoint(this);
        subscriptions.add(callback);
        callback.deliver();
    }

    void endSubscription(SubscriptionCallback callback) {
        subscriptions.remove(callback);
    }

    /** Ends every subscription. */
    public void shutdown() {
        subscriptions.clear();
    }
}
