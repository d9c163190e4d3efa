/*
 * Keeps a line-based JSON connection to the signalling server on its own thread. Each pass
 * connects and sends a hello with the device id, stored token and link sign. It then installs
 * itself as the logger's sink and the PeersManager's channel and handles each received line until
 * the socket ends, pausing before the next try. All writes go through one executor thread, so
 * lines never interleave. close stops the loop, wakes it from its pause and closes the socket to
 * unblock the read, then tears down the peers and the writer.
 */
package miv.mobicamcloud.service;

import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.core.Json;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.core.PrefKey;
import miv.mobicamcloud.core.Prefs;
import miv.mobicamcloud.core.Values;
import miv.mobicamcloud.debug.DebugSettings;
import miv.mobicamcloud.modules.Module;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.remote.log.LogSink;
import miv.mobicamcloud.webrtc.PeersManager;

/**
 * Keeps the device linked to the signalling server: one JSON message a line, each with its "type".
 * It connects in the background and again after a pause while open. Once connected it is the
 * log sink and the PeersManager's channel to the viewers.
 */
public class ServerCommander implements Module, LogSink {

    public static final int PORT = 7070;
    private static final String TAG = "ServerCommander";
    private static final long RETRY_PAUSE = 5000;

    private ModuleManager modules;
    private PeersManager peersManager;
    private String host;
    /**
     * Cleared only by close. Both the loop and its pause check it, so a closed module never
     * reconnects.
     */
    private volatile boolean running = true;
    /**
     * Kept so close can shut it, which ends a blocking connect or read.
     */
    private volatile Socket socket;
    private volatile Writer writer;
    private volatile LinkedTreeMap<String, Object> options;
    /**
     * One thread writes lines in the order they were sent. After shutdown, new sends are rejected
     * and silently dropped.
     */
    private final ExecutorService output = Executors.newSingleThreadExecutor();

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean open(ModuleManager manager) {
        modules = manager;
        host = DebugSettings.getServerHost();
        peersManager = new PeersManager(manager, this);
        new Thread(this::connectLoop, TAG).start();
        return true;
    }

    private static String getDeviceId() {
        // Generated once and kept in preferences, so the device id stays the same across restarts.
        if (!Prefs.contains(PrefKey.DEVICE_ID)) {
            Prefs.putString(PrefKey.DEVICE_ID, UUID.randomUUID().toString());
        }
        return Prefs.getString(PrefKey.DEVICE_ID);
    }

    private void connectLoop() {
        while (running) {
            try (Socket s = new Socket()) {
                socket = s;
                // The connect timeout is 10000 ms. A failure lands in the catch and is followed by
                // the retry pause.
                s.connect(new InetSocketAddress(host, PORT), 10000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                send("hello", "device", getDeviceId(),
                        "token", Prefs.getString(PrefKey.TOKEN, DebugSettings.getDebugToken(), null),
                        "sign", Prefs.getString(PrefKey.LINK_SIGN));
                // Set after hello is queued, so hello is always the first line written on this
                // connection.
                Logger.setSink(this);
                peersManager.setConfig(this);
                String line;
                while ((line = reader.readLine()) != null) {
                    handle(Json.fromJson(line));
                }
                Logger.error(TAG, "~closed by server");
            } catch (Exception e) {
                if (running) {
                    Logger.error(TAG, "~connect " + host, e);
                }
            }
            // Cleared so that sends made between connections are dropped instead of written to a
            // closed stream.
            writer = null;
            synchronized (this) {
                if (running) {
                    try {
                        // wait releases the monitor. close's notifyAll ends the pause early, and
                        // the loop then sees running is false.
                        wait(RETRY_PAUSE);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private void handle(Map<String, Object> message) {
        // Copied into a LinkedTreeMap, the type handed on to the PeersManager.
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
        map.putAll(message);
        String transit = Values.getString(map, "transit");
        // A missing type becomes the text "null" and falls through to the default branch.
        switch (String.valueOf(map.get("type"))) {
            case "welcome":
                String token = Values.getString(map, "token");
                if (token != null) {
                    // The token is saved only when the server sends one. Options and the link flag
                    // are replaced on every welcome.
                    Prefs.putString(PrefKey.TOKEN, DebugSettings.getDebugToken(), token);
                }
                options = Values.getMap(map, "options");
                boolean linked = Values.getBoolean(map, "linked");
                Prefs.putBoolean(PrefKey.LINK_FLAG, linked);
                if (linked) {
                    modules.getApp().post(TAG, MessageType.COMtoSRV_LINKED_MODE_ON);
                }
                break;
            case "webrtc":
                peersManager.dispatch(map);
                break;
            case "leave":
                peersManager.markSessionEnded(transit);
                break;
            case "dump":
                LinkedList<String> lines = new LinkedList<>();
                peersManager.dumpState(lines);
                send("dump", "transit", transit, "lines", lines);
                break;
            default:
                Logger.error(TAG, "unknown message " + map.get("type"));
        }
    }

    /**
     * Queues one message; values alternate keys and values. Messages are written in order, and
     * dropped while there is no connection.
     */
    @Override
    public void send(String type, Object... values) {
        // The pairs go into the map first and type is put last, so a "type" key among the values
        // gets replaced.
        ParamMap message = new ParamMap(values);
        message.put("type", type);
        // JSON is built on the caller's thread and only the write is deferred; the newline ends
        // the message.
        String line = Json.toJson(message) + "\n";
        try {
            output.execute(() -> write(line));
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void write(String line) {
        Writer w = writer;
        if (w != null) {
            try {
                w.write(line);
                w.flush();
            } catch (Exception e) {
                Logger.error(TAG, "~write", e);
            }
        }
    }

    public LinkedTreeMap<String, Object> getOptions() {
        return options;
    }

    /**
     * Tells the server, then forgets the link and the token.
     */
    public void unlink() {
        send("unlink");
        Prefs.putBoolean(PrefKey.LINK_FLAG, false);
        Prefs.remove(PrefKey.TOKEN, DebugSettings.getDebugToken());
    }

    @Override
    public void close() {
        // running is cleared before the wake-up and the socket close, so the loop that wakes or
        // fails as a result neither logs an error nor reconnects.
        running = false;
        synchronized (this) {
            notifyAll();
        }
        try {
            Socket s = socket;
            if (s != null) {
                s.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, "~close", e);
        }
        peersManager.destroy();
        output.shutdown();
    }
}
