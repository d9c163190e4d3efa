/*
 * Message kinds routed by ModuleRunner, which skips logging for names that start with an
 * underscore, stops running after FATAL and releases itself on END.
 */
package miv.mobicamcloud.app;

public enum MessageType {
    START,
    ERROR,
    FATAL,
    END,
    ORNtoSRV_ORIENTATION_CHANGE,
    PWRtoSRV_POWER_SAVE_MODE,
    ACTtoSRV_CREATE_DESTROY,
    COMtoSRV_LINKED_MODE_ON,
    toACT_UPDATE_STATE,
    WEBRTC_CANDIDATE,
    _FRAME,
    _CAPTURE_UPDATE,
    CAPTURE_END,
    REMOVE_STREAM,
    SRVtoSRV_START_ACTIVITY,
    SRVtoACT_START_ACTIVITY_FOR_RESULT
}
