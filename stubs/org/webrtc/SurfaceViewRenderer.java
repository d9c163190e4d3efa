// Stand-in for WebRTC's SurfaceViewRenderer: a plain SurfaceView that counts the frames it is
// given between init and release; it draws none (no GL here).
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private volatile boolean initialized = false;
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType;
    private long frames = 0;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.events = events;
        initialized = true;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (initialized && frames++ == 0 && events != null) {
            events.onFirstFrameRendered();
        }
    }

    public void release() {
        initialized = false;
    }
}
