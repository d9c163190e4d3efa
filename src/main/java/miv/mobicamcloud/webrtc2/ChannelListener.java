/*
 * Receives text messages and the open event from a WebRTC data channel.
 */
package miv.mobicamcloud.webrtc2;

public interface ChannelListener {
    void onChannelMessage(String message);

    void onChannelOpen();
}
