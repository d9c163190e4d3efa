/*
 * Runs one capture source on the handler thread of its own SurfaceTextureHelper and fans texture
 * frames and state maps out to a list of listeners. Listener changes, triggerUpdate and refresh go
 * through schedule, which posts restartSource to that thread. restartSource asks the source
 * whether its settings changed, stops it and starts it again, retrying after the source's error
 * pause when start fails. The listeners list doubles as the lock for listener changes and for
 * switching the run flag off. close posts shutdown to the same thread, which ends every listener,
 * stops the source and frees the EGL and texture resources.
 */
package miv.mobicamcloud.modules.capture;

import java.util.LinkedList;

import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.core.Logger;

public class CaptureService implements CaptureChannel {

    final private LinkedList<CaptureListener> listeners = new LinkedList<>();
    private volatile boolean run = true;
    /**
     * Set only by an immediate schedule and cleared when restartSource runs, so repeated immediate
     * requests collapse into one posted pass.
     */
    private volatile boolean scheduled = false;
    private CaptureSource source;
    private String tag;
    private EglBase eglBase;
    private SurfaceTextureHelper textureHelper;

    private void schedule(long timeout) {
        synchronized (listeners) {
            if (!run) {
                return;
            }
            if (scheduled) {
                return;
            }
            // An immediate request first drops every pending tickTask, delayed ones included, so
            // only the immediate pass runs.
            if (timeout == 0) {
                scheduled = true;
                textureHelper.getHandler().removeCallbacks(tickTask);
            }
            textureHelper.getHandler().postDelayed(tickTask, timeout);
        }
    }

    /**
     * Each scheduled pass runs restartSource on the helper's handler thread, the same thread that
     * runs openSource, the state posts and shutdown.
     */
    private Runnable tickTask = () -> restartSource();

    private void openSource(CaptureSource source) {
        try {
            source.open(this);
        } catch (Exception e) {
            Logger.error("CaptureService", "open " + tag, e);
        }
    }

    /**
     * Called from the helper's listening callback for each frame. Holding the listeners lock keeps
     * the set from changing mid-loop, and a throwing listener is logged without stopping delivery
     * to the rest.
     */
    private void dispatchFrame(VideoFrame frame) {
        synchronized (listeners) {
            if (!run) {
                return;
            }
            for (CaptureListener listener : listeners) {
                try {
                    listener.onFrame(frame);
                } catch (Exception e) {
                    Logger.error("CaptureService", "update " + tag + " " + listener.getDescription(), e);
                }
            }
        }
    }

    /**
     * Gives a newly added listener the current source state. It runs posted, after addListener has
     * released the lock, and the listener gets state.clone() rather than the map the source keeps.
     */
    private void sendStateTo(CaptureListener listener) {
        if (!run) {
            return;
        }
        if (listener != null) {
            ParamMap state = null;
            try {
                state = source.getState();
            } catch (Exception e) {
                Logger.error("CaptureService", "getState " + tag, e);
            }
            if (state != null) {
                try {
                    listener.onState((ParamMap) state.clone());
                } catch (Exception e) {
                    Logger.error("CaptureService", "state " + tag + " " + listener.getDescription(), e);
                }
            }
        }
    }

    /**
     * Reads the state once and hands every listener a separate clone() of it, so all of them see
     * the same snapshot.
     */
    private void sendStateToAll() {
        ParamMap state = null;
        try {
            state = source.getState();
        } catch (Exception e) {
            Logger.error("CaptureService", "getState " + tag, e);
        }
        if (state != null) {
            synchronized (listeners) {
                for (CaptureListener listener : listeners) {
                    try {
                        listener.onState((ParamMap)state.clone());
                    } catch (Exception e) {
                        Logger.error("CaptureService", "state " + tag + " " + listener.getDescription(), e);
                    }
                }
            }
        }
    }

    /**
     * Runs on the handler thread as close's last task. Listeners get onEnd and are dropped, then
     * the source is stopped, the EGL base and texture helper are released, and notify wakes close.
     * If an exception skips the notify, close returns after its 2500 ms timeout.
     */
    private void shutdown() {
        try {
            synchronized (listeners) {
                for (CaptureListener listener : listeners) {
                    try {
                        listener.onEnd();
                    } catch (Exception e) {
                        Logger.error("CaptureService", "endCapture " + tag + " " + listener.getDescription(), e);
                    }
                }
                listeners.clear();
            }
            try {
                source.stop();
            } catch (Exception e) {
                Logger.error("CaptureService", "stop " + tag, e);
            }
            eglBase.release();
            textureHelper.dispose();
            synchronized (this) {
                notify();
            }
        } catch (Exception e) {
            Logger.error("CaptureService", "close2 " + tag, e);
        }
    }

    /**
     * Performs one restart pass. With no listeners it only stops the source; otherwise
     * checkToRestart may end the pass, and if it throws the pass goes on as if it returned true.
     * The source is always stopped before start. The listener count is checked again after the
     * stop, so a listener removed meanwhile leaves the source stopped. A failed start is followed
     * by another stop and a retry after getErrorPause.
     */
    private void restartSource() {
        if (!run) {
            return;
        }
        boolean restart = false;
        // Cleared before any check, so an immediate schedule made while this pass runs posts
        // another pass.
        scheduled = false;
        boolean stopOnly = false;
        try {
            synchronized (listeners) {
                if (listeners.size() == 0) {
                    stopOnly = true;
                } else {
                    if (!source.checkToRestart(listeners)) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("CaptureService", "checkToRestart " + tag, e);
        }

        try {
            source.stop();
        } catch (Exception e) {
            Logger.error("CaptureService", "stop " + tag, e);
        }

        if (stopOnly) {
            return;
        } else {
            try {
                synchronized (listeners) {
                    if (listeners.size() == 0) {
                        return; //no need to restart
                    }
                }
                restart = source.start();
            } catch (Exception e) {
                Logger.error("CaptureService", "start "+ tag, e);
            }
            // State goes out even after a failed start, so listeners see the error reason the
            // source recorded.
            sendStateToAll();
            if (!restart) {
                try {
                    source.stop();
                } catch (Exception e) {
                    Logger.error("CaptureService", "stop2 " + tag, e);
                }
                schedule(source.getErrorPause());
            }
        }
    }

    private void notifyStateChanged() {
        if (!run) {
            return;
        }
        sendStateToAll();
    }

    /**
     * Skipped when nobody listens. notifyStateChanged checks run again because close may happen
     * before the post runs.
     */
    public void requestStateUpdate() {
        synchronized (listeners) {
            if (!run) {
                return;
            }
            if (listeners.size() == 0) {
                return;
            }
        }
        textureHelper.getHandler().post(() -> notifyStateChanged());
    }

    @Override
    public void addListener(CaptureListener listener) {
        synchronized (listeners) {
            if (!run) {
                return;
            }
            if (listener == null) {
                return;
            }
            listeners.add(listener);
        }
        // The state reply and the immediate pass are posted to the same handler with the state
        // first. A new listener therefore sees the state from before the restart, then any state
        // sent after a restart.
        textureHelper.getHandler().post(() -> sendStateTo(listener));
        schedule(0);
    }

    @Override
    public void triggerUpdate() {
        schedule(0);
    }

    @Override
    public void removeListener(CaptureListener listener) {
        synchronized (listeners) {
            if (listeners.size() == 0) {
                return;
            }
            if (!listeners.remove(listener)) {
                return;
            }
        }
        // Only a listener that was really in the list schedules anything. The pass after
        // getStopPause stops the source if nobody listens by then.
        schedule(source.getStopPause());
    }

    /**
     * Used by a source after an error: listeners get the new state at once and a restart pass
     * follows after the error pause.
     */
    public void refresh() {
        requestStateUpdate();
        schedule(source.getErrorPause());
    }

    @Override
    public EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    public SurfaceTextureHelper getTextureHelper() {
        return textureHelper;
    }

    /**
     * Flipping run under the lock keeps any later add, frame dispatch or schedule from getting
     * through, and a second call returns at once. Dropping all pending messages keeps a queued
     * restart or state post from running before shutdown.
     */
    @Override
    public void close() throws InterruptedException {
        synchronized (listeners) {
            if (!run) {
                return;
            }
            run = false;
        }
        if (textureHelper != null) {
            textureHelper.getHandler().removeCallbacksAndMessages(null);
            synchronized (this) {
                // Posted under the lock, so shutdown's notify cannot come before the wait.
                textureHelper.getHandler().post(() -> shutdown());
                wait(2500);
            }
        }
    }

    /**
     * The service gets its own EglBase that shares the given context. source.open is posted to the
     * helper thread, and the source is only started by a restart pass that a listener triggers.
     */
    public CaptureService(String moduleName, EglBase.Context eglContext, CaptureSource source) {
        this.source = source;
        tag = moduleName + " " + source.getTag();
        eglBase = EglBase.create(eglContext, EglBase.CONFIG_PIXEL_BUFFER);
        textureHelper = SurfaceTextureHelper.create("CaptureService", eglBase.getEglBaseContext());
        textureHelper.startListening((frame) -> dispatchFrame(frame));
        textureHelper.getHandler().post(() -> openSource(source));
    }
}
