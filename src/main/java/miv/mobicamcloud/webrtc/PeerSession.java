/*
 * Holds one signalling session: its PeerProto link, plus PeerStreams keyed by source id.
 * handleSignal reacts only to "webrtc" events. An offer creates the stream if it is missing,
 * destroy_stream removes and closes it, and any other action goes to an existing stream; the
 * command is then forwarded to that stream. PeersManager polls isNeeded to decide when to drop and
 * close the session.
 */
package miv.mobicamcloud.webrtc;

import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;

import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.core.Values;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.modules.system.InformerModule;
import miv.mobicamcloud.peer.PeerProto;
import miv.mobicamcloud.peer.PeerStream;
import miv.mobicamcloud.remote.log.LogSink;

public class PeerSession {
    private String sessionId;
    /**
     * Every access is synchronized on this map.
     */
    private final HashMap<Integer, PeerStream> streams = new HashMap<>();
    private PeerProto link;
    private Timer timer;
    private volatile boolean ended = false;
    private volatile boolean debugEnabled = false;
    private ModuleManager modules;
    /**
     * Holds the nanoTime at which idleness was first seen; 0 means not idle, and any connected
     * link or stream resets it.
     */
    private long idleSince = 0;

    public PeerSession(ModuleManager modules, String sessionId, LogSink sink) {
        this.sessionId = sessionId;
        this.modules = modules;
        link = new PeerProto(modules, this, sessionId, sink);
    }

    /**
     * An unknown id does nothing; the stream is removed before it is closed.
     */
    public void closeStream(int streamId, String information) {
        PeerStream stream;
        synchronized (streams) {
            stream = streams.remove(streamId);
            if(stream != null) {
                stream.close(information);
            }
        }
    }

    public void handleSignal(int sourceId, String event, LinkedTreeMap<String, Object> map) {
        PeerStream stream;
        if("webrtc".equals(event)) {
            // A debug flag registers this session with the informer; close uses debugEnabled to
            // unregister it.
            if(Values.getBoolean(map, "debug")) {
                debugEnabled = true;
                InformerModule informer = (InformerModule) modules.getModule(InformerModule.class);
                if(informer != null)
                    informer.addWebClient(this);
            }
            String eventCmd = (String)map.get("action");
            // Repeated offers from the same source reuse one stream.
            if("offer".equals(eventCmd)) {
                synchronized (streams) {
                    stream = streams.get(sourceId);
                    if(stream == null) {
                        stream = new PeerStream(modules, sourceId, link, this);
                        streams.put(sourceId, stream);
                    }
                }
            } else {
                synchronized (streams) {
                    // The removed stream is closed and still receives
                    // handleCommand("destroy_stream") below.
                    if ("destroy_stream".equals(eventCmd)) {
                        stream = streams.remove(sourceId);
                        if (stream != null) {
                            stream.close("destroy_stream");
                        }
                    } else {
                        stream = streams.get(sourceId);
                    }
                }
            }
            // A non-offer action for an unknown source is ignored.
            if(stream != null)
                stream.handleCommand(eventCmd, map);
        }
    }

    /**
     * Streams are closed but left in the map; order is timer, link, streams, then informer.
     */
    public void close(String information) {
        if(timer != null)
            timer.cancel();
        Logger.print(sessionId + " Close "+information);
        link.closeSession(information);
        synchronized (streams) {
            for(PeerStream stream: streams.values()) {
                stream.close(information);
            }
        }
        if(debugEnabled) {
            InformerModule informer = (InformerModule) modules.getModule(InformerModule.class);
            if(informer != null)
                informer.removeWebClient(sessionId);
        }

    }

    public void sendSignal(String type, Object map) {
        link.enqueue(type, map);
    }

    public void dumpState(LinkedList<String> list) {
        list.addLast("-- Session "+sessionId+" end: "+ ended);
        link.describe(list);
        list.addLast("-- Streams");
        synchronized (streams) {
            for(PeerStream stream: streams.values()) {
                stream.describe(list);
            }
        }
    }

    /**
     * Returns true while the link or any stream is active, or within the first 10 s without
     * activity. Returns false once ended or after 10 s of idleness. PeersManager drops the session
     * on false.
     */
    public boolean isNeeded() {
        // For example, if idleness is first seen at t=0, a call at 9.5 s gives 9.5e9-10e9<0 (true)
        // and a call at 10.2 s gives false. A difference is compared because nanoTime values only
        // mean something relative to each other.
        if(link.getSession().isConnected()) {
            idleSince = 0;
            return true;
        } else {
            synchronized (streams) {
                for (PeerStream stream : streams.values()) {
                    if(stream.getSession().isConnected()) {
                        idleSince = 0;
                        return true;
                    }
                }
            }
        }
        if(ended)
            return false;
        if(idleSince == 0) {
            idleSince = System.nanoTime();
        }
        return System.nanoTime() - idleSince - 10 * 1000000000L < 0;
    }

    public PeerProto getLink() {
        return link;
    }

    /**
     * Only skips the 10 s grace; a session with a connected link or stream still counts as needed.
     */
    public void markEnded() {
        ended = true;
    }

    public String getSessionId() {
        return sessionId;
    }
}
