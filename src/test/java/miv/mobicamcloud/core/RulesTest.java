/*
 * Checks small shared rules under Robolectric: how CameraTools picks a preview size and fps range,
 * how Json writes and reads text and Values coerces numbers, how ModuleRunner escalates handler
 * failures, and how MediaConstraintsFactory reads maps. Each test builds its own input and shares
 * no state with the others.
 */
package miv.mobicamcloud.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.webrtc.MediaConstraints;

import miv.mobicamcloud.Host;
import miv.mobicamcloud.app.MessageType;
import miv.mobicamcloud.app.ModuleRunner;
import miv.mobicamcloud.collections.ObjectList;
import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.modules.capture.sources.CameraTools;
import miv.mobicamcloud.modules.capture.sources.Size;
import miv.mobicamcloud.webrtc2.MediaConstraintsFactory;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Turns flat width, height pairs into camera sizes, so sizes(640, 360, 1920, 1080) gives two
     * sizes. The camera is released before the list is copied out.
     */
    private static List<Camera.Size> sizes(int... wh) {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        Shadows.shadowOf(parameters).initSupportedPreviewSizes();
        for (int i = 0; i < wh.length; i += 2) {
            Shadows.shadowOf(parameters).addSupportedPreviewSize(wh[i], wh[i + 1]);
        }
        camera.release();
        return new ArrayList<>(parameters.getSupportedPreviewSizes());
    }

    private static String size(Size size) {
        return size.width + "x" + size.height;
    }

    @Test
    public void cameraToolsPreferSameRatioNotSmallerThenSameRatioThenNearestArea() {
        // Asked for 1280x720 from 640x360, 1920x1080 and 1280x960, it takes 1920x1080, which has
        // the same 16:9 ratio and is not smaller.
        assertEquals("1920x1080", size(CameraTools.chooseSize(1280, 720, sizes(640, 360, 1920, 1080, 1280, 960))));
        // When no same-ratio size is that large, the smaller same-ratio 640x360 still beats
        // 640x480.
        assertEquals("640x360", size(CameraTools.chooseSize(1280, 720, sizes(640, 360, 640, 480))));
        // When no size is 16:9, the nearest area wins: 1280x720 is 921600 pixels, 320x240 misses
        // by 844800 and 1280x960 misses by 307200.
        assertEquals("1280x960", size(CameraTools.chooseSize(1280, 720, sizes(320, 240, 1280, 960))));
        assertEquals("640x360", size(CameraTools.chooseSize(1280, 0, sizes(320, 180, 640, 360))));
        // Ranges are in thousandths of a frame per second. At 30 fps the fixed 30000 range beats
        // 15000..30000, and an empty list falls back to 15000..15000.
        assertArrayEquals(new int[] {30000, 30000}, CameraTools.chooseFpsRange(Arrays.asList(new int[] {15000, 30000}, new int[] {30000, 30000}), 30));
        assertArrayEquals(new int[] {15000, 15000}, CameraTools.chooseFpsRange(new ArrayList<>(), 30));
    }

    @Test
    public void jsonWritesNumbersEscapesAndNestingAndReadsObjectsAsTreeMaps() {
        // Whole doubles lose their fraction (1.0 is written as 1), and quotes and newlines are
        // escaped. A Json value on the next line is embedded as raw text, not quoted.
        assertEquals("{\"a\":[1,2.5,\"x\\\"y\\n\",null,true]}", Json.toJson(new ParamMap("a", new ObjectList(1.0, 2.5, "x\"y\n", null, true))));
        assertEquals("[{\"raw\":1}]", Json.toJson(new Object[] {new Json("{\"raw\":1}")}));
        Map<String, Object> parsed = Json.fromJson("{\"n\":3,\"m\":{\"s\":\"5.0\"}}");
        LinkedTreeMap<String, Object> inner = Values.asMap(parsed.get("m"));
        assertEquals(3, Values.getInt(parsed, "n"));
        // The string "5.0" coerces to 5, a missing key reads as -1, and -3.9 truncates toward zero
        // to -3.
        assertEquals(5, Values.asInt(inner.get("s")));
        assertEquals(-1, Values.getInt(parsed, "missing"));
        assertEquals(-3, Values.asInt(-3.9));
    }

    @Test
    public void runnerTurnsFailuresIntoErrorAndFatalIntoEnd() throws Exception {
        // Copy-on-write, since the handler adds from the runner's thread while the test thread
        // reads.
        List<MessageType> seen = new CopyOnWriteArrayList<>();
        ModuleRunner runner = new ModuleRunner("Rules", (source, type, values) -> {
            seen.add(type);
            if (type == MessageType.WEBRTC_CANDIDATE) {
                throw new IllegalStateException("failed");
            }
            if (type == MessageType.ERROR) {
                throw new IllegalStateException("failed again");
            }
        }, true);
        // Lets the runner deliver its own START first.
        Thread.sleep(100);
        assertTrue(runner.postAndWait("Rules", MessageType.WEBRTC_CANDIDATE, 2000));
        assertTrue(Host.idleUntil(() -> !runner.isRunning(), 2000));
        Thread.sleep(100);
        // The throw on WEBRTC_CANDIDATE becomes ERROR, the throw while handling that ERROR becomes
        // FATAL, and FATAL ends the runner with END.
        assertEquals(Arrays.asList(MessageType.START, MessageType.WEBRTC_CANDIDATE, MessageType.ERROR, MessageType.FATAL, MessageType.END), seen);
        // A stopped runner drops posts, so the count stays at 5.
        runner.post("Rules", MessageType.START);
        Thread.sleep(100);
        assertEquals(5, seen.size());
    }

    @Test
    public void constraintsTakeOptionalThenMandatoryPairsAsText() {
        LinkedTreeMap<String, Object> optional = new LinkedTreeMap<>();
        optional.put("DtlsSrtpKeyAgreement", true);
        LinkedTreeMap<String, Object> mandatory = new LinkedTreeMap<>();
        mandatory.put("maxWidth", 640.0);
        LinkedTreeMap<String, Object> constraints = new LinkedTreeMap<>();
        constraints.put("optional", optional);
        constraints.put("mandatory", mandatory);
        LinkedTreeMap<String, Object> params = new LinkedTreeMap<>();
        params.put("constraints", constraints);
        // Both maps become key/value pairs with text values, so the double 640.0 reads as "640.0".
        MediaConstraints result = MediaConstraintsFactory.createConstraints(params);
        assertEquals("DtlsSrtpKeyAgreement=true", result.optional.get(0).getKey() + "=" + result.optional.get(0).getValue());
        assertEquals("maxWidth=640.0", result.mandatory.get(0).getKey() + "=" + result.mandatory.get(0).getValue());
        // Null params give empty constraints rather than a failure.
        assertTrue(MediaConstraintsFactory.createConstraints(null).mandatory.isEmpty());
    }
}
