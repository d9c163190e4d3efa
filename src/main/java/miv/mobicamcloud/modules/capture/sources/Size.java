/*
 * Immutable pair of pixel dimensions held in public final fields.
 */
package miv.mobicamcloud.modules.capture.sources;

/**
 * A frame size in pixels.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
