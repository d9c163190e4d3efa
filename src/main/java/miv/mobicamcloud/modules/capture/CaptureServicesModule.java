/*
 * Hands out one capture service per supported capability name, creating it on first request from
 * the matching source class and CaptureModule's shared EGL context. Created services are kept in a
 * map guarded by its own lock, and every one of them is closed when the module closes.
 */
package miv.mobicamcloud.modules.capture;

import java.util.HashMap;

import org.webrtc.EglBase;

import miv.mobicamcloud.app.Capability;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.modules.Module;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.modules.capture.sources.DeviceScreen;
import miv.mobicamcloud.modules.capture.sources.IntCamera;

//service for capturing
public class CaptureServicesModule implements Module {

    private ModuleManager moduleManager;
    private final HashMap<String, CaptureChannel> services = new HashMap<>();
    /**
     * Capability names that getService accepts, mapped to the source class it instantiates; any
     * other name yields null.
     */
    private static final HashMap<String, Class> sourceClasses = new HashMap<>();

    static {
        sourceClasses.put(Capability.int_cameras.toString(), IntCamera.class);
        sourceClasses.put(Capability.device_screen.toString(), DeviceScreen.class);
    }


    @Override
    public boolean open(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
        return true;
    }

    @Override
    public void close() {
        // The map is copied and cleared under the lock, then each service is closed outside it. A
        // close can wait up to 2500 ms, and getService would otherwise block behind it.
        HashMap<String, CaptureChannel> services;
        synchronized (this.services) {
            services = (HashMap<String, CaptureChannel>) this.services.clone();
            this.services.clear();
        }
        CaptureChannel chn;
        // Walking the known names covers every stored service, because getService only stores
        // under names present in sourceClasses.
        for (String key: sourceClasses.keySet()) {
            if ((chn = services.get(key)) != null ) {
                try {
                    chn.close();
                } catch (Exception e) {
                    Logger.error("CaptureServicesModule", "close " + key, e);
                }
            }
        }
    }

    @Override
    public String getName() {
        return "CaptureServicesModule";
    }

    /**
     * Creation happens under the services lock, so concurrent calls for the same name get one
     * shared service. Without a registered CaptureModule or its context, nothing is stored and
     * null is returned, so a later call tries again. A failure while creating the source is logged
     * and also gives null.
     */
    public CaptureChannel getService(String captureServiceName) {

        CaptureChannel res = null;
        CaptureSource source;
        Class sourceClass;
        try {
            synchronized (services) {
                //source class understands capnames
                sourceClass = sourceClasses.get(captureServiceName);
                if (sourceClass == null) {
                    return null;
                }
                res = services.get(captureServiceName);
                if (res == null) {
                    CaptureModule captureModule = (CaptureModule) moduleManager.getModule(CaptureModule.class);
                    if (captureModule != null) {
                        EglBase.Context eglContext = captureModule.getEglContext();
                        if (eglContext != null) {
                            //create new
                            source = (CaptureSource) sourceClass.newInstance();
                            source.init(moduleManager);
                            res = new CaptureService(captureServiceName, eglContext, source);
                            services.put(captureServiceName, res);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("CaptureServicesModule", "getCaptureService " + captureServiceName, e);
        }
        return res;
    }
}
