/*
 * Lets a peer session send signaling messages and tell its owner it has ended.
 */
package miv.mobicamcloud.webrtc2;

import miv.mobicamcloud.collections.ParamMap;

public interface SessionListener {
    void sendMessage(String type,ParamMap params);
    void releaseSession(int id);
}
