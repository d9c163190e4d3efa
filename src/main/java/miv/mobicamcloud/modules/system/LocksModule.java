/*
 * Keeps the CPU running and Wi-Fi active while the module is open. A partial wake lock and a full
 * Wi-Fi lock are taken in open and released in close.
 */
package miv.mobicamcloud.modules.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.modules.Module;
import miv.mobicamcloud.modules.ModuleManager;

public class LocksModule implements Module {

    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public String getName() {
        return "LocksModule";
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public boolean open(ModuleManager manager) {
        PowerManager pm = (PowerManager) MobiCamApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        if (pm != null)
        {
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mobicam_cpu");
            // The timeout is one year in milliseconds, 1000 × 3600 × 24 × 365 = 31,536,000,000, so
            // the lock lasts until close in practice.
            cpuWakeLock.acquire(1000L /*ms*/*3600 /*s*/*24 /*h*/*365 /*d*/);
        }

        WifiManager wm = (WifiManager) MobiCamApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
        {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mobicam_wifi");
            wifiLock.acquire();
        }

        // Reports success even when a service was unavailable and its lock was not taken.
        return true;
    }

    @Override
    public void close() {
        // Only locks that open actually created are released.
        if (cpuWakeLock != null) {
            cpuWakeLock.release();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
    }
}
