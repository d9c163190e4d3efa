/*
 * Drives MainActivity under Robolectric through launch, permission requests, the menu and its
 * dialogs, and launch extras. It checks the stored Prefs flags, the started service and the
 * modules held by the activity's state. Dialogs are found and pressed through Host helpers. setUp
 * clears remembered open dialogs and tearDown ends the host, so no dialog or service carries into
 * the next test.
 */
package miv.mobicamcloud.ui;

import static miv.mobicamcloud.Host.click;
import static miv.mobicamcloud.Host.dialog;
import static miv.mobicamcloud.Host.idleUntil;
import static miv.mobicamcloud.Host.items;
import static miv.mobicamcloud.Host.openMenu;
import static miv.mobicamcloud.Host.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import miv.mobicamcloud.Host;
import miv.mobicamcloud.R;
import miv.mobicamcloud.core.PrefKey;
import miv.mobicamcloud.core.Prefs;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.service.ServerCommander;
import miv.mobicamcloud.ui.base.MyDialogFragment;
import miv.mobicamcloud.ui.confirm.ConfirmDialog;
import miv.mobicamcloud.ui.dialogs.AboutDialog;
import miv.mobicamcloud.ui.dialogs.DebugDialog;
import miv.mobicamcloud.ui.dialogs.PermissionDialog;
import miv.mobicamcloud.ui.menu.MenuDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Camera and microphone, in the order the first start requests them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Before
    public void setUp() {
        MyDialogFragment.clearOpenDialogs();
    }

    @After
    public void tearDown() {
        Host.end();
    }

    /**
     * Grants both permissions before launch so that no request interrupts, then waits for the
     * activity to get its state.
     */
    private MainActivity launchGranted() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        MainActivity activity = Host.launch(new Intent()).get();
        assertTrue(idleUntil(() -> activity.getState() != null, 5000));
        return activity;
    }

    @Test
    public void launchShowsStatusAndMenuAndHandsRunnerToService() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ActivityController<MainActivity> controller = Host.launch(new Intent());
        MainActivity activity = controller.get();
        assertTrue(idleUntil(() -> activity.getState() != null, 5000));
        TextView message = activity.findViewById(R.id.textViewMessageId);
        // Right after launch the status message is visible with its waiting text.
        assertEquals("Please wait…", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Menu", ((TextView) activity.findViewById(R.id.fab)).getText().toString());
        // Launch starts the service whose class Host.service has.
        assertEquals(Host.service.getClass().getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNotNull(activity.getState().getModuleManager().getModule(ServerCommander.class));
        ActivityState state = activity.getState();
        // The handler is set asynchronously, after the state appears.
        assertTrue(idleUntil(() -> state.getHandler() != null, 5000));

        // Stopping the activity clears the handler again.
        controller.pause().stop();
        assertTrue(idleUntil(() -> state.getHandler() == null, 5000));
    }

    @Test
    public void firstStartRequestsMissingPermissionsOnceThenBinds() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(new Intent());
        MainActivity activity = controller.get();
        // Without grants, the first start asks for both permissions at once.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        Host.idle();
        // No state is made while the request is unanswered.
        assertNull(activity.getState());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera is granted and microphone denied, and this answer is enough for the activity to
        // bind.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(idleUntil(() -> activity.getState() != null, 5000));

        controller.pause().stop();
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        controller.start();
        // Restarting does not ask again, since the last request is still the same object.
        assertTrue(before == shadowOf(activity).getLastRequestedPermission());
        assertTrue(idleUntil(() -> activity.getState() != null, 5000));
    }

    @Test
    public void menuListsItemsByFlagsAndOpensOnce() throws Exception {
        MainActivity activity = launchGranted();
        MenuDialog menu = openMenu(activity);
        // Without DEBUG_MENU and LINK_FLAG, only these three items appear.
        assertEquals(Arrays.asList("Permission", "About", "Exit"), items(menu));
        openMenu(activity);
        // A second open while the menu is showing adds no dialog.
        assertEquals(1, Host.dialogs(activity, MenuDialog.class).size());
        press(menu, DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog(activity, MenuDialog.class));

        // The flags are read when the menu opens, so Debug and Unlink appear at the front the next
        // time.
        Prefs.putBoolean(PrefKey.DEBUG_MENU, true);
        Prefs.putBoolean(PrefKey.LINK_FLAG, true);
        assertEquals(Arrays.asList("Debug", "Unlink", "Permission", "About", "Exit"), items(openMenu(activity)));
    }

    @Test
    public void menuRefusedOnceStateIsSavedOpensAfterResume() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ActivityController<MainActivity> controller = Host.launch(new Intent());
        // Once the state is saved a dialog can't be shown, so openMenu gets null.
        controller.pause().saveInstanceState(new Bundle());
        assertNull(openMenu(controller.get()));
        // Resuming allows the menu again.
        controller.resume();
        assertNotNull(openMenu(controller.get()));
    }

    @Test
    public void aboutShowsNameAndVersionAndTenTapsToggleDebugMenu() throws Exception {
        MainActivity activity = launchGranted();
        click(openMenu(activity), "About");
        AboutDialog about = dialog(activity, AboutDialog.class);
        assertEquals("Camera Stream", items(about).get(0));
        assertTrue(items(about).get(1).startsWith("Version 0.25"));

        // The first row holds the name. Ten quick touches on it set DEBUG_MENU and close both
        // About and the menu.
        View name = about.getContainer().getChildAt(0);
        for (int i = 0; i < 10; i++) {
            long now = SystemClock.uptimeMillis();
            name.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        assertTrue(Prefs.getBoolean(PrefKey.DEBUG_MENU));
        assertNull(dialog(activity, AboutDialog.class));
        assertNull(dialog(activity, MenuDialog.class));
    }

    @Test
    public void debugSwitchStoresDevServerEndsServiceAndFinishes() throws Exception {
        // Set beforehand so the menu offers Debug.
        Prefs.putBoolean(PrefKey.DEBUG_MENU, true);
        MainActivity activity = launchGranted();
        ModuleManager modules = activity.getState().getModuleManager();
        click(openMenu(activity), "Debug");
        // The first row of the debug dialog is the dev server switch, which starts off.
        Switch devServer = (Switch) dialog(activity, DebugDialog.class).getContainer().getChildAt(0);
        assertFalse(devServer.isChecked());
        devServer.setChecked(true);

        // Turning it on stores the dev server flag and the boot start flag, finishes the activity,
        // and makes the service stop itself, which closes ServerCommander.
        assertTrue(Prefs.getBoolean(PrefKey.DEBUG_DEV_SERVER));
        assertTrue(Prefs.getBoolean(PrefKey.BOOT_START_FLAG));
        assertTrue(activity.isFinishing());
        assertTrue(idleUntil(() -> shadowOf(Host.service).isStoppedBySelf(), 10000));
        assertNull(modules.getModule(ServerCommander.class));
    }

    @Test
    public void permissionDialogOffersWhatIsMissingAndRefreshesOnResults() throws Exception {
        // With this flag set, the activity gets its state without any granted permission, so the
        // dialog can list all three items.
        Prefs.putBoolean(PrefKey.FIRST_ACTIVITY_START2, true);
        ActivityController<MainActivity> controller = Host.launch(new Intent());
        MainActivity activity = controller.get();
        assertTrue(idleUntil(() -> activity.getState() != null, 5000));
        click(openMenu(activity), "Permission");
        PermissionDialog dialog = dialog(activity, PermissionDialog.class);
        assertEquals(Arrays.asList("Camera", "Microphone", "Screen"), items(dialog));

        // Each item requests only its own permission.
        click(dialog, "Camera");
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The result arrives while paused, and the list is refreshed by the time the activity
        // resumes.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        assertEquals(Arrays.asList("Microphone", "Screen"), items(dialog));

        click(dialog, "Screen");
        // Screen is asked for by starting an activity for a result with request code 4230, not by
        // a runtime permission.
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
        assertEquals(4230, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        controller.pause();
        activity.onActivityResult(4230, Activity.RESULT_OK, new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.resume();
        // After the screen result and the microphone grant, this refresh drops Screen but still
        // lists Microphone.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(Arrays.asList("Microphone"), items(dialog));
        controller.pause();
        // A further result drops Microphone, leaving only the all-granted line.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(Arrays.asList("All permissions granted"), items(dialog));
    }

    @Test
    public void exitAsksThenEndsServiceFinishesAndClearsBootFlag() throws Exception {
        MainActivity activity = launchGranted();
        ModuleManager modules = activity.getState().getModuleManager();
        click(openMenu(activity), "Exit");
        ConfirmDialog confirm = dialog(activity, ConfirmDialog.class);
        assertEquals("Exit?", items(confirm).get(0));
        // The negative button closes the confirmation and leaves the activity running.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog(activity, ConfirmDialog.class));
        assertFalse(activity.isFinishing());

        click(openMenu(activity), "Exit");
        // Confirming finishes the activity and clears BOOT_START_FLAG. The service then stops
        // itself, which closes ServerCommander.
        press(dialog(activity, ConfirmDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(Prefs.getBoolean(PrefKey.BOOT_START_FLAG));
        assertTrue(idleUntil(() -> shadowOf(Host.service).isStoppedBySelf(), 10000));
        assertNull(modules.getModule(ServerCommander.class));
    }

    @Test
    public void launchExtrasSetDevServerAndLinkSign() {
        // An old token stored under "debug" must be dropped when the dev server is switched on.
        Prefs.putString(PrefKey.TOKEN, "debug", "old");
        // create() alone applies the extras: test_srv on sets the dev server and debug menu flags,
        // and link_sign is stored.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("test_srv", "on").putExtra("link_sign", "sign-1")).create();
        assertTrue(Prefs.getBoolean(PrefKey.DEBUG_DEV_SERVER));
        assertTrue(Prefs.getBoolean(PrefKey.DEBUG_MENU));
        assertEquals("sign-1", Prefs.getString(PrefKey.LINK_SIGN));
        assertFalse(Prefs.contains(PrefKey.TOKEN, "debug"));
        // test_srv off clears the dev server flag again.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("test_srv", "off")).create();
        assertFalse(Prefs.getBoolean(PrefKey.DEBUG_DEV_SERVER));
    }
}
