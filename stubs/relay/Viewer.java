// Stand-in for a viewer (the browser side): joins a device through the relay, offers a peer
// connection with the "mobicam" data channel through the org.webrtc stand-in, trades candidates,
// and opens media streams by offers sent over that channel. Everything it receives is kept, in
// order, for whoever drives it to wait on.
package relay;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import miv.mobicamcloud.collections.ParamMap;

public class Viewer implements Closeable {
    public static final int LINK_ID = 1;

    private final Gson gson = new Gson();
    private final Socket socket;
    private final Writer writer;
    private final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    private final Map<Integer, PeerConnection> streams = new ConcurrentHashMap<>();
    private PeerConnection link;
    private DataChannel channel;
    /** Messages from the server, and the "mobicam" channel's texts, in arrival order. */
    public final List<Map<String, Object>> fromServer = new CopyOnWriteArrayList<>();
    public final List<String> fromChannel = new CopyOnWriteArrayList<>();
    public final List<String> iceStates = new CopyOnWriteArrayList<>();
    public final List<RtpReceiver> tracks = new CopyOnWriteArrayList<>();

    public Viewer(String host, int port, String device) throws IOException {
        socket = new Socket(host, port);
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::readLoop, "viewer");
        reader.setDaemon(true);
        reader.start();
        send(new ParamMap("type", "view", "device", device));
    }

    private synchronized void send(Map<String, Object> message) throws IOException {
        writer.write(gson.toJson(message) + "\n");
        writer.flush();
    }

    private void sendQuietly(Map<String, Object> message) {
        try {
            send(message);
        } catch (IOException ignored) {
        }
    }

    private void readLoop() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                Map<String, Object> msg = gson.fromJson(line, Map.class);
                if ("webrtc".equals(msg.get("type"))) {
                    onSignal(link, msg);
                }
                synchronized (this) {
                    fromServer.add(msg);
                    notifyAll();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void onSignal(PeerConnection pc, Map<String, Object> msg) {
        if (pc == null) {
            return;
        }
        if ("answer".equals(msg.get("action"))) {
            pc.setRemoteDescription(new Sdp(null), new SessionDescription(SessionDescription.Type.ANSWER, (String) msg.get("sdp")));
        } else if ("candidate".equals(msg.get("action"))) {
            Map<String, Object> c = (Map<String, Object>) msg.get("candidate");
            pc.addIceCandidate(new IceCandidate((String) c.get("sdpMid"), ((Number) c.get("sdpMLineIndex")).intValue(), (String) c.get("candidate")));
        }
    }

    /** Offers the link's peer connection with the "mobicam" data channel through the server. */
    public void offer() {
        link = factory.createPeerConnection(Collections.emptyList(), new MediaConstraints(), new Observer(
            candidate -> sendQuietly(new ParamMap("type", "webrtc", "action", "candidate", "id", LINK_ID, "candidate", candidate))));
        channel = link.createDataChannel("mobicam", new DataChannel.Init());
        channel.registerObserver(new DataChannel.Observer() {
            public void onBufferedAmountChange(long previousAmount) {
            }

            public void onStateChange() {
            }

            public void onMessage(DataChannel.Buffer buffer) {
                String text = StandardCharsets.UTF_8.decode(buffer.data).toString();
                if (text.startsWith("{")) {
                    Map<String, Object> msg = gson.fromJson(text, Map.class);
                    Map<String, Object> data = (Map<String, Object>) msg.get("data");
                    if ("webrtc".equals(msg.get("event")) && data.get("source") != null) {
                        onSignal(streams.get(((Number) data.get("source")).intValue()), data);
                    }
                }
                synchronized (Viewer.this) {
                    fromChannel.add(text);
                    Viewer.this.notifyAll();
                }
            }
        });
        link.createOffer(new Sdp(offer -> {
            link.setLocalDescription(new Sdp(null), offer);
            sendQuietly(new ParamMap("type", "webrtc", "action", "offer", "id", LINK_ID, "sdp", offer.description,
                "params", new ParamMap("constraints", new ParamMap("optional", new ParamMap("DtlsSrtpKeyAgreement", true)))));
        }), new MediaConstraints());
    }

    public boolean sendText(String text) {
        return channel.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    /** Sends {"event": event, "data": data} over the data channel. */
    public boolean signal(String event, Map<String, Object> data) {
        return sendText(gson.toJson(new ParamMap("event", event, "data", data)));
    }

    /** Offers a media stream for a source id, over the data channel. */
    public void openStream(int source, String capture, int width, int height, int fps, boolean debug) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        int id = 100 + source;
        PeerConnection pc = factory.createPeerConnection(Collections.emptyList(), constraints, new Observer(
            candidate -> signal("webrtc", new ParamMap("source", source, "action", "candidate", "id", id, "candidate", candidate))));
        streams.put(source, pc);
        pc.createOffer(new Sdp(offer -> {
            pc.setLocalDescription(new Sdp(null), offer);
            signal("webrtc", new ParamMap("source", source, "action", "offer", "id", id, "sdp", offer.description, "debug", debug,
                "params", new ParamMap("capture", capture, "width", width, "height", height, "fps", fps)));
        }), constraints);
    }

    public void closeStream(int source) {
        signal("webrtc", new ParamMap("source", source, "action", "destroy_stream"));
    }

    public void destroy(String reason) throws IOException {
        send(new ParamMap("type", "webrtc", "action", "destroy", "id", LINK_ID, "reason", reason));
    }

    public void dump() throws IOException {
        send(new ParamMap("type", "dump"));
    }

    /** Drops the link's connection without a word, as a viewer that lost its network. */
    public void dropLink() {
        link.dispose();
    }

    /** Waits up to ms for a server message whose key has the value. */
    public Map<String, Object> awaitServer(String key, String value, long ms) throws InterruptedException {
        return await(fromServer, msg -> value.equals(msg.get(key)), ms);
    }

    /** Waits up to ms for a channel text that contains the part. */
    public String awaitChannel(String part, long ms) throws InterruptedException {
        return await(fromChannel, text -> text.contains(part), ms);
    }

    private synchronized <T> T await(List<T> received, Predicate<T> wanted, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (T item : received) {
                if (wanted.test(item)) {
                    return item;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Leaves the server; the peer connections stay until dropLink. */
    @Override
    public void close() throws IOException {
        socket.close();
    }

    private static class Sdp implements SdpObserver {
        private final Consumer<SessionDescription> created;

        Sdp(Consumer<SessionDescription> created) {
            this.created = created;
        }

        public void onCreateSuccess(SessionDescription description) {
            created.accept(description);
        }

        public void onSetSuccess() {
        }

        public void onCreateFailure(String error) {
        }

        public void onSetFailure(String error) {
        }
    }

    private class Observer implements PeerConnection.Observer {
        private final Consumer<Map<String, Object>> candidates;

        Observer(Consumer<Map<String, Object>> candidates) {
            this.candidates = candidates;
        }

        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            iceStates.add(newState.name());
        }

        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        public void onIceCandidate(IceCandidate candidate) {
            candidates.accept(new ParamMap("sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp));
        }

        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        public void onAddStream(MediaStream stream) {
        }

        public void onRemoveStream(MediaStream stream) {
        }

        public void onDataChannel(DataChannel dataChannel) {
        }

        public void onRenegotiationNeeded() {
        }

        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            tracks.add(receiver);
        }
    }
}
