// Stand-in for WebRTC's DataChannel: once its peer connection is paired with another it is linked
// to the channel of the same label there, and send delivers to that side's observer on that
// side's signaling thread.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    /**
     * Carries no options, where WebRTC's Init holds ordering, retransmit, protocol, negotiated and
     * id settings.
     */
    public static class Init {
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final String label;
    private final PeerConnection owner;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    volatile DataChannel remote;

    DataChannel(String label, PeerConnection owner) {
        this.label = label;
        this.owner = owner;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public boolean send(Buffer buffer) {
        DataChannel peer = remote;
        if (state != State.OPEN || peer == null) {
            return false;
        }
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        peer.owner.post(() -> {
            Observer o = peer.observer;
            if (o != null) {
                o.onMessage(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
            }
        });
        return true;
    }

    void setState(State state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        owner.post(() -> {
            Observer o = observer;
            if (o != null) {
                o.onStateChange();
            }
        });
    }

    /**
     * Both ends go straight to CLOSED with no CLOSING step, where WebRTC's close passes through
     * CLOSING first.
     */
    public void close() {
        setState(State.CLOSED);
        DataChannel peer = remote;
        if (peer != null) {
            peer.setState(State.CLOSED);
        }
    }
}
