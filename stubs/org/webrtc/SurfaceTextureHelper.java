// Stand-in for WebRTC's SurfaceTextureHelper: its own handler thread and a SurfaceTexture whose
// frames become VideoFrames of the set texture size for the listening sink. No GL is involved.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private final SurfaceTexture surfaceTexture;
    private volatile VideoSink listener;
    private volatile int width;
    private volatile int height;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
        surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setOnFrameAvailableListener(texture -> {
            VideoSink sink = listener;
            if (sink != null) {
                sink.onFrame(new VideoFrame(width, height, System.nanoTime()));
            }
        }, handler);
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public Handler getHandler() {
        return handler;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setTextureSize(int width, int height) {
        this.width = width;
        this.height = height;
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void startListening(VideoSink listener) {
        this.listener = listener;
    }

    public void dispose() {
        listener = null;
        surfaceTexture.release();
        thread.quitSafely();
    }
}
