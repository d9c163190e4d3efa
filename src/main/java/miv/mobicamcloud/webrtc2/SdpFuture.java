/*
 * Turns WebRTC's asynchronous SDP callbacks into a blocking wait: the create and set callbacks
 * record success or failure and release a one-shot latch that awaitSuccess waits on.
 */
package miv.mobicamcloud.webrtc2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SdpFuture implements SdpObserver {
    private SessionDescription description = null;
    private String error = null;
    private CountDownLatch latch = new CountDownLatch(1);
    private boolean success = false;

    public boolean awaitSuccess() {
        try {
            // Waits at most one second. After a timeout success is still false, so a late callback
            // counts as failure. An interrupt is rethrown unchecked.
            this.latch.await(1000, TimeUnit.MILLISECONDS);
            return this.success;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public SessionDescription getDescription() {
        return this.description;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // The description is stored before success is signaled, so getDescription returns it once
        // awaitSuccess has returned true.
        this.description = sessionDescription;
        onSetSuccess();
    }

    @Override
    public void onSetSuccess() {
        this.success = true;
        this.latch.countDown();
    }

    @Override
    public void onCreateFailure(String str) {
        onSetFailure(str);
    }

    @Override
    public void onSetFailure(String str) {
        this.error = str;
        this.latch.countDown();
    }
}
