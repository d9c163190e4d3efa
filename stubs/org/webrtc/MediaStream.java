// Stand-in for WebRTC's MediaStream: a named group of tracks.
package org.webrtc;

public class MediaStream {
    public final String id;

    public MediaStream(String id) {
        this.id = id;
    }
}
