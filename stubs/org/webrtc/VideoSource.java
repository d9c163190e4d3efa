// Stand-in for WebRTC's VideoSource: frames given to its capturer observer go to its tracks.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean disposed = false;

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return frame -> {
            if (!disposed) {
                for (VideoTrack track : tracks) {
                    track.deliver(frame);
                }
            }
        };
    }

    public void dispose() {
        disposed = true;
    }
}
