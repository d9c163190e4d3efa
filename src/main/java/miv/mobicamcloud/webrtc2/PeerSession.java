/*
 * Runs one answer-side WebRTC session on its own ModuleRunner, which has this session as its
 * callback and delivers to onMessage. The START step builds ICE servers from the server options,
 * creates the peer connection, applies the remote offer, creates and applies an answer, and sends
 * that answer back through the SessionListener. Remote candidates and outgoing text frames are
 * posted to the same runner. FATAL, ERROR and END tear everything down, tell the peer unless the
 * shutdown came from the browser or the device, and release the session from its manager.
 */
package miv.mobicamcloud.webrtc2;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.ModuleCallback;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.core.Values;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.peer.PeerLifecycle;
import miv.mobicamcloud.service.ServerCommander;
import miv.mobicamcloud.webrtc.VideoFactoryModule;

public class PeerSession implements ModuleCallback {
    private ModuleRunner dispatcher;
    private SessionListener listener;
    private ChannelListener channelListener;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private LinkedTreeMap<String, Object> params;
    private LinkedTreeMap<String, Object> iceConfig;
    private PeerObserver observer;
    private String sdp;
    private int peerId;
    private PeerLifecycle streamHandler;

    public PeerSession(ModuleManager manager, SessionListener listener, ChannelListener channelListener, LinkedTreeMap<String, Object> params, PeerLifecycle streamHandler) {
        this.listener = listener;
        this.channelListener = channelListener;
        // The peer id and offer SDP come from the top level of the signal map, while the nested
        // params entry holds the constraints later read by MediaConstraintsFactory.
        this.params = (LinkedTreeMap<String, Object>) params.get("params");
        this.streamHandler = streamHandler;
        this.peerId = Values.getInt(params, "id");
        this.sdp = (String) params.get("sdp");
        ServerCommander serverCommander = (ServerCommander) manager.getModule(ServerCommander.class);
        VideoFactoryModule videoFactoryModule = (VideoFactoryModule) manager.getModule(VideoFactoryModule.class);
        // Without both modules and a factory no dispatcher is created, and the methods below then
        // ignore candidates, frames and shutdown requests.
        if (serverCommander != null && videoFactoryModule != null) {
            this.iceConfig = serverCommander.getOptions();
            this.factory = videoFactoryModule.getFactory();
            if (this.factory != null) {
                this.dispatcher = new ModuleRunner("PeerConnect", this, true);
            }
        }
    }

    public int getPeerId() {
        return this.peerId;
    }

    public ParamMap withPeerId(ParamMap params) {
        params.put("id", this.peerId);
        return params;
    }

    public void addIceCandidate(LinkedTreeMap<String, Object> candidate) {
        // Candidates without a candidate string are dropped before they reach the runner.
        if (this.dispatcher != null && candidate != null && candidate.get("candidate") != null) {
            this.dispatcher.post("PeerConnect", MessageType.WEBRTC_CANDIDATE, candidate);
        }
    }

    public void sendFrame(String content) {
        if (this.dispatcher != null) {
            this.dispatcher.post("PeerConnect", MessageType._FRAME, content);
        }
    }

    @Override
    public void onMessage(String source, MessageType type, Object... args) throws Exception {
        switch (type) {
            case WEBRTC_CANDIDATE:
                try {
                    LinkedTreeMap<String, Object> candidate = (LinkedTreeMap<String, Object>) args[0];
                    // Gson stores JSON numbers in a LinkedTreeMap as Double, hence the cast; for
                    // example, 0.0 becomes line index 0. A false result from addIceCandidate is
                    // logged as an error.
                    if (!(this.peerConnection == null || this.peerConnection.addIceCandidate(new IceCandidate((String) candidate.get("sdpMid"), ((Double) candidate.get("sdpMLineIndex")).intValue(), (String) candidate.get("candidate"))))) {
                        Logger.error("PeerConnect", "addIceCandidate " + candidate);
                        return;
                    }
                    Logger.print(this.peerId + " Candidate OK");
                    return;
                } catch (Exception e) {
                    Logger.error("PeerConnect", "WEBRTC_CANDIDATE " + args[0]);
                    return;
                }
            case START:
                Logger.print(this.peerId + " Create");
                List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
                for (LinkedTreeMap<String, Object> server : (List<LinkedTreeMap<String, Object>>) this.iceConfig.get("ice")) {
                    Object urls = server.get("urls");
                    // urls may be a single string or a list; a string is wrapped in a one-element
                    // list, so "stun:a" becomes ["stun:a"].
                    List<String> urlList = urls instanceof String ? new LinkedList<String>() : (List<String>) urls;
                    if (urls instanceof String) {
                        urlList.add(urls.toString());
                    }
                    for (String url : urlList) {
                        // Each URL becomes its own IceServer with the same username and
                        // credential, so an entry with two URLs yields two servers.
                        PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(url);
                        if (server.containsKey("username")) {
                            builder.setUsername((String) server.get("username"));
                        }
                        if (server.containsKey("credential")) {
                            builder.setPassword((String) server.get("credential"));
                        }
                        iceServers.add(builder.createIceServer());
                    }
                }
                MediaConstraints constraints = MediaConstraintsFactory.createConstraints(this.params);
                this.observer = new PeerObserver(this.peerId, this.dispatcher, this, this.listener, this.channelListener);
                // Creation is serialized on the factory, which several sessions can share.
                synchronized (this.factory) {
                    this.peerConnection = this.factory.createPeerConnection(iceServers, constraints, this.observer);
                }
                // The stream handler is attached before the offer is applied and the answer is
                // created.
                if (this.streamHandler != null) {
                    this.streamHandler.attach(this.peerConnection);
                }
                // Each step waits up to one second on its own SdpFuture; on failure or timeout it
                // reports an error and stops, so no answer is sent.
                SdpFuture remoteDescription = new SdpFuture();
                this.peerConnection.setRemoteDescription(remoteDescription, new SessionDescription(SessionDescription.Type.OFFER, this.sdp));
                if (!remoteDescription.awaitSuccess()) {
                    this.dispatcher.reportError("PeerConnect", "setRemoteDescription");
                    return;
                }
                SdpFuture sdpFuture = new SdpFuture();
                this.peerConnection.createAnswer(sdpFuture, constraints);
                if (!sdpFuture.awaitSuccess()) {
                    this.dispatcher.reportError("PeerConnect", "createAnswer");
                    return;
                }
                SessionDescription answer = sdpFuture.getDescription();
                SdpFuture localDescription = new SdpFuture();
                this.peerConnection.setLocalDescription(localDescription, answer);
                if (!localDescription.awaitSuccess()) {
                    this.dispatcher.reportError("PeerConnect", "setLocalDescription");
                    return;
                } else {
                    // The answer goes out only after the local description is set, tagged with the
                    // peer id.
                    this.listener.sendMessage("answer", withPeerId(new ParamMap("sdp", answer.description)));
                    Logger.print(this.peerId + " Answer");
                    return;
                }
            case FATAL:
            case ERROR:
            case END:
                break;
            case _FRAME:
                // Relies on START having already set the observer.
                this.observer.sendData((String) args[0]);
                return;
            default:
                return;
        }
        try {
            if (this.streamHandler != null) {
                this.streamHandler.release();
            }
        } catch (Exception e2) {
            Logger.error("PeerConnect", "iPeerStream removeStream", e2);
        }
        // The reason joins the first two arguments with CRLF: ("timeout", "trace") gives
        // "timeout\r\ntrace", and no arguments give "unknown".
        String reason = (args.length >= 1 && args[0] != null ? args[0].toString() : "unknown")
                + (args.length >= 2 && args[1] != null ? "\r\n" + args[1] : "");
        ParamMap param = new ParamMap("reason", reason);
        // Anything other than END is flagged as an error in the destroy message and logged.
        if (!type.equals(MessageType.END)) {
            param.put("error", true);
            Logger.error("PeerConnect", type.toString() + " " + reason);
        }
        // Shutdowns with the "Browser command " prefix, which PeerManager.handleSignal builds, or
        // with "Device exit" are not sent back as a destroy message.
        if (!reason.startsWith("Browser command ") && !reason.equals("Device exit")) {
            this.listener.sendMessage("destroy", withPeerId(param));
        }
        // The manager drops its reference only if this peer id is still its current session; the
        // runner is released next and the connection is disposed last.
        this.listener.releaseSession(this.peerId);
        this.dispatcher.release();
        Logger.print(this.peerId + " Destroy " + reason);
        if (this.peerConnection != null) {
            this.peerConnection.dispose();
        }
    }

    public void forwardEvent(Object... args) {
        // Calls are ignored when there is no dispatcher or it is no longer running.
        if (this.dispatcher != null && this.dispatcher.isRunning()) {
            this.dispatcher.finish("PeerConnect", args);
        }
    }
}
