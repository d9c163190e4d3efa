package miv.mobicamcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.service.MyService;
import miv.mobicamcloud.ui.MainActivity;

/**
 * The host's part that Robolectric leaves out: Android creates MyService when the activity
 * starts and binds it; Robolectric needs the service made and its binder registered for that.
 */
public final class Host {
    public static MyService service;

    public static ActivityController<MainActivity> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        service = Robolectric.buildService(MyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
        return controller.start().resume().visible();
    }

    public static MyService.LocalBinder binder() {
        return (MyService.LocalBinder) service.onBind(null);
    }

    /** Runs the main looper until the condition holds or ms pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** Ends the service as the Exit dialog does, and waits for its modules to close. */
    public static void end() {
        if (service != null) {
            binder().getCore().postAndWait("Host", MessageType.END, 10000);
            service = null;
        }
    }
}
