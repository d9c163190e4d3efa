/*
 * Runs the app against a local SignalRelay to check linking by a link sign, the stored token and
 * ICE options, error logs sent to the server, unlinking, viewer signalling with session dumps, and
 * reconnecting when the relay goes away. Each test starts a fresh relay on the fixed port and
 * clears remembered dialogs. tearDown ends the host before closing the relay.
 */
package miv.mobicamcloud.service;

import static miv.mobicamcloud.Host.click;
import static miv.mobicamcloud.Host.dialog;
import static miv.mobicamcloud.Host.idleUntil;
import static miv.mobicamcloud.Host.items;
import static miv.mobicamcloud.Host.openMenu;
import static miv.mobicamcloud.Host.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import miv.mobicamcloud.Host;
import miv.mobicamcloud.R;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.core.PrefKey;
import miv.mobicamcloud.core.Prefs;
import miv.mobicamcloud.ui.MainActivity;
import miv.mobicamcloud.ui.base.MyDialogFragment;
import miv.mobicamcloud.ui.confirm.ConfirmDialog;
import relay.SignalRelay;
import relay.Viewer;

@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private SignalRelay relay;

    @Before
    public void setUp() throws Exception {
        MyDialogFragment.clearOpenDialogs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The port is fixed, so the relay must be closed after each test before the next one can
        // bind it.
        relay = new SignalRelay(SignalRelay.PORT);
    }

    @After
    public void tearDown() throws Exception {
        Host.end();
        relay.close();
    }

    /** Launches paired by a link sign and waits until the server has linked the device. */
    private MainActivity launchLinked() throws InterruptedException {
        // The sign is made unique with nanoTime, so each launch asks for a fresh link.
        MainActivity activity = Host.launch(new Intent().putExtra("link_sign", "sign-" + System.nanoTime())).get();
        // Linked means the stored flag is set, the activity has its state and the status message
        // is gone.
        assertTrue(idleUntil(() -> Prefs.getBoolean(PrefKey.LINK_FLAG) && activity.getState() != null
            && activity.findViewById(R.id.textViewMessageId).getVisibility() == View.GONE, 10000));
        return activity;
    }

    private static ServerCommander commander() {
        // Reaches the ServerCommander through the service's main UI state, so the service must be
        // bound.
        return (ServerCommander) Host.binder().getMainUi().getModuleManager().getModule(ServerCommander.class);
    }

    @Test
    public void linkStoresTokenFlagAndOptionsAndHidesStatus() throws Exception {
        launchLinked();
        String device = Prefs.getString(PrefKey.DEVICE_ID);
        assertTrue(relay.isLinked(device));
        assertNotNull(Prefs.getString(PrefKey.TOKEN, "", null));
        assertNull(Host.binder().getMainUi().getMessage());
        // The ICE list comes from the options the server sent. A STUN entry comes first, then an
        // entry whose username is the device id and whose credential is the stored token.
        List<Map<String, Object>> ice = (List<Map<String, Object>>) commander().getOptions().get("ice");
        assertEquals("stun:127.0.0.1:3478", ice.get(0).get("urls"));
        assertEquals(device, ice.get(1).get("username"));
        assertEquals(Prefs.getString(PrefKey.TOKEN, "", null), ice.get(1).get("credential"));
    }

    @Test
    public void devServerIsTheSettingsAddress() throws Exception {
        // test_srv switches to the settings address, after which the token read with "debug" must
        // be set.
        Host.launch(new Intent().putExtra("test_srv", "on").putExtra("link_sign", "sign-" + System.nanoTime()));
        assertTrue(idleUntil(() -> Prefs.getBoolean(PrefKey.LINK_FLAG), 10000));
        assertTrue(relay.isLinked(Prefs.getString(PrefKey.DEVICE_ID)));
        assertNotNull(Prefs.getString(PrefKey.TOKEN, "debug", null));
    }

    @Test
    public void errorsReachServerInOrderOnceConnected() throws Exception {
        Field sink = Logger.class.getDeclaredField("sink");
        sink.setAccessible(true);
        // Clearing Logger's static sink makes the logs below wait until a server link exists.
        sink.set(null, null);
        Logger.error("Test", "before", new IllegalStateException("boom"));
        // A message starting with "~" and info-level logs stay local. Only the error and the fatal
        // reach the server.
        Logger.error("Test", "~local only");
        Logger.info("Test", "info only");
        launchLinked();
        Logger.fatal("Test", "after", null);
        assertTrue(idleUntil(() -> relay.getLogs().size() >= 2, 5000));
        List<Map<String, Object>> logs = relay.getLogs();
        assertEquals("before", logs.get(0).get("text"));
        assertEquals("ERROR", logs.get(0).get("level"));
        assertEquals("Test", logs.get(0).get("tag"));
        assertEquals("0.25", logs.get(0).get("ver"));
        // The data field carries the throwable as text, starting with its class and message.
        assertTrue(logs.get(0).get("data").toString().startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("after", logs.get(1).get("text"));
        assertEquals("FATAL", logs.get(1).get("level"));
        // There are exactly two entries, in the order they were logged.
        assertEquals(2, logs.size());
    }

    @Test
    public void unlinkConfirmedTellsServerAndForgetsLink() throws Exception {
        MainActivity activity = launchLinked();
        // Unlink first asks "Unlink?" and acts only on the positive button.
        click(openMenu(activity), "Unlink");
        ConfirmDialog confirm = dialog(activity, ConfirmDialog.class);
        assertEquals("Unlink?", items(confirm).get(0));
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        // The flag and token are dropped at once. The relay learns of it asynchronously.
        assertFalse(Prefs.getBoolean(PrefKey.LINK_FLAG));
        assertFalse(Prefs.contains(PrefKey.TOKEN, ""));
        String device = Prefs.getString(PrefKey.DEVICE_ID);
        assertTrue(idleUntil(() -> !relay.isLinked(device), 5000));
        // Once unlinked, the menu no longer offers Unlink.
        assertFalse(items(openMenu(activity)).contains("Unlink"));
    }

    @Test
    public void viewerMessagesReachPeersManagerAndDumpIsAnswered() throws Exception {
        launchLinked();
        String device = Prefs.getString(PrefKey.DEVICE_ID);
        Viewer first = new Viewer("127.0.0.1", SignalRelay.PORT, device);
        // transit names the first viewer's session, and the later dump refers back to it.
        String transit = (String) first.awaitServer("type", "joined", 5000).get("transit");
        // The offer must come back as an answer from the device.
        first.offer();
        assertNotNull(first.awaitServer("action", "answer", 5000));
        first.close();

        Viewer second = new Viewer("127.0.0.1", SignalRelay.PORT, device);
        assertNotNull(second.awaitServer("type", "joined", 5000));
        // Gives the device time to finish the first session before the dump is asked for.
        Thread.sleep(200);
        second.dump();
        List<String> lines = (List<String>) second.awaitServer("type", "dump", 5000).get("lines");
        // The ended first session is listed first, followed by its link with id 1.
        assertEquals("-- Session " + transit + " end: true", lines.get(0));
        assertTrue(lines.get(1).startsWith("link " + transit + " connected id: 1"));
        second.close();
    }

    @Test
    public void unreachableOrClosingServerIsLoggedAndRetried() throws Exception {
        // With no relay listening, the launch fails to connect, logs a "~connect" line, and keeps
        // retrying until a relay appears.
        relay.close();
        Host.launch(new Intent().putExtra("link_sign", "sign-" + System.nanoTime()));
        assertTrue(idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("~connect streamhub.example")), 5000));
        relay = new SignalRelay(SignalRelay.PORT);
        assertTrue(idleUntil(() -> Prefs.getBoolean(PrefKey.LINK_FLAG), 10000));

        relay.close();
        // Closing the relay under a live link logs "~closed by server", and the app relinks to the
        // next relay.
        assertTrue(idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> "~closed by server".equals(log.msg)), 5000));
        relay = new SignalRelay(SignalRelay.PORT);
        assertTrue(idleUntil(() -> relay.isLinked(Prefs.getString(PrefKey.DEVICE_ID)), 10000));
        ServerCommander commander = commander();
        // Closing the commander closes its socket and destroys its peers manager.
        commander.close();
        assertTrue(((java.net.Socket) Host.field(commander, "socket")).isClosed());
        assertTrue((Boolean) Host.field(Host.field(commander, "peersManager"), "destroyed"));
    }
}
