/*
 * Single-method outlet for outgoing signalling maps; each implementation picks the transport.
 */
package miv.mobicamcloud.peer;

import miv.mobicamcloud.collections.ParamMap;

/**
 * Where a webrtc2.PeerManager sends its signalling messages (answer, candidate, destroy).
 */
public interface PeerMessageSink {
    void sendOutgoing(ParamMap message);
}
