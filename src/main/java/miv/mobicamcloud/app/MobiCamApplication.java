/*
 * Records the process start time, keeps a static handle to the Application for code that has no
 * Context, and sets up preferences and debug settings before the first log line. The static
 * accessors only work after the platform has run onCreate; before that, getInstance returns null
 * and getResourceString falls back to the id.
 */
package miv.mobicamcloud.app;

import android.annotation.SuppressLint;
import android.app.Application;

import miv.mobicamcloud.core.Logger;
import miv.mobicamcloud.core.Prefs;
import miv.mobicamcloud.debug.DebugSettings;

public class MobiCamApplication extends Application {

    /**
     * Raw System.nanoTime reading, so it only means something as the base of an elapsed-time
     * difference, never as a clock time; it stays 0 until onCreate runs.
     */
    public static long startTime = 0;

    @SuppressLint("StaticFieldLeak")
    private static MobiCamApplication instance;

    /**
     * Falls back to the id as text, e.g. 42 gives "42", if the lookup throws, including before
     * onCreate has set the instance.
     */
    public static String getResourceString(int res) {
        try {
            return instance.getResources().getString(res);
        } catch (Exception ignored) {}
        return res + "";
    }


    public static MobiCamApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Taken first so it marks the earliest point of process start.
        startTime = System.nanoTime();
        super.onCreate();
        // Set before the init calls below so static accessors already work inside them.
        instance = this;
        Prefs.init(this);
        DebugSettings.init();
        Thread.currentThread().setName("Main");
        Logger.info("MobiCamApplication", "onCreate 0.25");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.info("MobiCamApplication", "onLowMemory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger.info("MobiCamApplication", "onTerminate");
    }

}
