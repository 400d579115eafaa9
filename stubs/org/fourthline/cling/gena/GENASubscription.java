/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no repository serves. A plain
 * in-process version with only the members the app calls: the registry finds no device on its own
 * (there is no network discovery); a renderer added to it is announced to the registry listeners,
 * and the AVTransport actions sent to it change its state and raise the events subscriptions read.
 */
package org.fourthline.cling.gena;

import org.fourthline.cling.model.state.StateVariableValue;

import java.util.Map;

/** A subscription to a service's events; holds the values of the latest event. */
public class GENASubscription {
    private Map<String, StateVariableValue> currentValues;

    public Map<String, StateVariableValue> getCurrentValues() {
        return currentValues;
    }

    public void setCurrentValues(Map<String, StateVariableValue> currentValues) {
        this.currentValues = currentValues;
    }
}
