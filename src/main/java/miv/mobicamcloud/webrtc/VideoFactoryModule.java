/*
 * Module that builds the WebRTC PeerConnectionFactory on its own background ModuleRunner thread,
 * using an EGL context shared with the capture module. open blocks until START has built the
 * factory, and close posts END and blocks until the factory and EGL are released. Both handshakes
 * use this object's monitor, which the runner thread notifies after START and after END.
 */
package miv.mobicamcloud.webrtc;

import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.ModuleCallback;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.modules.Module;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.modules.capture.CaptureModule;

import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

public class VideoFactoryModule implements ModuleCallback, Module {
    private PeerConnectionFactory factory;
    private CaptureModule captureModule;
    private EglBase eglBase;
    private ModuleRunner runner;

    public PeerConnectionFactory getFactory() {
        return factory;
    }

    @Override
    public void onMessage(String sourceTag, MessageType msg, Object... values) throws InterruptedException {
        switch(msg) {
            case START:
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(MobiCamApplication.getInstance().getApplicationContext()).createInitializationOptions());
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                // 0 ignores no network adapter types.
                options.networkIgnoreMask = 0;
                // Sharing the capture module's EGL context lets the encoder work in the same GL
                // resource space as capture.
                eglBase = EglBase.create(captureModule.getEglContext(), EglBase.CONFIG_PIXEL_BUFFER);
                factory = PeerConnectionFactory.builder().setOptions(options).setVideoEncoderFactory(
                        new DefaultVideoEncoderFactory(
                        eglBase.getEglBaseContext(),
                        /* enableIntelVp8Encoder= */true,
                        /* enableH264HighProfile= */true
                )).createPeerConnectionFactory();
                // Wakes open(), which is waiting on this monitor.
                synchronized (this) {
                    notify();
                }
            break;
            case END:
                if(factory != null) {
                    Thread.sleep(100);
                    factory.dispose();
                }
                if(eglBase != null)
                    eglBase.release();
                // Wakes close(), which is waiting on this monitor.
                synchronized (this) {
                    notify();
                }
                break;
        }
    }

    @Override
    public String getName() {
        return "VideoFactoryModule";
    }

    @Override
    public boolean open(ModuleManager moduleManager) {
        // Without a capture module there is no EGL context to share, so the module does not open.
        captureModule = (CaptureModule)moduleManager.getModule(CaptureModule.class);
        if(captureModule == null)
            return false;
        synchronized (this) {
            // Started under the lock, so its notify cannot come before the wait.
            runner = new ModuleRunner("VideoFactoryModule", this, true);
            try {
                // An interrupt ends the wait early and open still returns true.
                wait();
            } catch (InterruptedException ignored) {
            }
        }
        return true;
    }

    @Override
    public void close() {
        synchronized (this) {
            // Only a running runner is finished and awaited. The inner synchronized re-enters the
            // monitor already held, and wait releases it so the runner thread can notify after
            // END.
            if (runner.isRunning()) {
                runner.finish(getName());
                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }
}
