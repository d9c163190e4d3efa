/*
 * Launches MainActivity with MyService created and registered as its bound service, drives
 * Robolectric's main looper, finds and operates the app's dialogs by their item texts, reads
 * private fields, and ends the service. launch must come first: binder and end use the service it
 * stores in a static field, and end clears that field for the next launch.
 */
package miv.mobicamcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.service.MyService;
import miv.mobicamcloud.ui.base.MyDialogFragment;
import miv.mobicamcloud.ui.MainActivity;
import miv.mobicamcloud.ui.menu.MenuDialog;

/**
 * The host's part that Robolectric leaves out: Android creates MyService when the activity
 * starts and binds it; Robolectric needs the service made and its binder registered for that.
 */
public final class Host {
    /**
     * Set by launch and cleared by end. binder throws a NullPointerException outside that span.
     */
    public static MyService service;

    public static ActivityController<MainActivity> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // create runs before the service is built and registered. start, resume and visible run
        // afterwards, so a bind made in those stages gets this service's binder.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        service = Robolectric.buildService(MyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
        return controller.start().resume().visible();
    }

    public static MyService.LocalBinder binder() {
        // MyService returns the same final LocalBinder on every call, so this is the binder the
        // activity got.
        return (MyService.LocalBinder) service.onBind(null);
    }

    /** Runs the main looper until the condition holds or ms pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before each idle, so one that is already true returns at once
        // without idling. The 10 ms sleep gives background threads time to post.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The open dialogs of that class. */
    public static <T extends MyDialogFragment> List<T> dialogs(Activity activity, Class<T> type) {
        // Idles first so pending fragment transactions are applied before the search.
        idle();
        List<T> found = new ArrayList<>();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                found.add(type.cast(fragment));
            }
        }
        return found;
    }

    public static <T extends MyDialogFragment> T dialog(Activity activity, Class<T> type) {
        List<T> found = dialogs(activity, type);
        // First match, or null when none is open.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The texts of a dialog's items, dividers left out. */
    public static List<String> items(MyDialogFragment dialog) {
        List<String> texts = new ArrayList<>();
        LinearLayout container = dialog.getContainer();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }

    public static void click(MyDialogFragment dialog, String item) {
        LinearLayout container = dialog.getContainer();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Clicks the first item whose text matches exactly, then idles so the click's effects
            // run. A missing item fails and lists the texts that were present.
            if (child instanceof TextView && item.equals(((TextView) child).getText().toString())) {
                child.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + items(dialog));
    }

    public static MenuDialog openMenu(Activity activity) {
        // Clicks the floating button with id fab and returns the MenuDialog it shows, or null.
        activity.findViewById(R.id.fab).performClick();
        return dialog(activity, MenuDialog.class);
    }

    public static void press(MyDialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    /** A private field, for what the app keeps to itself (the camera it opened, say). */
    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses. An
            // unknown name fails as an AssertionError.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the service as the Exit dialog does, and waits for its modules to close. */
    public static void end() {
        if (service != null) {
            // MyService handles END by closing its modules and calling stopSelf.
            binder().getCore().postAndWait("Host", MessageType.END, 10000);
            service = null;
        }
    }
}
