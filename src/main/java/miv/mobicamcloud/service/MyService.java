/*
 * Owns the module runner, the shared ActivityState and the ModuleManager, builds them in that
 * order in onCreate, and hands the runner and state to a bound client through LocalBinder. It is
 * also the runner's callback: messages posted to it arrive in onMessage. There they update the
 * state, start the main activity, or on END close the modules and stop the service.
 */
package miv.mobicamcloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.ModuleCallback;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.ui.ActivityState;
import miv.mobicamcloud.ui.MainActivity;

/**
 * Runs the modules. Its runner is the modules' app runner; the modules are open once onCreate
 * returns, so before the binder reaches MainActivity.
 */
public class MyService extends Service implements ModuleCallback {

    private final LocalBinder binder = new LocalBinder();
    private ModuleRunner runner;
    private ActivityState state;
    private ModuleManager modules;

    public class LocalBinder extends Binder {
        public ModuleRunner getCore() {
            return runner;
        }

        public ActivityState getMainUi() {
            return state;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        state = new ActivityState();
        runner = new ModuleRunner("MyService", this, true);
        // The manager needs the runner and the state, and the state then gets the manager back, so
        // this order has to stay.
        modules = new ModuleManager(runner, state);
        state.setModuleManager(modules);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onMessage(String sourceTag, MessageType msg, Object... values) {
        switch (msg) {
            case ACTtoSRV_CREATE_DESTROY:
                // The activity hands its runner on start and nothing on stop.
                state.setHandler(values.length > 0 ? (ModuleRunner) values[0] : null);
                break;
            case SRVtoSRV_START_ACTIVITY:
                // FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to
                // start into.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case COMtoSRV_LINKED_MODE_ON:
                // Linked: the status message goes.
                state.setMessage(null);
                break;
            case END:
                modules.closeModules();
                stopSelf();
                break;
        }
    }
}
