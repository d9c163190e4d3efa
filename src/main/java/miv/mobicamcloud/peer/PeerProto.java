/*
 * Each viewer link owns a PeerManager. Its outgoing signalling is prefixed with the link's transit
 * and handed to the current LogSink, while frames for the viewer are JSON-encoded and either
 * forwarded on the data channel or held in memory. onChannelOpen sets the open flag and drains the
 * queue under the same lock that enqueue checks, so queued frames keep their order and none slips
 * in between the check and the add. Incoming channel text is parsed and routed to the shared
 * PeerSession by the source id in its data.
 */
package miv.mobicamcloud.peer;

import com.google.gson.internal.LinkedTreeMap;

import java.util.LinkedList;
import java.util.Map;

import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.core.Json;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.core.Values;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.remote.log.LogSink;
import miv.mobicamcloud.webrtc.PeerSession;
import miv.mobicamcloud.webrtc2.ChannelListener;
import miv.mobicamcloud.webrtc2.PeerManager;

/**
 * One viewer's link: its peer connection's signalling goes through the server with the viewer's
 * transit, and signals for the viewer go over the "mobicam" data channel as
 * {"event": type, "data": map}, queued until the channel is open.
 */
public class PeerProto implements ChannelListener, PeerMessageSink {

    private final PeerSession session;
    private final String transit;
    private final PeerManager manager;
    /**
     * Volatile so that a sink set later through sendOutgoing(LogSink) is seen by every sending
     * thread. While it is null, outgoing messages are dropped with an error log.
     */
    private volatile LogSink sink;
    private final LinkedList<String> queue = new LinkedList<>();
    /**
     * Guarded by queue. Once true it is never reset, so every later frame goes straight to the
     * manager.
     */
    private boolean channelOpen = false;

    public PeerProto(ModuleManager modules, PeerSession session, String transit, LogSink sink) {
        this.session = session;
        this.transit = transit;
        this.sink = sink;
        manager = new PeerManager(modules, this, this, null);
    }

    public PeerManager getSession() {
        return manager;
    }

    /**
     * The viewer's offer creates the link's peer connection.
     */
    public void sendPayload(LinkedTreeMap<String, Object> offer) {
        manager.createSession(offer);
    }

    /**
     * Candidates and destroy reach the session; other actions are ignored there.
     */
    public void sendCommand(String action, LinkedTreeMap<String, Object> map) {
        manager.handleSignal(action, map);
    }

    @Override
    public void sendOutgoing(ParamMap message) {
        LogSink out = sink;
        if (out == null) {
            Logger.error("PeerProto", "~no sink for " + transit);
            return;
        }
        // Two slots per map entry plus two for the transit pair, with transit first. For example,
        // a message with keys type and sdp fills 6 slots: transit, its value, type, its value,
        // sdp, its value.
        Object[] values = new Object[message.size() * 2 + 2];
        int i = 0;
        values[i++] = "transit";
        values[i++] = transit;
        for (Map.Entry<String, Object> entry : message.entrySet()) {
            values[i++] = entry.getKey();
            values[i++] = entry.getValue();
        }
        out.send("webrtc", values);
    }

    public void sendOutgoing(LogSink sink) {
        this.sink = sink;
    }

    public void enqueue(String type, Object map) {
        String text = Json.toJson(new ParamMap("event", type, "data", map));
        synchronized (queue) {
            if (!channelOpen) {
                queue.add(text);
                return;
            }
        }
        manager.forwardFrame(text);
    }

    @Override
    public void onChannelOpen() {
        synchronized (queue) {
            channelOpen = true;
            for (String text : queue) {
                manager.forwardFrame(text);
            }
            queue.clear();
        }
    }

    @Override
    public void onChannelMessage(String message) {
        try {
            Map<String, Object> parsed = Json.fromJson(message);
            LinkedTreeMap<String, Object> data = Values.asMap(parsed.get("data"));
            // The data map's "source" picks the stream, and "event" is passed on as the action.
            // Any failure to parse or route is caught and only logged, so one bad message never
            // stops later ones.
            session.handleSignal(Values.getInt(data, "source"), (String) parsed.get("event"), data);
        } catch (Exception e) {
            Logger.error("PeerProto", "onChannelMessage " + message, e);
        }
    }

    public void closeSession(String reason) {
        manager.destroySession(reason);
    }

    public void describe(LinkedList<String> list) {
        synchronized (queue) {
            list.addLast("link " + transit + " " + manager.getStatus() + " channel " + (channelOpen ? "open" : "closed") + " queued " + queue.size());
        }
    }
}
