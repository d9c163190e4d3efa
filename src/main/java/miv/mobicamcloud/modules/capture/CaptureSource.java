package miv.mobicamcloud.modules.capture;

import java.util.LinkedList;

import miv.mobicamcloud.collections.ParamMap;
import miv.mobicamcloud.modules.ModuleManager;

/**
 * Driven from the service's handler thread. When start returns false, the service stops the source
 * and retries later.
 */
public interface CaptureSource {

    void init(ModuleManager modules);

    void open(CaptureService captureService);

    boolean start();

    void stop();

    ParamMap getState();

    String getTag();

    //get timeout before retry from ERROR
    long getErrorPause();

    //get timeout before stopping from LISTENING
    long getStopPause();

    boolean checkToRestart(LinkedList<CaptureListener> listeners);

}
