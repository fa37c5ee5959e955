package com.samsung.android.sdk.camera.impl.internal;

import android.content.Context;
import android.media.Image;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Native helpers of the camera engine: its heap, image conversion and direct access to surfaces.
 */
public class NativeUtil {
    /**
     * The surface's consumer is gone.
     */
    public static class BufferQueueAbandonedException extends Exception {
        /**
         * Checked, so every surface method here makes callers handle a consumer that has gone
         * away.
         */
        public BufferQueueAbandonedException(String message) {
            super(message);
        }
    }

    /**
     * Only static native methods; never instantiated.
     */
    private NativeUtil() {
    }

    /** Gives a buffer the engine handed out back to its heap. */
    public static native void releaseNativeHeap(ByteBuffer buffer);

    public static native boolean isFaceAlignmentSupported(Context context);

    public static native int getNativeUtilVersion();

    /** Copies a YUV_420_888 image into out as NV21. */
    public static native void convertFlexibleToNV21(Image image, ByteBuffer out);

    /**
     * Every surface method below can throw BufferQueueAbandonedException once the surface's
     * consumer is gone.
     */
    public static native Size getSurfaceSize(Surface surface) throws BufferQueueAbandonedException;

    /** The surface's current buffer format. */
    public static native int detectSurfaceType(Surface surface) throws BufferQueueAbandonedException;

    public static native void setSurfaceFormat(Surface surface, int format) throws BufferQueueAbandonedException;

    /** A surface for the engine's own use that writes to the same consumer as the given one. */
    public static native Surface createPrivateSurface(Surface surface) throws BufferQueueAbandonedException;

    public static native void connectSurface(Surface surface) throws BufferQueueAbandonedException;

    public static native void disconnectSurface(Surface surface) throws BufferQueueAbandonedException;

    /**
     * Each of width, height and format is passed straight to the native side.
     */
    public static native void configureSurface(Surface surface, int width, int height, int format,
                                               boolean setDefault) throws BufferQueueAbandonedException;

    /** Gives the surface the transform (crop, rotation) of the image. */
    public static native void setTransformImage(Surface surface, Image image, boolean flip)
            throws BufferQueueAbandonedException;

    /** Queues the frame in buffer to the surface. */
    public static native void produceFrame(Surface surface, ByteBuffer buffer, int width, int height,
                                           int format) throws BufferQueueAbandonedException;
}
