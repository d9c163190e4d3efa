/*
 * Enum naming three capabilities: int_cameras, microphone and device_screen.
 */
package miv.mobicamcloud.app;

public enum Capability {
    int_cameras,
    microphone,
    device_screen
}
