package com.draroria.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

/**
 * A stand-in renderer: the view that shows a video track draws no GL and sends no renderer
 * events. While initialised it keeps the count and size of the frames it is given, and hands the
 * next frame as a Bitmap to each frame listener.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private boolean initialized = false;
    private int frameCount = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    /** Each listener with the scale of its Bitmap. */
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new LinkedHashMap<>();

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Throws IllegalStateException when already initialised; release() allows a later init.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) {
            throw new IllegalStateException("SurfaceViewRenderer is already initialized");
        }
        initialized = true;
    }

    public synchronized void release() {
        initialized = false;
        frameListeners.clear();
    }

    /**
     * An initialised renderer counts as activated, so callers skip a second init.
     */
    @Override
    public synchronized boolean isActivated() {
        return initialized;
    }

    /**
     * The listener gets the next rendered frame, scaled by scale, and is then removed.
     */
    public synchronized void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.put(listener, scale);
    }

    /**
     * Frames given before init or after release are dropped.
     */
    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        Map<EglRenderer.FrameListener, Float> listeners;
        synchronized (this) {
            if (!initialized) {
                return;
            }
            frameCount++;
            frameWidth = frame.width;
            frameHeight = frame.height;
            listeners = new LinkedHashMap<>(frameListeners);
            frameListeners.clear();
        }
        for (Map.Entry<EglRenderer.FrameListener, Float> entry : listeners.entrySet()) {
            entry.getKey().onFrame(Bitmap.createBitmap((int) (frame.width * entry.getValue()),
                    (int) (frame.height * entry.getValue()), Bitmap.Config.ARGB_8888));
        }
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }

    public synchronized int getFrameWidth() {
        return frameWidth;
    }

    public synchronized int getFrameHeight() {
        return frameHeight;
    }
}
