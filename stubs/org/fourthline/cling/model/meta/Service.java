/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no repository serves. A plain
 * in-process version with only the members the app calls: the registry finds no device on its own
 * (there is no network discovery); a renderer added to it is announced to the registry listeners,
 * and the AVTransport actions sent to it change its state and raise the events subscriptions read.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.ServiceType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service of a device. In the stand-in the service is also the renderer's side of it: an
 * AVTransport service keeps TransportState and AVTransportURI, which SetAVTransportURI, Play,
 * Pause and Stop change; each change is evented as LastChange, as a UPnP renderer does.
 */
public abstract class Service {
    private final ServiceType serviceType;
    private Device device;
    private final Map<String, String> state = new LinkedHashMap<>();

    protected Service(ServiceType serviceType) {
        this.serviceType = serviceType;
        if ("AVTransport".equals(serviceType.getType())) {
            state.put("TransportState", "NO_MEDIA_PRESENT");
            state.put("AVTransportURI", "");
        }
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public Device getDevice() {
        return device;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Runs an action on the renderer: returns null on success, else the UPnP error text.
     * Called by the stand-in's ControlPoint.
     */
    public synchronized String invoke(ActionInvocation invocation) {
        if (!"AVTransport".equals(serviceType.getType())) {
            return "401 Invalid Action";
        }
        String action = invocation.getActionName();
        String current = state.get("TransportState");
        if ("SetAVTransportURI".equals(action)) {
            Object uri = invocation.getInput("CurrentURI");
            if (uri == null || uri.toString().length() == 0) {
                return "714 Illegal MIME-type";
            }
            state.put("AVTransportURI", uri.toString());
            if ("NO_MEDIA_PRESENT".equals(current)) {
                state.put("TransportState", "STOPPED");
            }
        } else if ("Play".equals(action)) {
            if ("NO_MEDIA_PRESENT".equals(current)) {
                return "701 Transition not available";
            }
            state.put("TransportState", "PLAYING");
        } else if ("Pause".equals(action)) {
            if (!"PLAYING".equals(current)) {
                return "701 Transition not available";
            }
            state.put("TransportState", "PAUSED_PLAYBACK");
        } else if ("Stop".equals(action)) {
            if ("NO_MEDIA_PRESENT".equals(current)) {
                return "701 Transition not available";
            }
            state.put("TransportState", "STOPPED");
        } else {
            return "401 Invalid Action";
        }
        return null;
    }

    /** The evented values now: LastChange, an AVTransport event document for instance 0. */
    public synchronized Map<String, StateVariableValue> getCurrentValues() {
        // Every variable goes into each event, not only the changed ones as in a UPnP LastChange.
        StringBuilder sb = new StringBuilder("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">");
        for (Map.Entry<String, String> e : state.entrySet()) {
            sb.append('<').append(e.getKey()).append(" val=\"").append(escape(e.getValue())).append("\"/>");
        }
        sb.append("</InstanceID></Event>");
        Map<String, StateVariableValue> values = new HashMap<>();
        values.put("LastChange", new StateVariableValue(sb.toString()));
        return values;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
