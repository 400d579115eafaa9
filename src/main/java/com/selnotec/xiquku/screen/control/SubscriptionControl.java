/*
 * Holds at most one AVTransport subscription and one RenderingControl subscription per instance.
 * Starting either subscription first ends the one it replaces, and destroy ends both and clears
 * them. AVTransport events carry a LastChange XML value. The TransportState found in it becomes an
 * app-local broadcast named after the lower-cased state.
 */
package com.selnotec.xiquku.screen.control;

import android.content.Context;
import android.content.Intent;

import com.selnotec.xiquku.screen.entity.DeviceEntity;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.gena.GENASubscription;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.UDAServiceType;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dlna.ClingManager;

/**
 * Subscribes to a renderer's events: onShow to AVTransport, whose transport state changes are sent
 * as the cling.action.* broadcasts HomeActivity listens for; onHide to RenderingControl (volume and
 * mute, which nothing in the app shows); destroy ends both.
 */
public class SubscriptionControl implements ScreenControl<Device> {
    /**
     * Captures the state name from LastChange, for example PAUSED_PLAYBACK from <TransportState
     * val="PAUSED_PLAYBACK".
     */
    private static final Pattern TRANSPORT_STATE = Pattern.compile("<TransportState val=\"([A-Z_]+)\"");

    private SubscriptionCallback transportCallback;
    private SubscriptionCallback renderingCallback;

    @Override
    public void onShow(DeviceEntity<Device> device, Context context) {
        // The application context is captured so the long-lived callback does not hold the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        Service service = device.getDevice().findService(new UDAServiceType("AVTransport"));
        ControlPoint controlPoint = ClingManager.getInstance().getControlPoint();
        if (service == null || controlPoint == null) {
            return;
        }
        // Ends the previous subscription, so a renderer that is shown again is not subscribed
        // twice.
        if (transportCallback != null) {
            transportCallback.end();
        }
        // Requests a 600-second subscription.
        transportCallback = new SubscriptionCallback(service, 600) {
            @Override
            protected void eventReceived(GENASubscription subscription) {
                StateVariableValue lastChange = subscription.getCurrentValues().get("LastChange");
                if (lastChange == null) {
                    return;
                }
                Matcher matcher = TRANSPORT_STATE.matcher(lastChange.toString());
                // Events without a TransportState, such as ones carrying only other variables, are
                // ignored.
                if (!matcher.find()) {
                    return;
                }
                String state = matcher.group(1);
                // Only these four states are forwarded; any other state, such as NO_MEDIA_PRESENT,
                // sends nothing.
                if ("PLAYING".equals(state) || "PAUSED_PLAYBACK".equals(state)
                        || "STOPPED".equals(state) || "TRANSITIONING".equals(state)) {
                    // PAUSED_PLAYBACK becomes the action ending in "paused_playback"; Locale.US
                    // keeps the lower-casing the same whatever the device language.
                    Intent intent = new Intent("com.selnotec.xiquku.cling.action." + state.toLowerCase(Locale.US));
                    // Limits delivery to receivers in this app's own package.
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        };
        controlPoint.execute(transportCallback);
    }

    @Override
    public void onHide(DeviceEntity<Device> device, Context context) {
        Service service = device.getDevice().findService(new UDAServiceType("RenderingControl"));
        ControlPoint controlPoint = ClingManager.getInstance().getControlPoint();
        if (service == null || controlPoint == null) {
            return;
        }
        if (renderingCallback != null) {
            renderingCallback.end();
        }
        // The subscription is kept open, but its events are discarded.
        renderingCallback = new SubscriptionCallback(service, 600) {
            @Override
            protected void eventReceived(GENASubscription subscription) {
            }
        };
        controlPoint.execute(renderingCallback);
    }

    @Override
    public void destroy() {
        // Clearing the fields keeps a later onShow, onHide or destroy from ending these callbacks
        // a second time.
        if (transportCallback != null) {
            transportCallback.end();
            transportCallback = null;
        }
        if (renderingCallback != null) {
            renderingCallback.end();
            renderingCallback = null;
        }
    }
}
