/*
 * Receives WebRTC callbacks for one peer connection and passes them on to the rest of the session.
 * Local ICE candidates go out as candidate messages tagged with the peer id, an ICE failure is
 * forwarded to the session, and the remote data channel labelled mobicam becomes the channel that
 * sendData writes to. Each incoming data channel gets its own observer, which reports the open
 * state and passes text messages to the ChannelListener. The class's own DataChannel.Observer
 * methods are empty, so the per-channel observer handles all channel events.
 */
package miv.mobicamcloud.webrtc2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.core.Logger;

public class PeerObserver implements DataChannel.Observer, PeerConnection.Observer {
    private int peerId;
    private ModuleRunner dispatcher;
    private SessionListener listener;
    private ChannelListener channelListener;
    /**
     * Set once ICE fails, so that send failures on the dead connection are no longer logged.
     */
    private volatile boolean iceFailed = false;
    private PeerSession session;
    private DataChannel dataChannel;

    public PeerObserver(int id, ModuleRunner dispatcher, PeerSession session, SessionListener listener, ChannelListener channelListener) {
        this.peerId = id;
        this.dispatcher = dispatcher;
        this.session = session;
        this.listener = listener;
        this.channelListener = channelListener;
    }

    /**
     * Encodes the text as UTF-8 and sends it as a non-binary frame. Does nothing until a mobicam
     * channel has arrived, and send errors are logged rather than thrown.
     */
    public void sendData(String content) {
        if (content != null && this.dataChannel != null) {
            try {
                if (!this.dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(content.getBytes("UTF-8")), false)) && !this.iceFailed) {
                    Logger.info("PeerObserver", "send error " + content);
                }
            } catch (Exception e) {
                Logger.error("PeerObserver", "sendData", e);
            }
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            this.iceFailed = true;
            // Only the FAILED state is forwarded to the session; every state is logged.
            this.session.forwardEvent("IceConnectionState.FAILED");
        }
        Logger.print(this.peerId + " iceConnectionState " + iceConnectionState.name());
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            map.put("sdpMid", iceCandidate.sdpMid);
            map.put("candidate", iceCandidate.sdp);
            // The candidate fields use the keys sdpMLineIndex, sdpMid and candidate, the same keys
            // PeerSession reads when it applies a remote candidate.
            this.listener.sendMessage("candidate", this.session.withPeerId(new ParamMap("candidate", map)));
        } catch (Exception e) {
            Logger.error("PeerObserver", "onIceCandidate", e);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dc) {
        try {
            // Only the channel labelled mobicam is kept for sending, but an observer is registered
            // on every channel, so onChannelOpen fires for any channel that opens.
            if (dc != null && "mobicam".equals(dc.label())) {
                this.dataChannel = dc;
            }
            dc.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long l) {
                    Logger.print(PeerObserver.this.peerId + " DataChannel onBufferedAmountChange" + l);
                }

                @Override
                public void onStateChange() {
                    if (DataChannel.State.OPEN.equals(dc.state())) {
                        PeerObserver.this.channelListener.onChannelOpen();
                    }
                    Logger.print(PeerObserver.this.peerId + " DataChannel onStateChange " + dc.state());
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    try {
                        ((Buffer) buffer.data).position(0);
                        String text = Charset.forName("UTF-8").decode(buffer.data).toString();
                        // A lone P is a ping; it is answered with P through sendData and not
                        // passed to the listener.
                        if (text.equals("P")) {
                            PeerObserver.this.sendData("P");
                        } else {
                            PeerObserver.this.channelListener.onChannelMessage(text);
                        }
                    } catch (Exception e) {
                        Logger.error("PeerObserver", "onMessage", e);
                    }
                }
            });
        } catch (Exception e) {
            // Failures while wiring up the channel go to the dispatcher's error reporting instead
            // of only the log.
            this.dispatcher.reportError("PeerObserver", "onDataChannel", e);
        }
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onBufferedAmountChange(long l) {
    }

    @Override
    public void onStateChange() {
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }
}
