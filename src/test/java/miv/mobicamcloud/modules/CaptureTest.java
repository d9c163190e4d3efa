/*
 * Drives the capture channels and system modules under Robolectric, either inside a launched
 * MainActivity or through openModules, which joins the modules around a recording runner. The
 * camera and screen channels are checked for start, shared state reports, idle release and retry
 * after errors. InformerModule, LocksModule, the broadcast receivers and the capture and video
 * factory modules are checked for what they hold or post while open and what they drop on close.
 * Delays are driven with ShadowSystemClock and asynchronous results are awaited with idleUntil.
 * tearDown closes any modules and ends the host so one test does not leak into the next.
 */
package miv.mobicamcloud.modules;

import static miv.mobicamcloud.Host.field;
import static miv.mobicamcloud.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.PowerManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.webrtc.MediaConstraints;
import org.webrtc.VideoFrame;

import miv.mobicamcloud.Host;
import miv.mobicamcloud.app.Capability;
import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.modules.capture.CaptureChannel;
import miv.mobicamcloud.modules.capture.CaptureListener;
import miv.mobicamcloud.modules.capture.CaptureModule;
import miv.mobicamcloud.modules.capture.CaptureServicesModule;
import miv.mobicamcloud.modules.system.InformerModule;
import miv.mobicamcloud.modules.system.LocksModule;
import miv.mobicamcloud.service.MyService;
import miv.mobicamcloud.ui.ActivityState;
import miv.mobicamcloud.ui.MainActivity;
import miv.mobicamcloud.webrtc.VideoFactoryModule;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * The application context, used for broadcasts and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds every non-START message the recording runner receives, as {type, values}. It is
     * copy-on-write because the runner thread appends while the test thread reads.
     */
    private final List<Object[]> posted = new CopyOnWriteArrayList<>();
    /**
     * Set only by openModules. Tests that launch an activity leave it null, and tearDown then
     * skips closing.
     */
    private ModuleManager modules;

    /** The modules as MyService joins them, with a runner that records what reaches it. */
    private ModuleManager openModules() {
        // START is left out so that posted holds only what the modules send.
        ModuleRunner runner = new ModuleRunner("Service", (source, type, values) -> {
            if (type != MessageType.START) {
                posted.add(new Object[] {type, values});
            }
        }, true);
        modules = new ModuleManager(runner, new ActivityState());
        return modules;
    }

    @After
    public void tearDown() {
        if (modules != null) {
            modules.closeModules();
        }
        Host.end();
    }

    /**
     * A capture listener that asks for the given width, height and fps through getParams and keeps
     * every state report it receives.
     */
    private static class Listener implements CaptureListener {
        final List<ParamMap> states = new CopyOnWriteArrayList<>();
        final ParamMap params;

        Listener(int width, int height, int fps) {
            params = new ParamMap("width", width, "height", height, "fps", fps);
        }

        public String getDescription() { return "test"; }
        public void onFrame(VideoFrame frame) { }
        public void onState(ParamMap state) { states.add(state); }
        public void onEnd() { }
        public Map<String, Object> getParams() { return params; }

        /**
         * The latest state report, or null before any has arrived.
         */
        ParamMap last() {
            return states.isEmpty() ? null : states.get(states.size() - 1);
        }

        /**
         * True only when the latest report's "state" equals the given one, so an earlier "work"
         * report does not count after an "error".
         */
        boolean lastIs(String state) {
            ParamMap last = last();
            return last != null && state.equals(last.get("state"));
        }
    }

    /**
     * Reaches the Camera through the channel's "source" field and then that object's "camera"
     * field.
     */
    private static Camera camera(CaptureChannel channel) {
        return (Camera) field(field(channel, "source"), "camera");
    }

    @Test
    public void cameraPreviewStartsForListenersAndStopsAfterPause() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Host.launch(new Intent()).get();
        assertTrue(idleUntil(() -> activity.getState() != null, 5000));
        CaptureServicesModule services = (CaptureServicesModule) activity.getState().getModuleManager().getModule(CaptureServicesModule.class);
        CaptureChannel channel = services.getService(Capability.int_cameras.toString());
        // Repeated lookups return the same channel instance, so all listeners share one source.
        assertTrue(channel == services.getService(Capability.int_cameras.toString()));
        Listener first = new Listener(640, 360, 10);
        Listener second = new Listener(320, 240, 5);
        channel.addListener(first);
        channel.addListener(second);
        assertTrue(idleUntil(() -> first.lastIs("work") && second.lastIs("work"), 5000));

        // CaptureView wants 1280x720 at 15 fps: the nearest of the camera's sizes and ranges.
        Camera camera = camera(channel);
        Camera.Parameters p = camera.getParameters();
        assertEquals(0, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        // The reported width and height are the camera's actual preview size, not either
        // listener's request.
        assertEquals(p.getPreviewSize().width, first.last().get("width"));
        assertEquals(p.getPreviewSize().height, first.last().get("height"));
        // The camera reports fps as text, here "15", while the screen source reports it as an int.
        assertEquals(new ParamMap("state", "work", "fps", "15", "width", 640, "height", 480), first.last());
        assertEquals(first.last(), second.last());
        // Both listeners get equal reports, but each gets its own map.
        assertNotSame(first.last(), second.last());

        // With all listeners gone and the view's capture stopped, the camera still stays open for
        // a pause.
        channel.removeListener(first);
        channel.removeListener(second);
        ((miv.mobicamcloud.ui.CaptureView) field(activity, "captureView")).stopCapture();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // A listener returns after 30 s. After 40 s more, 70 s have passed since the channel
        // emptied, yet previewing continues, so the pause counts again from when the last listener
        // leaves.
        channel.addListener(first);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        Thread.sleep(300);
        assertTrue(shadowOf(camera).isPreviewing());

        channel.removeListener(first);
        // After 61 s with no listener the camera is released. This happens on another thread,
        // hence the wait.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertTrue(idleUntil(() -> shadowOf(camera).isReleased(), 5000));
    }

    @Test
    public void cameraRefusedOrFailingIsRetriedAfterErrorPause() throws Exception {
        // The modules are opened without an activity and CAMERA is not yet granted, so the first
        // open is refused.
        CaptureChannel channel = ((CaptureServicesModule) openModules().getModule(CaptureServicesModule.class)).getService("int_cameras");
        Listener listener = new Listener(640, 480, 15);
        channel.addListener(listener);
        assertTrue(idleUntil(() -> listener.lastIs("error"), 5000));
        assertEquals("PERMISSION_DENIED", listener.last().get("error"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting CAMERA and advancing 5 s is enough for the retry to reach "work".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(idleUntil(() -> listener.lastIs("work"), 5000));

        Camera camera = camera(channel);
        // Fires the error callback that the source registered on the camera.
        Camera.ErrorCallback callback = (Camera.ErrorCallback) field(camera, "mErrorCallback");
        callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);
        assertTrue(idleUntil(() -> listener.lastIs("error"), 5000));
        assertEquals("Media server died", listener.last().get("error"));
        // The failed camera is released before the retry opens another.
        assertTrue(shadowOf(camera).isReleased());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(idleUntil(() -> listener.lastIs("work"), 5000));
    }

    /** The system's answer to a granted screen capture request: a projection token. */
    private static Intent projectionGranted() {
        // Every method of the fake projection answers true for a boolean, 0 for an int and null
        // otherwise.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
            new Class[] {IMediaProjection.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
            });
        Binder binder = new Binder();
        // attachInterface lets the binder hand back the proxy locally instead of through IPC.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }

    @Test
    public void screenCaptureAsksActivityAndWorksOnlyWhenGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Host.launch(new Intent()).get();
        ActivityState state = activity.getState();
        assertTrue(idleUntil(() -> state != null && state.getHandler() != null, 5000));
        CaptureChannel screen = ((CaptureServicesModule) state.getModuleManager().getModule(CaptureServicesModule.class)).getService("device_screen");
        Listener listener = new Listener(800, 480, 24);
        screen.addListener(listener);
        // Adding a listener to the screen channel makes the activity start a request for a result.
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
        assertEquals(4230, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A cancelled request becomes an error report for the listener.
        activity.onActivityResult(4230, Activity.RESULT_CANCELED, null);
        assertTrue(idleUntil(() -> listener.lastIs("error"), 5000));
        assertEquals("DIDT_GIVE_PERM_TO_CAPTURE", listener.last().get("error"));

        // The retry asks again and waits for this answer, not the refusal still held.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
        // Lets the retry start waiting before the answer comes, so it sees the OK result rather
        // than the earlier cancel.
        Thread.sleep(300);
        activity.onActivityResult(4230, Activity.RESULT_OK, projectionGranted());
        assertTrue(idleUntil(() -> listener.lastIs("work"), 5000));
        // The screen source uses the listener's own 800x480 at 24 fps, reported as ints.
        assertEquals(new ParamMap("state", "work", "fps", 24, "width", 800, "height", 480), listener.last());
        assertNotNull(field(field(screen, "source"), "virtualDisplay"));
    }

    @Test
    public void screenCaptureForListenersWithoutSizesUsesDefaultSize() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Host.launch(new Intent()).get();
        ActivityState state = activity.getState();
        // The projection is granted before any listener is added, so no request is started.
        activity.onActivityResult(4230, Activity.RESULT_OK, projectionGranted());
        Listener listener = new Listener(0, 0, 24);
        // Emptied so that the listener asks for no size and no fps at all.
        listener.params.clear();
        ((CaptureServicesModule) state.getModuleManager().getModule(CaptureServicesModule.class)).getService("device_screen").addListener(listener);
        assertTrue(idleUntil(() -> listener.lastIs("work"), 5000));
        // When nothing is asked, capture runs at 640x360 and 24 fps.
        assertEquals(new ParamMap("state", "work", "fps", 24, "width", 640, "height", 360), listener.last());
    }

    @Test
    public void screenCaptureWithoutActivityStartsItAndIsDeniedAfterTenSeconds() throws Exception {
        // Only the service is created, with no activity on screen.
        Host.service = Robolectric.buildService(MyService.class).create().get();
        ActivityState state = Host.binder().getMainUi();
        CaptureChannel screen = ((CaptureServicesModule) state.getModuleManager().getModule(CaptureServicesModule.class)).getService("device_screen");
        Listener listener = new Listener(640, 360, 24);
        screen.addListener(listener);
        // With no activity to ask, the service starts MainActivity itself.
        assertTrue(idleUntil(() -> shadowOf(Host.service).peekNextStartedActivity() != null, 5000));
        assertEquals(MainActivity.class.getName(), shadowOf(Host.service).getNextStartedActivity().getComponent().getClassName());
        // No answer ever arrives, so the request turns into PERMISSION_DENIED. The 15 s wait
        // allows for the delay the test name gives.
        assertTrue(idleUntil(() -> listener.lastIs("error"), 15000));
        assertEquals("PERMISSION_DENIED", listener.last().get("error"));
    }

    @Test
    public void informerGathersDeviceStateWhileWanted() throws Exception {
        // The host's battery and storage figures.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        for (File volume : InformerModule.getStorageVolumes().values()) {
            // ShadowStatFs blocks are 4096 bytes, so 4096 blocks make 16 Mb in total and 512
            // available blocks make 2 Mb.
            ShadowStatFs.registerStats(volume, 4096, 1024, 512);
        }
        InformerModule informer = (InformerModule) openModules().getModule(InformerModule.class);
        // The first call starts the gathering and may return null. The figures arrive later.
        informer.getState();
        assertTrue(idleUntil(() -> informer.getState() != null, 5000));
        ParamMap state = informer.getState();
        assertEquals(new ParamMap("level", 90, "charging", true), state.get("battery"));
        assertEquals(new ParamMap("avail", "2Mb", "total", "16Mb"), ((Map<?, ?>) state.get("storage")).get("Int"));
        // Only the presence of network data is checked.
        assertTrue(state.containsKey("net"));

        // The last client going stops the timer; a new one starts it again with fresh figures.
        informer.removeWebClient("none");
        assertNull(field(informer, "timer"));
        // There is no status extra, so charging reads false, and 10 of 50 gives level 20.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
            .putExtra(BatteryManager.EXTRA_SCALE, 50));
        // Asking again restarts the gathering and picks up the new broadcast.
        informer.getState();
        assertTrue(idleUntil(() -> new ParamMap("level", 20, "charging", false).equals(informer.getState().get("battery")), 5000));
    }

    @Test
    public void locksAreHeldWhileOpen() {
        openModules();
        // Opening the modules acquires a wake lock and one Wi-Fi lock. Closing LocksModule alone
        // releases both.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        modules.getModule(LocksModule.class).close();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void receiversPostOrientationAndPowerSaveWhileOpen() throws Exception {
        openModules();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Broadcasts are handled asynchronously. The power save message comes first because it was
        // sent first.
        assertTrue(idleUntil(() -> posted.size() >= 2, 5000));
        assertEquals(MessageType.PWRtoSRV_POWER_SAVE_MODE, posted.get(0)[0]);
        assertEquals(true, ((Object[]) posted.get(0)[1])[0]);
        assertEquals(MessageType.ORNtoSRV_ORIENTATION_CHANGE, posted.get(1)[0]);
        assertEquals(app.getResources().getConfiguration().orientation, ((Object[]) posted.get(1)[1])[0]);

        // Closing unregisters the receivers, so a later configuration change posts nothing and the
        // count stays at 2.
        modules.closeModules();
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Host.idle();
        Thread.sleep(100);
        assertEquals(2, posted.size());
    }

    @Test
    public void captureAndFactoryModulesOpenAndReleaseOnClose() throws Exception {
        openModules();
        CaptureModule capture = (CaptureModule) modules.getModule(CaptureModule.class);
        VideoFactoryModule factory = (VideoFactoryModule) modules.getModule(VideoFactoryModule.class);
        // While the modules are open, capture has an EGL context and the factory can create a peer
        // connection.
        assertNotNull(capture.getEglContext());
        assertNotNull(factory.getFactory().createPeerConnection(List.of(), new MediaConstraints(), null));

        modules.closeModules();
        assertNull(modules.getModule(CaptureModule.class));
        // After close, the factory returns null for a new peer connection instead of throwing.
        assertNull(factory.getFactory().createPeerConnection(List.of(), new MediaConstraints(), null));
        // The EGL context is released asynchronously. After that getEglContext throws
        // IllegalStateException, which the wait treats as done.
        assertTrue(idleUntil(() -> {
            try {
                capture.getEglContext();
                return false;
            } catch (IllegalStateException released) {
                return true;
            }
        }, 5000));
    }
}
