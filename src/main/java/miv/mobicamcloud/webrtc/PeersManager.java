/*
 * Keeps PeerSessions keyed by transit id and is itself the TimerTask that its own Timer runs each
 * second from construction. dispatch creates a session on an offer and forwards payloads and
 * commands to its link. run asks each session isNeeded, removes those that return false under the
 * lock, and closes them afterwards. destroy closes every session and stops the timer, and later
 * dispatches are dropped.
 */
package miv.mobicamcloud.webrtc;

import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.core.Values;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.service.ServerCommander;
import miv.mobicamcloud.remote.log.LogSink;

public class PeersManager extends TimerTask {

    private final HashMap<String, PeerSession> sessions = new HashMap<>();
    private Timer timer = null;
    /**
     * Null until setConfig; new sessions take the current value.
     */
    private LogSink config;
    /**
     * Read without the lock at dispatch entry as a quick exit, and checked again under the lock
     * before a session is added.
     */
    private boolean destroyed = false;
    private ModuleManager modules;
    private ServerCommander service;

    public void destroy() {
        try {
            synchronized (sessions) {
                destroyed = true;
                for (PeerSession session : sessions.values()) {
                    session.close("Device exit");
                }
                sessions.clear();
            }
            timer.cancel();
        } catch(Exception e) {
            Logger.error("PeersManager", "destroy", e);
        }
    }

    public PeersManager(ModuleManager modules, ServerCommander service) {
        this.modules = modules;
        this.service = service;
        timer = new Timer("TIMER_PeersManager");
        // First run after 1 s, then every 1 s.
        timer.schedule(this, 1000, 1000);
    }

    public void dispatch(LinkedTreeMap<String, Object> map) {
        PeerSession session;
        if(destroyed)
            return;
        // transit selects the session and action selects the path.
        String transit = Values.getString(map, "transit");
        String event = (String)map.get("action");
        if("offer".equals(event)) {
            // Looked up and added under one lock, so two offers make one session and none is
            // added after destroy.
            synchronized (sessions) {
                if(destroyed)
                    return;
                session = sessions.get(transit);
                if(session == null) {
                    session = new PeerSession(modules, transit, config);
                    sessions.put(transit, session);
                }
            }
            // An offer goes to sendPayload and then also, with the same map, to sendCommand below.
            session.getLink().sendPayload(map);
        } else {
            // A non-offer for an unknown transit creates no session and is ignored.
            synchronized (sessions) {
                session = sessions.get(transit);
            }
        }
        if(session != null)
            session.getLink().sendCommand(event, map);
    }

    /**
     * An unknown transit is ignored; a marked session is dropped by the next run once nothing in
     * it is connected.
     */
    public void markSessionEnded(String transit) {
        PeerSession session;
        synchronized (sessions) {
            session = sessions.get(transit);
        }
        if(session != null)
            session.markEnded();
    }

    public void dumpState(LinkedList<String> list) {
        synchronized (sessions) {
            for (PeerSession session : sessions.values()) {
                session.dumpState(list);
            }
        }
    }

    /**
     * Stored first so sessions created later get it too; existing sessions receive it through
     * sendOutgoing.
     */
    public void setConfig(LogSink config) {
        this.config = config;
        synchronized (sessions) {
            for (PeerSession session : sessions.values()) {
                session.getLink().sendOutgoing(config);
            }
        }
    }

    @Override
    public void run() {
        try {
            // Sessions are collected under the lock but closed after it is released, so their
            // close work does not hold the sessions lock.
            LinkedList<PeerSession> sessions2close = new LinkedList<>();
            synchronized (sessions) {
                LinkedList<String> sessions2remove = new LinkedList<>();
                for (Map.Entry<String, PeerSession> ent : sessions.entrySet()) {
                    // False from isNeeded means the session is no longer wanted.
                    if (!ent.getValue().isNeeded()) {
                        sessions2remove.add(ent.getKey());
                        sessions2close.add(ent.getValue());
                    }
                }
                for (String sessionId : sessions2remove) {
                    sessions.remove(sessionId);
                }
            }
            for (PeerSession session2close : sessions2close)
                session2close.close("Not needed");
        } catch(Exception e) {
            Logger.error("PeersManager", "run", e);
        }
    }
}
