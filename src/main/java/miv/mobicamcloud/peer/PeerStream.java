/*
 * Each viewer stream has its own PeerManager. Its offer and other signals arrive through
 * handleCommand, and its outgoing signalling is tagged with the source id and queued on the
 * viewer's link. When the manager attaches a connection, the stream looks up the capture channel
 * named in the offer params, builds a video source and track, adds the track to the connection and
 * subscribes to frames, which are then pushed into the source. release undoes these steps, and
 * both methods are synchronized on the stream.
 */
package miv.mobicamcloud.peer;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.core.Values;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.modules.capture.CaptureChannel;
import miv.mobicamcloud.modules.capture.CaptureListener;
import miv.mobicamcloud.modules.capture.CaptureServicesModule;
import miv.mobicamcloud.webrtc.PeerSession;
import miv.mobicamcloud.webrtc.VideoFactoryModule;
import miv.mobicamcloud.webrtc2.PeerManager;

/**
 * One media stream of a viewer: its own peer connection, negotiated over the viewer's link, sends
 * a video track fed by the capture channel that the offer's params name ("capture"), at the
 * offer's width, height and fps.
 */
public class PeerStream implements PeerLifecycle, PeerMessageSink, CaptureListener {

    private final ModuleManager modules;
    private final int sourceId;
    private final PeerProto link;
    private final PeerManager manager;
    /**
     * Volatile so that attach, describe and getParams all see the params from the latest offer.
     */
    private volatile Map<String, Object> params;
    private CaptureChannel capture;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private RtpSender sender;
    private PeerConnection peerConnection;

    public PeerStream(ModuleManager modules, int sourceId, PeerProto link, PeerSession session) {
        this.modules = modules;
        this.sourceId = sourceId;
        this.link = link;
        manager = new PeerManager(modules, null, this, this);
    }

    public PeerManager getSession() {
        return manager;
    }

    public void handleCommand(String action, LinkedTreeMap<String, Object> map) {
        if ("offer".equals(action)) {
            // Stored before createSession so they are in place when the manager attaches the
            // connection before answering.
            params = Values.getMap(map, "params");
            manager.createSession(map);
        } else {
            manager.handleSignal(action, map);
        }
    }

    @Override
    public synchronized void attach(PeerConnection peerConnection) {
        VideoFactoryModule factoryModule = (VideoFactoryModule) modules.getModule(VideoFactoryModule.class);
        CaptureServicesModule captures = (CaptureServicesModule) modules.getModule(CaptureServicesModule.class);
        Map<String, Object> wanted = params;
        // Returns without adding a track. capture stays null, so a later release does nothing.
        if (factoryModule == null || captures == null || wanted == null) {
            return;
        }
        // A capture name that matches no service also leaves this stream without video.
        capture = captures.getService(Values.asString(wanted.get("capture")));
        if (capture == null) {
            return;
        }
        this.peerConnection = peerConnection;
        videoSource = factoryModule.getFactory().createVideoSource(false);
        videoTrack = factoryModule.getFactory().createVideoTrack("video" + sourceId, videoSource);
        sender = peerConnection.addTrack(videoTrack, Collections.singletonList("stream" + sourceId));
        capture.addListener(this);
    }

    @Override
    public synchronized void release() {
        // capture doubles as the attached flag: it is non-null only after a full attach. Release
        // on an unattached stream, or a second release, therefore does nothing.
        if (capture != null) {
            capture.removeListener(this);
            capture = null;
            peerConnection.removeTrack(sender);
            videoTrack.dispose();
            videoSource.dispose();
        }
    }

    @Override
    public void sendOutgoing(ParamMap message) {
        // Adds the stream id so the viewer can route the reply; this changes the caller's map in
        // place.
        message.put("source", sourceId);
        link.enqueue("webrtc", message);
    }

    public void close(String reason) {
        manager.destroySession(reason);
    }

    public void describe(LinkedList<String> list) {
        list.addLast("stream " + sourceId + " " + manager.getStatus() + " capture " + (params != null ? params.get("capture") : null));
    }

    @Override
    public String getDescription() {
        return "PeerStream " + sourceId;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        VideoSource source = videoSource;
        if (source != null) {
            // Frames are handed straight to the source's capturer observer. Frames that arrive
            // before attach has built the source are dropped.
            source.getCapturerObserver().onFrameCaptured(frame);
        }
    }

    @Override
    public void onState(ParamMap state) {
        // Capture state reaches the viewer as a "capture" event tagged with this stream's source
        // id.
        link.enqueue("capture", new ParamMap("source", sourceId, "state", state));
    }

    @Override
    public void onEnd() {
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }
}
