/*
 * Receives frames, state maps and the end of a capture, and supplies the params that sources read
 * to pick their settings.
 */
package miv.mobicamcloud.modules.capture;

import java.util.Map;

import org.webrtc.VideoFrame;

import miv.mobicamcloud.collections.ParamMap;

public interface CaptureListener {
    String getDescription();
    void onFrame(VideoFrame frame);
    void onState(ParamMap state);
    void onEnd();
    Map<String, Object> getParams();
}
