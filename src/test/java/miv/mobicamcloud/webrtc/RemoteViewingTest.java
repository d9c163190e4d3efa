/*
 * Runs the device app under Robolectric against an in-process signal relay and a Viewer that plays
 * the remote side, and checks how viewing sessions open, carry data and media, and end. setUp
 * grants camera and microphone, starts the relay, launches the Host with a fresh link sign, waits
 * for linking, then joins a Viewer under the stored device id. Every test first calls connect() to
 * offer and reach a CONNECTED ICE state. Inner state such as sessions, ICE servers and capture
 * listeners is read by name through Host.field.
 */
package miv.mobicamcloud.webrtc;

import static miv.mobicamcloud.Host.field;
import static miv.mobicamcloud.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;

import miv.mobicamcloud.Host;
import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.core.PrefKey;
import miv.mobicamcloud.core.Prefs;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.modules.capture.CaptureServicesModule;
import miv.mobicamcloud.modules.system.InformerModule;
import miv.mobicamcloud.service.ServerCommander;
import relay.SignalRelay;
import relay.Viewer;

@RunWith(RobolectricTestRunner.class)
public class RemoteViewingTest {
    private SignalRelay relay;
    private Viewer viewer;
    private ModuleManager modules;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        relay = new SignalRelay(SignalRelay.PORT);
        // A nanoTime suffix gives each run its own link sign.
        Host.launch(new Intent().putExtra("link_sign", "sign-" + System.nanoTime()));
        // Linking must finish within 10 s, before the viewer is built from the stored device id.
        assertTrue(idleUntil(() -> Prefs.getBoolean(PrefKey.LINK_FLAG), 10000));
        modules = Host.binder().getMainUi().getModuleManager();
        viewer = new Viewer("127.0.0.1", SignalRelay.PORT, Prefs.getString(PrefKey.DEVICE_ID));
        // The relay's joined reply shows the viewer is registered before any test sends an offer.
        assertNotNull(viewer.awaitServer("type", "joined", 5000));
    }

    @After
    public void tearDown() throws Exception {
        // The Host ends first, while the viewer and relay are still open.
        Host.end();
        viewer.close();
        relay.close();
    }

    private PeersManager peers() {
        // The ServerCommander module holds the peers manager whose sessions map the tests inspect.
        return (PeersManager) field(modules.getModule(ServerCommander.class), "peersManager");
    }

    private Map<String, PeerSession> sessions() {
        return (Map<String, PeerSession>) field(peers(), "sessions");
    }

    /**
     * Offers from the viewer, then waits up to 5 s each for the device's answer and for CONNECTED
     * on the viewer's side.
     */
    private void connect() throws InterruptedException {
        viewer.offer();
        assertNotNull(viewer.awaitServer("action", "answer", 5000));
        assertTrue(idleUntil(() -> viewer.iceStates.contains("CONNECTED"), 5000));
    }

    @Test
    public void viewerOfferIsAnsweredWithServerIceAndDestroyEndsSession() throws Exception {
        connect();
        // A timeout of 0 only looks through messages already received, here the answer connect()
        // waited for.
        Map<String, Object> answer = viewer.awaitServer("action", "answer", 0);
        // The id must be the Double 1.0 for this to pass, as the viewer's parsed message holds it.
        assertEquals(1.0, answer.get("id"));
        // The device's answer takes the active DTLS role, as the stub's createAnswer writes it.
        assertTrue(((String) answer.get("sdp")).contains("a=setup:active"));
        Map<String, Object> candidate = (Map<String, Object>) viewer.awaitServer("action", "candidate", 5000).get("candidate");
        assertTrue(((String) candidate.get("candidate")).contains("127.0.0.1"));

        PeerSession session = sessions().values().iterator().next();
        // Walks from the session's link through manager and session to the peerConnection that
        // holds the configured ICE servers.
        Object device = field(field(field(session.getLink(), "manager"), "session"), "peerConnection");
        List<PeerConnection.IceServer> ice = (List<PeerConnection.IceServer>) field(device, "iceServers");
        // Expects one STUN and two TURN servers, UDP then TCP, all on loopback.
        assertEquals(List.of("stun:127.0.0.1:3478", "turn:127.0.0.1:3478?transport=udp", "turn:127.0.0.1:3478?transport=tcp"),
            ice.stream().map(server -> server.url).toList());
        // The first TURN server's password is the stored token.
        assertEquals(Prefs.getString(PrefKey.TOKEN, "", null), ice.get(1).password);

        viewer.destroy("bye");
        // Ending from the viewer makes the device dispose its connection, which the stub reports
        // to the viewer as FAILED.
        assertTrue(idleUntil(() -> viewer.iceStates.contains("FAILED"), 5000));
        assertTrue(idleUntil(() -> !session.getLink().getSession().isConnected(), 5000));
        // The pause gives a late destroy time to arrive; a destroy the viewer began must not be
        // echoed back.
        Thread.sleep(300);
        assertNull(viewer.awaitServer("action", "destroy", 0));
    }

    @Test
    public void failedIceEndsSessionWithDestroySentBack() throws Exception {
        connect();
        // Dropping the viewer's link fails the device's ICE, and the device answers with a destroy
        // naming that state.
        viewer.dropLink();
        Map<String, Object> destroy = viewer.awaitServer("action", "destroy", 5000);
        assertEquals("IceConnectionState.FAILED", destroy.get("reason"));
        // The session is still in the map after 2 s; the idle test shows when it goes.
        assertFalse(idleUntil(() -> sessions().isEmpty(), 2000));
    }

    @Test
    public void dataChannelOpensEchoesAndHandsSignalsOn() throws Exception {
        connect();
        assertTrue(viewer.sendText("P"));
        // The device echoes the text back over the data channel.
        assertTrue(idleUntil(() -> viewer.fromChannel.contains("P"), 5000));
        // Text that isn't JSON must not stop the channel: the offer sent next is still answered
        // over it.
        viewer.sendText("not json");
        viewer.signal("webrtc", new ParamMap("source", 3, "action", "offer", "id", 103, "sdp", "v=0\r\n",
            "params", new ParamMap("capture", "int_cameras", "width", 320, "height", 240, "fps", 5)));
        assertNotNull(viewer.awaitChannel("\"source\":3", 5000));
        viewer.dump();
        List<String> lines = (List<String>) viewer.awaitServer("type", "dump", 5000).get("lines");
        assertTrue(lines.get(1), lines.get(1).endsWith("channel open queued 0"));
        assertTrue(lines.get(3), lines.get(3).startsWith("stream 3"));
    }

    @Test
    public void debugViewerGetsDeviceStateUntilSessionCloses() throws Exception {
        connect();
        // A status request with debug on subscribes the viewer to device state events.
        viewer.signal("webrtc", new ParamMap("source", 0, "action", "status", "debug", true));
        String state = viewer.awaitChannel("\"event\":\"state\"", 5000);
        assertTrue(state, state.contains("\"net\""));
        InformerModule informer = (InformerModule) modules.getModule(InformerModule.class);
        // Exactly one web client is registered with the informer while the debug session lives.
        assertEquals(1, ((Map<?, ?>) field(informer, "webClients")).size());

        viewer.destroy("bye");
        viewer.close();
        assertTrue(idleUntil(() -> ((Map<?, ?>) field(informer, "webClients")).isEmpty(), 5000));
    }

    @Test
    public void mediaStreamSendsCaptureAsTrackUntilDestroyed() throws Exception {
        connect();
        viewer.openStream(1, "int_cameras", 640, 360, 15, false);
        String answer = viewer.awaitChannel("\"action\":\"answer\"", 5000);
        // An answer for source 1 that only sends means the device attached a track.
        assertTrue(answer, answer.contains("\"source\":1") && answer.contains("a=sendonly"));
        assertTrue(idleUntil(() -> viewer.tracks.size() == 1, 5000));
        // The track id joins video with the stream's source number.
        assertEquals("video1", viewer.tracks.get(0).track().id());
        String capture = viewer.awaitChannel("\"state\":\"work\"", 5000);
        assertTrue(capture, capture.startsWith("{\"event\":\"capture\"") || capture.contains("\"event\":\"capture\""));

        Object channel = ((CaptureServicesModule) modules.getModule(CaptureServicesModule.class)).getService("int_cameras");
        List<?> listeners = (List<?>) field(channel, "listeners");
        // Listeners are matched by simple class name to find the PeerStream feeding this stream.
        assertTrue(listeners.stream().anyMatch(listener -> listener.getClass().getSimpleName().equals("PeerStream")));
        viewer.closeStream(1);
        assertNotNull(viewer.awaitChannel("destroy_stream", 5000));
        assertTrue(idleUntil(() -> listeners.stream().noneMatch(listener -> listener.getClass().getSimpleName().equals("PeerStream")), 5000));
    }

    @Test
    public void idleSessionsAreClosedAndDeviceExitClosesAll() throws Exception {
        connect();
        PeerSession first = sessions().values().iterator().next();
        viewer.destroy("bye");
        // After the viewer's destroy the session is kept for 2 s but closed within 11 s, so an
        // idle timeout falls between.
        assertFalse(idleUntil(() -> !sessions().containsValue(first), 2000));
        assertTrue(idleUntil(() -> !sessions().containsValue(first), 11000));

        Viewer second = new Viewer("127.0.0.1", SignalRelay.PORT, Prefs.getString(PrefKey.DEVICE_ID));
        assertNotNull(second.awaitServer("type", "joined", 5000));
        second.offer();
        assertTrue(idleUntil(() -> second.iceStates.contains("CONNECTED"), 5000));
        // Ending the Host disposes its connections, which the stub reports to the viewer as
        // FAILED.
        Host.end();
        assertTrue(idleUntil(() -> second.iceStates.contains("FAILED"), 5000));
        // No destroy message is sent when the device itself shuts down.
        assertFalse(second.fromServer.stream().anyMatch(msg -> "destroy".equals(msg.get("action"))));
        second.close();
    }
}
