/*
 * Shows camera video on the main layout's SurfaceViewRenderer. attach looks up the capture
 * services module and takes the internal camera channel. It then initialises the renderer with
 * that channel's EGL context and registers itself as a listener, after which each frame goes to
 * the renderer. stopCapture unregisters and releases the renderer. attach does nothing while a
 * camera is held, so stopCapture must come before the renderer can be initialised again.
 */
package miv.mobicamcloud.ui;

import java.util.Map;

import miv.mobicamcloud.R;
import miv.mobicamcloud.app.Capability;
import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.modules.capture.CaptureChannel;
import miv.mobicamcloud.modules.capture.CaptureListener;
import miv.mobicamcloud.modules.capture.CaptureServicesModule;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

public class CaptureView implements CaptureListener {

    /**
     * Requested capture format, returned by getParams: 1280x720 at 15 frames per second.
     */
    private static final ParamMap defaultParams = new ParamMap("width", 1280, "height", 720, "fps", 15);
    private CaptureChannel camera = null;
    private SurfaceViewRenderer renderer;

    public CaptureView(MainActivity context) {
        renderer = context.findViewById(R.id.suface_view);
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    @Override
    public Map<String, Object> getParams() {
        return defaultParams;
    }

    @Override
    public void onState(ParamMap state) {

    }

    /**
     * If the module or the channel is missing, camera stays null, so a later attach retries the
     * lookup.
     */
    public void attach(ModuleManager modules) {
        if (camera == null) {
            CaptureServicesModule captures = (CaptureServicesModule) modules.getModule(CaptureServicesModule.class);
            if (captures != null) {
                camera = captures.getService(Capability.int_cameras.toString());
                if (camera != null) {
                    //将eglContext传给SurfaceViewRenderer
                    renderer.init(camera.getEglContext(), null);
                    camera.addListener(this);
                }
            }
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        //将视频帧信息给SurfaceViewRenderer对象
        renderer.onFrame(frame);
    }

    @Override
    public void onEnd() {
    }

    @Override
    public String getDescription() {
        return "CaptureView";
    }

    /**
     * The camera check also guards the release, because the renderer is only initialised when
     * attach obtained a camera.
     */
    public void stopCapture() {
        if (camera != null) {
            camera.removeListener(this);
            camera = null;
            renderer.release();
        }
    }
}
