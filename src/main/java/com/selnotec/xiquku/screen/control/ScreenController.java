/*
 * Drives the renderer that ClingManager holds as selected. Each call looks up that device's
 * AVTransport service and runs the actions on the shared control point. startScreen chains two
 * actions: Play is sent only after SetAVTransportURI succeeds. The callback gets a bare
 * ScreenEntity either way and carries no error detail. Results come back through the action
 * callbacks that execute runs, not through the return of these methods.
 */
package com.selnotec.xiquku.screen.control;

import com.selnotec.xiquku.screen.entity.ClingDeviceItem;
import com.selnotec.xiquku.screen.entity.ScreenEntity;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;

import dlna.ClingManager;
import screencast.ScreenCallback;

/**
 * Plays a video URL on the selected renderer and stops it, through its AVTransport service; keeps
 * the renderer's play state (1 playing, 2 paused, 3 stopped) as its events report it.
 */
public class ScreenController {
    /**
     * Starts as 3, stopped, until setPlayState is called.
     */
    private int playState = 3;

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    /** Sets the renderer's media to url, then plays it. */
    public void startScreen(final String url, final ScreenCallback callback) {
        final Service service = getTransportService();
        final ControlPoint controlPoint = ClingManager.getInstance().getControlPoint();
        // Fails at once when no device is selected, the device has no AVTransport service or the
        // control point is absent.
        if (service == null || controlPoint == null) {
            callback.onFailure(new ScreenEntity());
            return;
        }
        // The URI must be set before Play, so Play is only sent from inside this success callback;
        // a failure of either step reaches the caller as onFailure.
        controlPoint.execute(new SetAVTransportURI(service, url, buildMetadata(url)) {
            @Override
            public void success(ActionInvocation invocation) {
                controlPoint.execute(new Play(service) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        callback.onSuccess(new ScreenEntity());
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        callback.onFailure(new ScreenEntity());
                    }
                });
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                callback.onFailure(new ScreenEntity());
            }
        });
    }

    /** Stops playback on the renderer. */
    public void stopScreen(final ScreenCallback callback) {
        Service service = getTransportService();
        ControlPoint controlPoint = ClingManager.getInstance().getControlPoint();
        // The same lookup and early failure as startScreen.
        if (service == null || controlPoint == null) {
            callback.onFailure(new ScreenEntity());
            return;
        }
        controlPoint.execute(new Stop(service) {
            @Override
            public void success(ActionInvocation invocation) {
                callback.onSuccess(new ScreenEntity());
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                callback.onFailure(new ScreenEntity());
            }
        });
    }

    private Service getTransportService() {
        // Works on whichever device is selected when called, so switching devices in ClingManager
        // redirects later calls.
        ClingDeviceItem item = ClingManager.getInstance().getSelectedDevice();
        if (item == null || item.getDevice() == null) {
            return null;
        }
        return item.getDevice().findService(new UDAServiceType("AVTransport"));
    }

    /** DIDL-Lite metadata describing the URL as a video item. */
    private static String buildMetadata(String url) {
        // The ampersand is escaped first so that the entities added next are not escaped twice:
        // "a&b<c" becomes "a&amp;b&lt;c". A null URL gives an empty res element.
        String res = url == null ? "" : url.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // A single item with the fixed title "video" and a protocolInfo that accepts any video
        // type.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>video</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/*:*\">" + res + "</res></item></DIDL-Lite>";
    }
}
