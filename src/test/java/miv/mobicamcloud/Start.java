/*
 * Runs the app once from start to link. It grants camera and microphone, launches MainActivity
 * with a fresh link sign through Host, and prints the status message and which modules are open.
 * It then subscribes a printing listener to a camera capture service and renders the window to a
 * PNG. Finally it opens a SignalRelay, waits for the link to hide the status message, and ends the
 * service.
 */
package miv.mobicamcloud;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.VideoFrame;

import miv.mobicamcloud.app.Capability;
import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.modules.ModuleManager;
import miv.mobicamcloud.modules.capture.CaptureChannel;
import miv.mobicamcloud.modules.capture.CaptureListener;
import miv.mobicamcloud.modules.capture.CaptureModule;
import miv.mobicamcloud.modules.capture.CaptureServicesModule;
import miv.mobicamcloud.modules.receivers.ReceiversModule;
import miv.mobicamcloud.modules.system.InformerModule;
import miv.mobicamcloud.modules.system.LocksModule;
import miv.mobicamcloud.service.ServerCommander;
import miv.mobicamcloud.ui.MainActivity;
import miv.mobicamcloud.webrtc.VideoFactoryModule;
import relay.SignalRelay;

/**
 * Starts the app under Robolectric with the signalling-server stand-in: the README's start
 * command runs it (mvn test -Dtest=Start). It prints what the main screen shows and writes a
 * screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The user has granted the permissions and pairs the device with a link sign.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The nanoTime suffix makes the sign differ on every run.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("link_sign", "start-" + System.nanoTime());
        ActivityController<MainActivity> controller = Host.launch(intent);
        MainActivity activity = controller.get();
        TextView message = activity.findViewById(R.id.textViewMessageId);
        // The wait's result is not checked, so after a timeout the message is printed as it
        // stands.
        Host.idleUntil(() -> activity.getState() != null, 5000);
        System.out.println("status message: " + message.getText());

        // The module manager is reached through the binder's ActivityState, the same one the
        // service built.
        ModuleManager modules = Host.binder().getMainUi().getModuleManager();
        for (Class module : new Class[] {ReceiversModule.class, LocksModule.class, InformerModule.class, CaptureModule.class,
                CaptureServicesModule.class, VideoFactoryModule.class, ServerCommander.class}) {
            // A null from getModule is reported as not open.
            System.out.println("module " + module.getSimpleName() + ": " + (modules.getModule(module) != null ? "open" : "not open"));
        }

        // Looks up the service named by Capability.int_cameras. If that service is missing,
        // addListener below throws.
        CaptureChannel camera = ((CaptureServicesModule) modules.getModule(CaptureServicesModule.class)).getService(Capability.int_cameras.toString());
        // Only state changes are printed; frames are ignored and getParams gives null.
        CaptureListener printer = new CaptureListener() {
            public String getDescription() { return "Start"; }
            public void onFrame(VideoFrame frame) { }
            public void onState(ParamMap state) { System.out.println("camera state: " + state); }
            public void onEnd() { }
            public Map<String, Object> getParams() { return null; }
        };
        camera.addListener(printer);

        View decor = activity.getWindow().getDecorView();
        // Lays the window out at a fixed 480 by 800 pixels to match the bitmap, so the screenshot
        // does not depend on Robolectric's display size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());

        // The server comes up after the app: the device links on its next try.
        try (SignalRelay relay = new SignalRelay(SignalRelay.PORT)) {
            // A hidden status message counts as linked. MyService clears the message on
            // COMtoSRV_LINKED_MODE_ON, which ServerCommander posts when its welcome says linked.
            Host.idleUntil(() -> message.getVisibility() != View.VISIBLE, 10000);
            System.out.println("linked: " + (message.getVisibility() != View.VISIBLE ? "yes, status message hidden" : "no, status message: " + message.getText()));
            camera.removeListener(printer);
            // The service ends inside the try, so the relay closes only after the modules,
            // ServerCommander included, have shut down.
            Host.end();
        }
    }
}
