// Stand-in for WebRTC's RtpSender: a track this side sends.
package org.webrtc;

public class RtpSender {
    final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }
}
