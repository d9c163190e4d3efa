// Stand-in for WebRTC's CapturerObserver: where a capturer pushes frames.
package org.webrtc;

/**
 * Lacks onCapturerStarted and onCapturerStopped, which WebRTC's interface also declares.
 */
public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
