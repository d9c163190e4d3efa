/*
 * Captures from camera 0 of the legacy Camera API into the capture service's SurfaceTexture.
 * checkToRestart takes the largest width, height and fps the listeners ask for, and records them
 * when they would change the chosen preview size or raise the fps range. start then picks the
 * nearest supported size and range through CameraTools, configures and starts the preview, and
 * publishes a state map. A camera error marks the state, asks the service to refresh and stops the
 * camera.
 */
package miv.mobicamcloud.modules.capture.sources;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.core.Values;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.modules.capture.CaptureListener;
import miv.mobicamcloud.modules.capture.CaptureService;
import miv.mobicamcloud.modules.capture.CaptureSource;

public class IntCamera implements CaptureSource {

    final private static String TAG = "IntCamera";

    private volatile ParamMap cameraState = new ParamMap("state", "init");
    private volatile boolean workFlag = false;

    /**
     * Filled by the first start; until then checkToRestart cannot compare and always asks for a
     * restart.
     */
    private List<int[]> supportedPreviewFpsRange;
    private List<Camera.Size> supportedPreviewSizes;
    private Size currentSize;
    private int[] currentFps;

    private Camera camera;

    /**
     * Requested size and fps, copied from the listeners by checkToRestart. A height of 0 makes
     * findNearest fall back to 640x360.
     */
    private int reqWidth = -1;      //required size
    private int reqHeight;
    private int reqFps;

    private CaptureService captureService;

    private void setErrorState(String reason) {
        cameraState = new ParamMap("state", "error", "error", reason);
    }

    @Override
    public void init(ModuleManager modules) {

    }

    @Override
    public void open(CaptureService captureService) {
        this.captureService = captureService;
    }

    @Override
    public boolean start() {

        try {

            // From Android M on, the camera permission is granted at run time, so it is checked
            // before opening.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                (MobiCamApplication.getInstance().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                setErrorState("PERMISSION_DENIED");
                return false;
            }

            camera = Camera.open(0);
            if (camera == null) {
                throw new Exception("CameraDialog.open null");
            }
            Camera.Parameters p = camera.getParameters();

            FocusModes.applyContinuousFocus(p);
            p.setRecordingHint(true);

            supportedPreviewSizes = p.getSupportedPreviewSizes();
            currentSize = CameraTools.chooseSize(reqWidth, reqHeight, supportedPreviewSizes);
            supportedPreviewFpsRange = p.getSupportedPreviewFpsRange();
            currentFps = CameraTools.chooseFpsRange(supportedPreviewFpsRange, reqFps);

            p.setPreviewSize(currentSize.width, currentSize.height);
            p.setPreviewFpsRange(currentFps[0], currentFps[1]);

            // Range ends are in thousandths, so 15000-30000 is reported as 15-30 and 30000-30000
            // as 30.
            String resState = "" + (currentFps[0] / 1000);
            if (currentFps[0] != currentFps[1]) {
                resState += "-" + (currentFps[1] / 1000);
            }
            // Parameters are applied before the texture is attached and the preview is started.
            camera.setParameters(p);

            // The texture is sized to the chosen preview size, so frames match the reported width
            // and height.
            captureService.getTextureHelper().setTextureSize(currentSize.width, currentSize.height);
            camera.setPreviewTexture(captureService.getTextureHelper().getSurfaceTexture());

            camera.startPreview();
            camera.setErrorCallback((error, failedCamera) -> {
                // Only errors from the camera this instance currently holds are acted on. stop
                // sets camera to null, so late errors from a released camera are ignored.
                if (failedCamera != null && failedCamera.equals(camera)) {
                    Logger.error(TAG, "onError " + error);
                    setErrorState(error == Camera.CAMERA_ERROR_SERVER_DIED ? "Media server died" : "Camera error: " + error);
                    // refresh sends the error state and schedules a restart pass after the 5000 ms
                    // error pause; stop then releases the camera.
                    captureService.refresh();
                    stop();
                }
            });

            cameraState = new ParamMap("state", "work", "fps", resState, "width", currentSize.width, "height", currentSize.height);
            workFlag = true;
            return true;
        } catch (Exception ex) {
            Logger.error(TAG, "open", ex);
            setErrorState(ex.toString());
        }
        return false;
    }

    @Override
    public synchronized void stop() {
        workFlag = false;
        try {
            if (camera != null) {
                camera.stopPreview();
            }
        } catch (Exception x) {
            Logger.error(TAG, "close stopPreview", x);
        }
        try {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        } catch (Exception x) {
            Logger.error(TAG, "close release", x);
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
        return 5000;
    }

    @Override
    public long getStopPause() {
        return 60000;
    }

    @Override
    public boolean checkToRestart(LinkedList<CaptureListener> listeners) {
        int w = -1;
        int h = -1;
        int fps = -1;
        for (CaptureListener ls: listeners) {
            Map<String, Object> params = ls.getParams();
            if (params != null) {
                int x = Values.getInt(params, "width");
                if (x > w) w = x;
                x = Values.getInt(params, "height");
                if (x > h) h = x;
                x = Values.getInt(params, "fps");
                if (x > fps) fps = x;
            }
        }

        boolean restart = true;
        if (supportedPreviewSizes != null && supportedPreviewFpsRange != null) {
            Size size = CameraTools.chooseSize(w, h, supportedPreviewSizes);
            int[] fpsRange = CameraTools.chooseFpsRange(supportedPreviewFpsRange, fps);
            // Only a different size, or a range whose low or high end rises, forces a restart. For
            // example, running at 15000-30000 and asking for 15 fps picks 15000-15000 when it is
            // supported. That range rises at neither end, so the camera keeps its current range.
            restart = size.width != currentSize.width || size.height != currentSize.height || fpsRange[0] > currentFps[0] || fpsRange[1] > currentFps[1];
        }

        // Requests are stored only when they force a restart, so the next start uses them;
        // otherwise the old ones stay.
        if (restart) {
            reqWidth = w;
            reqHeight = h;
            reqFps = fps;
        }

        // A camera that is not running is always restarted, even when the requests are unchanged.
        return !workFlag || restart;
    }
}
