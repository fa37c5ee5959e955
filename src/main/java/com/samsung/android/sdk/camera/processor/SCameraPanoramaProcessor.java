/*
 * Abstract panorama processor. The caller takes getInputSurface, feeds preview frames into it, and
 * brackets capture with start and stop, or abandons it with cancel. Results and progress come back
 * through an EventCallback registered with a handler. The three keys describe the camera to the
 * stitcher: lens facing, sensor orientation and view angle.
 */
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

/**
 * Stitches the preview frames sent to the input surface between {@link #start()} and
 * {@link #stop()} into one panorama JPEG image.
 */
public abstract class SCameraPanoramaProcessor extends SCameraProcessor {
    public static final SCameraProcessorParameter.Key<Integer> LENS_FACING =
            new SCameraProcessorParameter.Key<>("lens-facing", Integer.class);
    public static final SCameraProcessorParameter.Key<Integer> SENSOR_ORIENTATION =
            new SCameraProcessorParameter.Key<>("sensor-orientation", Integer.class);
    /** Horizontal and vertical view angle in degrees. */
    public static final SCameraProcessorParameter.Key<int[]> SENSOR_VIEW_ANGLE =
            new SCameraProcessorParameter.Key<>("sensor-view-angle", int[].class);

    protected SCameraPanoramaProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    public abstract Surface getInputSurface();

    public abstract void start();

    public abstract void stop();

    public abstract void cancel();

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    /**
     * All eight callbacks are abstract, so a caller must implement every one, even those it
     * ignores; onProcessCompleted carries the result image and onError an error code.
     */
    public static abstract class EventCallback {
        public abstract void onError(int code);

        public abstract void onProcessCompleted(Image image);

        public abstract void onRectChanged(int x, int y);

        public abstract void onStitchingProgressed(int progress);

        public abstract void onDirectionChanged(int direction);

        public abstract void onLivePreviewDataStitched(Bitmap data);

        public abstract void onMaxFramesCaptured();

        public abstract void onMovingTooFast();
    }
}
