/*
 * Lets consumers attach and detach frame listeners, ask for a re-check, share the EGL context and
 * close the capture.
 */
package miv.mobicamcloud.modules.capture;

import org.webrtc.EglBase;

public interface CaptureChannel {
    void addListener(CaptureListener listener);
    void triggerUpdate();
    void removeListener(CaptureListener listener);
    EglBase.Context getEglContext();
    void close() throws InterruptedException;
}
