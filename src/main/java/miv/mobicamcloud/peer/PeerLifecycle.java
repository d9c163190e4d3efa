/*
 * Callbacks through which a peer manager plugs a media source into its connection and later
 * unplugs it.
 */
package miv.mobicamcloud.peer;

import org.webrtc.PeerConnection;

/**
 * Media for one peer connection: attached before the answer is made, released on teardown.
 */
public interface PeerLifecycle {
    void attach(PeerConnection peerConnection);

    void release();
}
