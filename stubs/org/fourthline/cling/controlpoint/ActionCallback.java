/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no repository serves. A plain
 * in-process version with only the members the app calls: the registry finds no device on its own
 * (there is no network discovery); a renderer added to it is announced to the registry listeners,
 * and the AVTransport actions sent to it change its state and raise the events subscriptions read.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

/** An action to execute with ControlPoint.execute, and its outcome. */
public abstract class ActionCallback {
    protected final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
