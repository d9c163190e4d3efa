// Stand-in for WebRTC's PeerConnection. Peers pair in-process: the answer is computed from the
// offer and names the answering connection; once the offering side sets that answer the two are
// connected, its data channels reach the other side's onDataChannel and open, and each side's
// tracks reach the other's onAddTrack. Candidates are loopback host candidates. Each connection
// calls its observer on its own signaling thread. Disposing one side fails the other's ICE.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        /**
         * A single url field, where WebRTC's IceServer keeps the uri it was built with plus a urls
         * list.
         */
        public final String url;
        public final String username;
        public final String password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<String, PeerConnection> connections = new ConcurrentHashMap<>();

    private final String id = String.valueOf(nextId.getAndIncrement());
    private final List<IceServer> iceServers;
    private final Observer observer;
    private final ExecutorService signalingThread;
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile PeerConnection peer;
    private volatile boolean disposed = false;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
        signalingThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "signaling-" + id);
            t.setDaemon(true);
            return t;
        });
        connections.put(id, this);
    }

    void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private static String originOf(SessionDescription description) {
        for (String line : description.description.split("\r\n")) {
            if (line.startsWith("o=")) {
                return line.split(" ")[1];
            }
        }
        return "";
    }

    /**
     * The Init is ignored, where WebRTC reads channel options from it.
     */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, this);
        channels.add(channel);
        return channel;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        return senders.remove(sender);
    }

    /**
     * An application section for the data channels, and a video section when the constraints
     * ask to receive video or a track is to be sent.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean receiveVideo = false;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            receiveVideo |= "OfferToReceiveVideo".equals(pair.getKey()) && "true".equals(pair.getValue());
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        if (!channels.isEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=setup:actpass\r\na=mid:").append(mid++).append("\r\n");
        }
        if (receiveVideo || !senders.isEmpty()) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=setup:actpass\r\na=mid:").append(mid).append("\r\n")
                .append(senders.isEmpty() ? "a=recvonly" : receiveVideo ? "a=sendrecv" : "a=sendonly").append("\r\n");
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    /**
     * Mirrors the remote offer line by line: this connection's origin, the active DTLS role and
     * the reverse media direction.
     */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = remoteDescription;
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            post(() -> sdpObserver.onCreateFailure("no remote offer"));
            return;
        }
        StringBuilder sdp = new StringBuilder();
        for (String line : offer.description.split("\r\n")) {
            if (line.startsWith("o=")) {
                line = "o=- " + id + " 2 IN IP4 127.0.0.1";
            } else if (line.equals("a=setup:actpass")) {
                line = "a=setup:active";
            } else if (line.equals("a=recvonly") || line.equals("a=sendrecv")) {
                line = senders.isEmpty() ? "a=inactive" : "a=sendonly";
            } else if (line.equals("a=sendonly")) {
                line = "a=recvonly";
            }
            sdp.append(line).append("\r\n");
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    /**
     * Nothing checks the description against the signaling state, and gathering always yields one
     * loopback host candidate on port 50000 plus the id, so connection 3 uses 50003; WebRTC
     * rejects out-of-order descriptions through onSetFailure.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        post(() -> {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + id + " 1 udp 2122260223 127.0.0.1 " + (50000 + Integer.parseInt(id)) + " typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        post(() -> {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        });
        SessionDescription offer = localDescription;
        // Pairing stands in for ICE and DTLS: the answer's o= line must name a live connection,
        // say o=- 7, and connection 7's remote offer must name this one; otherwise the answer is
        // stored and nothing connects.
        if (description.type == SessionDescription.Type.ANSWER && offer != null && offer.type == SessionDescription.Type.OFFER) {
            PeerConnection answering = connections.get(originOf(description));
            SessionDescription answeringRemote = answering != null ? answering.remoteDescription : null;
            if (answeringRemote != null && id.equals(originOf(answeringRemote))) {
                connect(answering);
            }
        }
    }

    /**
     * Only host candidates are accepted, and none is stored or used; WebRTC also takes srflx and
     * relay candidates.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return !disposed && remoteDescription != null && candidate.sdp.contains(" typ host");
    }

    private void connect(PeerConnection answering) {
        peer = answering;
        answering.peer = this;
        for (PeerConnection side : new PeerConnection[] {this, answering}) {
            // Both sides reach CONNECTED at once, with no connectivity checks.
            side.post(() -> side.observer.onIceConnectionChange(IceConnectionState.CHECKING));
            side.post(() -> side.observer.onIceConnectionChange(IceConnectionState.CONNECTED));
        }
        synchronized (this) {
            for (DataChannel channel : channels) {
                DataChannel other;
                synchronized (answering) {
                    other = answering.createDataChannel(channel.label(), null);
                }
                channel.remote = other;
                other.remote = channel;
                answering.post(() -> answering.observer.onDataChannel(other));
                channel.setState(DataChannel.State.OPEN);
                other.setState(DataChannel.State.OPEN);
            }
        }
        sendTracks(answering, this);
        sendTracks(this, answering);
    }

    private static void sendTracks(PeerConnection from, PeerConnection to) {
        synchronized (from) {
            for (RtpSender sender : from.senders) {
                // Each remote stream is named after the sending connection's id, and the streamIds
                // given to addTrack are dropped; WebRTC names remote streams by those ids.
                MediaStream[] streams = new MediaStream[] {new MediaStream(from.id)};
                to.post(() -> to.observer.onAddTrack(new RtpReceiver(sender.track), streams));
            }
        }
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        connections.remove(id);
        synchronized (this) {
            for (DataChannel channel : channels) {
                channel.close();
            }
        }
        PeerConnection other = peer;
        if (other != null && !other.disposed) {
            // The other side hears FAILED at once, where WebRTC notices a lost peer only after its
            // ICE checks time out.
            other.post(() -> other.observer.onIceConnectionChange(IceConnectionState.FAILED));
        }
        signalingThread.shutdown();
    }
}
