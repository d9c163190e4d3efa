/*
 * Holds at most one WebRTC peer session and routes signaling to it. createSession builds a
 * PeerSession from an incoming offer, handleSignal applies candidate and destroy commands that
 * carry the session's peer id, and forwardFrame pushes text toward its data channel. The session
 * sends its outgoing messages through sendMessage to the sink and calls releaseSession when it has
 * torn down. Writes to the session field are synchronized on this, and the field is volatile so
 * that readers such as forwardFrame and hasSession can skip the lock.
 */
package miv.mobicamcloud.webrtc2;

import com.google.gson.internal.LinkedTreeMap;

import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.core.Values;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.peer.PeerLifecycle;
import miv.mobicamcloud.peer.PeerMessageSink;

public class PeerManager implements SessionListener {
    private ModuleManager modules;
    private ChannelListener listener;
    private volatile PeerSession session;
    private PeerMessageSink sender;
    private PeerLifecycle streamHandler;

    public PeerManager(ModuleManager modules, ChannelListener dataChannelListener, PeerMessageSink outgoingSender, PeerLifecycle streamHandler) {
        this.modules = modules;
        this.listener = dataChannelListener;
        this.sender = outgoingSender;
        this.streamHandler = streamHandler;
    }

    /**
     * Asks the session to shut down with the given reason and drops the reference right away, so
     * later signals find no session.
     */
    private synchronized void closeSession(String reason) {
        if (this.session != null) {
            this.session.forwardEvent(reason);
            this.session = null;
        }
    }

    @Override
    public void releaseSession(int id) {
        synchronized (this) {
            // The id check stops a late release from an older session from clearing a newer one
            // created since.
            if (this.session != null && this.session.getPeerId() == id) {
                this.session = null;
            }
        }
    }

    public void createSession(LinkedTreeMap<String, Object> params) {
        synchronized (this) {
            this.session = new PeerSession(this.modules, this, this.listener, params, this.streamHandler);
        }
    }

    public void forwardFrame(String content) {
        // The volatile field is read once, so the null check and the send use the same session
        // even if another thread replaces or clears it.
        PeerSession currentSession = this.session;
        if (currentSession != null) {
            currentSession.sendFrame(content);
        }
    }

    public void handleSignal(String action, LinkedTreeMap<String, Object> params) {
        synchronized (this) {
            if (this.session != null) {
                // Other actions are ignored.
                switch (action) {
                    case "candidate":
                        // Signals for another peer id are dropped; for example, a candidate with
                        // id 7 is ignored while session 8 is active.
                        if (Values.getInt(params, "id") == this.session.getPeerId()) {
                            this.session.addIceCandidate((LinkedTreeMap) params.get("candidate"));
                        }
                        break;
                    case "destroy":
                        if (Values.getInt(params, "id") == this.session.getPeerId()) {
                            closeSession("Browser command " + params.get("reason"));
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void sendMessage(String action, ParamMap input) {
        // Writes the action name into the caller's map, changing it, before handing the map to the
        // sink.
        input.put("action", action);
        this.sender.sendOutgoing(input);
    }

    public boolean hasSession() {
        return this.session != null;
    }

    public void destroySession(String reason) {
        synchronized (this) {
            closeSession(reason);
        }
    }

    public boolean isConnected() {
        return this.session != null;
    }

    public String getStatus() {
        if (this.session != null) {
            return "connected id: " + this.session.getPeerId();
        }
        return "disconnected";
    }
}
