/*
 * Builds and owns the app's fixed set of modules. The constructor creates each class in
 * MODULE_CLASSES through its no-argument constructor and opens it, passing this manager. Only
 * modules whose open returns true are registered. Modules that fail to open are closed at once.
 * getModule looks a registered module up by its class. closeModules closes the registered modules
 * in reverse list order, so later modules go before the ones they were opened after.
 */
package miv.mobicamcloud.modules;

import java.util.HashMap;

import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.modules.capture.CaptureModule;
import miv.mobicamcloud.modules.capture.CaptureServicesModule;
import miv.mobicamcloud.modules.receivers.ReceiversModule;
import miv.mobicamcloud.modules.system.InformerModule;
import miv.mobicamcloud.modules.system.LocksModule;
import miv.mobicamcloud.service.ServerCommander;
import miv.mobicamcloud.ui.ActivityState;
import miv.mobicamcloud.webrtc.VideoFactoryModule;

public class ModuleManager {

    /**
     * Registered modules, keyed by the class they were created from. Every access locks on this
     * map, so getModule is safe from other threads while modules are being opened or closed.
     */
    private final HashMap<Class, Module> modules = new HashMap<>();

    private ModuleRunner app;
    private ActivityState ui;

    public ModuleRunner getApp() { return app; }

    public ActivityState getUi() { return ui; }

    /**
     * Order matters: modules open top to bottom and close bottom to top, so a module may use,
     * during open, any module listed above it.
     */
    private static final Class[] MODULE_CLASSES = new Class[] {
        ReceiversModule.class,
        LocksModule.class,
            InformerModule.class,
        CaptureModule.class,
        CaptureServicesModule.class,
        VideoFactoryModule.class,
        ServerCommander.class,
    };

    /**
     * Returns null for a class that is not in the list, failed to open, or was already removed by
     * closeModules.
     */
    public Module getModule(Class clazz) {
        synchronized (modules) {
            return modules.get(clazz);
        }
    }

    public ModuleManager(ModuleRunner app, ActivityState ui) {
        // Set before any module is opened, so getApp and getUi already work inside each module's
        // open.
        this.app = app;
        this.ui = ui;
        try
        {
            for (Class clazz : MODULE_CLASSES) {
                Module m = null;
                try {
                    // Needs a public no-argument constructor. If creation fails, the error is
                    // logged, m stays null, and that class is skipped.
                    m = (Module) clazz.newInstance();
                } catch (Exception e) {
                    Logger.error("Modules", "newInstance", e);
                }
                if (m != null) {
                    try {
                        if (m.open(this)) {
                            synchronized (modules) {
                                modules.put(clazz, m);
                            }
                            // Clearing m marks success, so the cleanup below only closes modules
                            // that returned false or threw from open.
                            m = null;
                        } else
                            Logger.error("Modules", "Error open " + m.getName());
                    } catch (Exception e) {
                        Logger.error("Modules", "open " + m.getName(), e);
                    }
                }
                if (m != null) {
                    try {
                        m.close();
                    } catch (Exception e) {
                        Logger.error("Modules", "close2 " + m.getName(), e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Modules", "Modules", e);
        }
    }

    /**
     * Each module is removed from the map before close is called, so it is closed at most once. A
     * second call finds nothing and does nothing.
     */
    public synchronized void closeModules() {
        // close in backward order
        for (int i = MODULE_CLASSES.length - 1; i >= 0; i--) {
            Class clazz = MODULE_CLASSES[i];
            Module m;
            synchronized (modules) {
                m = modules.remove(clazz);
            }
            if (m != null) {
                try {
                    m.close();
                } catch (Exception e) {
                    Logger.error("Modules", "close " + m.getName(), e);
                }
            }
        }
    }
}
