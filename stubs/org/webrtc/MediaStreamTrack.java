// Stand-in for WebRTC's MediaStreamTrack.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean disposed = false;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    /**
     * Still answers after dispose, unlike WebRTC, which throws.
     */
    public String id() {
        return id;
    }

    public void dispose() {
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }
}
