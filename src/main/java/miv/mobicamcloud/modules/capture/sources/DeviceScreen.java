/*
 * Captures the device screen through MediaProjection, drawing a virtual display into the capture
 * service's SurfaceTexture so its frames reach listeners through the texture helper. start obtains
 * the user's capture permission by messaging the UI and polling for the activity result, then
 * builds the projection and display at the current width and height; stop tears them down in
 * reverse. checkToRestart stores the largest size the listeners ask for, and the next start uses
 * it. State is a volatile map that start, the revoke callback and setErrorState replace as a
 * whole.
 */
package miv.mobicamcloud.modules.capture.sources;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;

import java.util.LinkedList;
import java.util.Map;

import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.core.Values;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.modules.capture.CaptureListener;
import miv.mobicamcloud.modules.capture.CaptureService;
import miv.mobicamcloud.modules.capture.CaptureSource;

public class DeviceScreen implements CaptureSource {

    private static final String TAG = "DeviceScreen";
    /**
     * Current capture size, 640x360 until checkToRestart sees a different request.
     */
    private int width = 640;
    private int height = 360;
    private static final int VIRTUAL_DISPLAY_DPI = 400;

    private volatile ParamMap cameraState = new ParamMap("state", "init");
    private ModuleManager modules;
    private MediaProjection.Callback callback;
    private CaptureService captureService;
    /**
     * True only between a successful start and the next stop; checkToRestart asks for a restart
     * whenever it is false.
     */
    private volatile boolean workFlag = false;
    private MediaProjectionManager mediaProjectionManager;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    private MediaProjection mediaProjection;
    /**
     * Matched against the request code the UI records with the activity result, which tells this
     * request's answer apart from others.
     */
    public static final int REQUEST_CODE = 4230;
    private static final int DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;

    private void setErrorState(String reason) {
        cameraState = new ParamMap("state", "error", "error", reason);
    }

    @Override
    public void init(ModuleManager modules) {
        this.modules = modules;
    }

    @Override
    public void open(CaptureService captureService) {

        this.captureService = captureService;
        // The projection reports onStop when it ends outside this class, and the state then shows
        // the permission as revoked.
        callback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                setErrorState("REVOKED_PERM_TO_CAPTURE");
            }
        };
        mediaProjectionManager = (MediaProjectionManager)MobiCamApplication.getInstance().getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public boolean start() {

        try {
            String resReason;
            boolean reqSent = false;
            boolean delegSent = false;
            long start = System.nanoTime();
            request: {
                // A stored OK result for this request code is reused without asking the user
                // again.
                if ((modules.getUi().getRequestCode() != REQUEST_CODE) || (modules.getUi().getResultCode() != Activity.RESULT_OK)) {
                    // Polls every 100 ms for up to 10 s. This runs on the capture service's
                    // handler thread, so frames and other posted work wait while it polls.
                    while ((System.nanoTime() - start) < 10000000000L) /*10 sec*/ {
                        if (!reqSent) {
                            ModuleRunner runner;
                            // While the UI has no handler, the app is asked once to start the
                            // activity, and the loop keeps polling until the handler appears
                            // before sending the request.
                            if ((runner = modules.getUi().getHandler()) != null) {
                                // A result held from an earlier request is cleared, so only the
                                // answer to this request ends the wait.
                                modules.getUi().setResult(0, Activity.RESULT_CANCELED, null);
                                runner.post(TAG,
                                        MessageType.SRVtoACT_START_ACTIVITY_FOR_RESULT,
                                        mediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
                                reqSent = true;
                            } else if (!delegSent) {
                                modules.getApp().post(TAG, MessageType.SRVtoSRV_START_ACTIVITY);
                                delegSent = true;
                            }
                        } else if (modules.getUi().getRequestCode() == REQUEST_CODE) {
                            break;
                        }
                        Thread.sleep(100); //sleep until intent processing
                    }
                    // Ending the wait without this request code counts as denied, whether the user
                    // did not answer in time or no UI came up.
                    if (modules.getUi().getRequestCode() != REQUEST_CODE) {
                        resReason = "PERMISSION_DENIED";
                        break request;
                    }
                }
                if (modules.getUi().getResultCode() == Activity.RESULT_OK) {
                    mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, modules.getUi().getResultData());
                    // The revoke callback runs on the capture handler thread. The texture is sized
                    // before the display is created, so both use the same width and height.
                    mediaProjection.registerCallback(callback, captureService.getTextureHelper().getHandler());
                    captureService.getTextureHelper().setTextureSize(width, height);
                    virtualDisplay = mediaProjection.createVirtualDisplay("WebRTC_ScreenCapture", width, height, VIRTUAL_DISPLAY_DPI, DISPLAY_FLAGS, surface = new Surface(captureService.getTextureHelper().getSurfaceTexture()), null, null);
                    // The reported fps is a fixed value, not a measured one.
                    cameraState = new ParamMap("state", "work", "fps", 24, "width", width, "height", height);
                    workFlag = true;
                    return true;
                } else {
                    resReason = "DIDT_GIVE_PERM_TO_CAPTURE";
                }
            } // request
            // Reached by the labeled break on timeout, or when the user refused. start returns
            // false, so restartSource stops the source and retries after getErrorPause.
            setErrorState(resReason);
        } catch (Exception ex) {
            Logger.error(TAG, "open", ex);
            setErrorState(ex.toString());
        }
        return false;
    }

    /**
     * Releases the display and its surface before stopping the projection. It is safe to call when
     * nothing was started.
     */
    @Override
    public synchronized void stop() {

        workFlag = false;
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
        } catch (Exception x) {
            Logger.error(TAG, "close virtualDisplay", x);
        }
        try {
            if (mediaProjection != null) {
                // Unregistering first keeps this deliberate stop from running onStop and marking
                // the state as revoked.
                mediaProjection.unregisterCallback(callback);
                mediaProjection.stop();
                mediaProjection = null;
            }
        } catch (Exception x) {
            Logger.error(TAG, "close mediaProjection", x);
        }
    }

    @Override
    public ParamMap getState() {
        return cameraState;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public long getErrorPause() {
        // Pause in ms before restartSource retries a failed start.
        return 5000;
    }

    @Override
    public long getStopPause() {
        // A removed listener schedules the next pass this many ms later; if nobody listens by
        // then, the projection stops.
        return 60000;
    }

    @Override
    public boolean checkToRestart(LinkedList<CaptureListener> listeners) {
        // Takes the largest width and the largest height over all listeners, each on its own. For
        // example, 1280x360 and 640x720 give 1280x720. A size that no listener gives keeps its
        // current value.
        int w = -1;
        int h = -1;
        for (CaptureListener ls: listeners) {
            Map<String, Object> params = ls.getParams();
            if (params != null) {
                int x = Values.getInt(params, "width");
                if (x > w) w = x;
                x = Values.getInt(params, "height");
                if (x > h) h = x;
            }
        }
        if (w < 0) w = width;
        if (h < 0) h = height;
        boolean restart = (w != width || h != height);
        if (restart) {
            width = w;
            height = h;
        }
        // A stopped or failed capture always asks for a restart, even when the size is unchanged.
        // A changed size has already been stored for the following start.
        return !workFlag || restart;
    }
}
