// Stand-in for WebRTC's VideoTrack: hands its source's frames to its sinks until disposed. A
// paired peer connection gives the other side this same track, so frames cross in-process.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        source.tracks.add(this);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    void deliver(VideoFrame frame) {
        if (!isDisposed()) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }
}
