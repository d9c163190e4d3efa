// Stand-in for the signalling server (the real one commands devices and is not rebuilt here): a
// relay on 127.0.0.1 that speaks the device protocol, one JSON message a line. A device says
// "hello" and gets "welcome" with a token, its linked flag and the ICE options; a viewer says
// "view" for a linked device and gets "joined" with its transit. Viewers' "webrtc" and "dump"
// messages go to the device with their transit, the device's answers back to that viewer, and a
// viewer that leaves is announced to the device. State is kept in memory.
// Start it alone with: java -cp target/classes:<gson jar> relay.SignalRelay
package relay;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import miv.mobicamcloud.collections.ParamMap;

public class SignalRelay implements Closeable {
    public static final int PORT = 7070;

    private final Gson gson = new Gson();
    private final ServerSocket server;
    private final Thread accept;
    private final Map<String, Connection> devices = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> linked = ConcurrentHashMap.newKeySet();
    private final Set<String> usedSigns = ConcurrentHashMap.newKeySet();
    private final Map<String, Connection> viewers = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> logs = new CopyOnWriteArrayList<>();

    private class Connection {
        final Socket socket;
        final Writer writer;
        String device;
        String transit;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(Map<String, Object> message) {
            try {
                writer.write(gson.toJson(message) + "\n");
                writer.flush();
            } catch (IOException ignored) {
            }
        }
    }

    public SignalRelay(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        accept = new Thread(this::acceptLoop, "relay");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        new SignalRelay(PORT);
        System.out.println("relay listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    public List<Map<String, Object>> getLogs() {
        return logs;
    }

    public boolean isLinked(String device) {
        return linked.contains(device);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Connection connection = new Connection(server.accept());
                Thread reader = new Thread(() -> readLoop(connection), "relay-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException ignored) {
            }
        }
    }

    private void readLoop(Connection connection) {
        try (Socket socket = connection.socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                handle(connection, gson.fromJson(line, Map.class));
            }
        } catch (Exception ignored) {
        }
        if (connection.transit != null) {
            viewers.remove(connection.transit);
            Connection device = devices.get(connection.device);
            if (device != null) {
                device.send(new ParamMap("type", "leave", "transit", connection.transit));
            }
        } else if (connection.device != null) {
            devices.remove(connection.device, connection);
        }
    }

    private void handle(Connection from, Map<String, Object> msg) {
        String type = String.valueOf(msg.get("type"));
        if (from.transit != null) {
            // A viewer's message goes to its device with the viewer's transit.
            Connection device = devices.get(from.device);
            if (device != null && ("webrtc".equals(type) || "dump".equals(type))) {
                msg.put("transit", from.transit);
                device.send(msg);
            }
            return;
        }
        switch (type) {
            case "hello":
                hello(from, msg);
                break;
            case "view":
                String device = (String) msg.get("device");
                if (devices.containsKey(device) && linked.contains(device)) {
                    from.device = device;
                    from.transit = UUID.randomUUID().toString();
                    viewers.put(from.transit, from);
                    from.send(new ParamMap("type", "joined", "transit", from.transit));
                } else {
                    from.send(new ParamMap("type", "error", "reason", "device offline or not linked"));
                }
                break;
            case "log":
                logs.add(msg);
                break;
            case "unlink":
                linked.remove(from.device);
                tokens.values().removeIf(from.device::equals);
                break;
            default:
                Connection viewer = viewers.get(String.valueOf(msg.get("transit")));
                if (viewer != null) {
                    viewer.send(msg);
                }
        }
    }

    /**
     * A known token keeps the device's link; otherwise a new token is handed out. A link sign
     * links the device once: a used sign links nothing.
     */
    private void hello(Connection from, Map<String, Object> msg) {
        String device = (String) msg.get("device");
        String token = (String) msg.get("token");
        String sign = (String) msg.get("sign");
        from.device = device;
        devices.put(device, from);
        if (token == null || !device.equals(tokens.get(token))) {
            linked.remove(device);
            token = UUID.randomUUID().toString();
            tokens.put(token, device);
        }
        if (sign != null && !sign.isEmpty() && usedSigns.add(sign)) {
            linked.add(device);
        }
        Map<String, Object> turn = new ParamMap("urls", Arrays.asList("turn:127.0.0.1:3478?transport=udp", "turn:127.0.0.1:3478?transport=tcp"),
            "username", device, "credential", token);
        Map<String, Object> options = new ParamMap("ice", Arrays.asList(new ParamMap("urls", "stun:127.0.0.1:3478"), turn));
        from.send(new ParamMap("type", "welcome", "token", token, "linked", linked.contains(device), "options", options));
    }

    @Override
    public void close() throws IOException {
        server.close();
        try {
            // The port is free only once the thread blocked in accept has let go of it.
            accept.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Connection connection : devices.values()) {
            connection.socket.close();
        }
        for (Connection connection : viewers.values()) {
            connection.socket.close();
        }
    }
}
