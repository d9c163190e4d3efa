/*
 * Picks a continuous autofocus mode on legacy Camera parameters, preferring the video mode over
 * the picture mode.
 */
package miv.mobicamcloud.modules.capture.sources;

import android.hardware.Camera;

import java.util.List;

public class FocusModes {

    /**
     * Sets continuous video focus, or continuous picture focus, when the camera lists it; the
     * parameters stay unchanged otherwise.
     */
    public static void applyContinuousFocus(Camera.Parameters p) {
        // A null list means the camera reports no focus modes, and nothing changes. Only this
        // parameters object is edited; it takes effect once the caller passes it back to the
        // camera.
        List<String> modes = p.getSupportedFocusModes();
        if (modes == null) {
            return;
        }
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }
}
