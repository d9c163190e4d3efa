// Stand-in for WebRTC's EglBase: Android WebRTC's GL code runs only on a device. It keeps the
// context chain (a context shares its parent's) and its release, and draws nothing.
package org.webrtc;

public class EglBase {
    public static final int[] CONFIG_PIXEL_BUFFER = new int[0];

    public static class Context {
        public final Context shared;

        Context(Context shared) {
            this.shared = shared;
        }
    }

    private final Context context;
    private volatile boolean released = false;

    private EglBase(Context shared) {
        context = new Context(shared);
    }

    /**
     * configAttributes is ignored here; WebRTC picks an EGL config from it.
     */
    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase(sharedContext);
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase released");
        }
        return context;
    }

    public void release() {
        released = true;
    }
}
