/*
 * While open, listens for system configuration changes and power-save toggles and posts each one
 * to the app runner as a message carrying the current orientation or power-save flag. open
 * registers both receivers on the application context and close unregisters them. close must
 * therefore follow a successful open and run only once, since unregistering a receiver that is not
 * registered throws.
 */
package miv.mobicamcloud.modules.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.MobiCamApplication;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.modules.Module;
import miv.mobicamcloud.modules.ModuleManager;

/**
 * While open, posts orientation and power-save changes with their new value to the app runner.
 */
public class ReceiversModule implements Module {

    private BroadcastReceiver orientationReceiver;
    private BroadcastReceiver powerSaveReceiver;

    @Override
    public String getName() {
        return "ReceiversModule";
    }

    @Override
    public boolean open(ModuleManager manager) {
        ModuleRunner app = manager.getApp();
        // Receivers go on the application context rather than an activity, so they stay registered
        // across screens until close.
        Context context = MobiCamApplication.getInstance();
        orientationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_CONFIGURATION_CHANGED fires for any configuration change, not only
                // rotation, so the orientation posted may equal the previous one.
                app.post(getName(), MessageType.ORNtoSRV_ORIENTATION_CHANGE, context.getResources().getConfiguration().orientation);
            }
        };
        powerSaveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // The flag is read from PowerManager when the broadcast arrives, and that boolean
                // is posted as the value.
                app.post(getName(), MessageType.PWRtoSRV_POWER_SAVE_MODE, pm.isPowerSaveMode());
            }
        };
        context.registerReceiver(orientationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        context.registerReceiver(powerSaveReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        return true;
    }

    @Override
    public void close() {
        Context context = MobiCamApplication.getInstance();
        context.unregisterReceiver(orientationReceiver);
        context.unregisterReceiver(powerSaveReceiver);
    }
}
