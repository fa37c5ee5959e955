package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

/**
 * Removes haze from still images and from a preview stream: frames sent to the input surface
 * come out, processed, on the output surface.
 */
public abstract class SCameraHazeRemoveProcessor extends SCameraProcessor {
    protected SCameraHazeRemoveProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    /**
     * Preview frames go to this surface; processed frames come out on the surface given to
     * setOutputSurface.
     */
    public abstract Surface getInputSurface();

    /**
     * The surface must have {@link #STREAM_SIZE}.
     */
    public abstract void setOutputSurface(Surface output);

    public abstract void startStreamProcessing();

    public abstract void stopStreamProcessing();

    /**
     * Still-image path; its result comes through EventCallback.onProcessCompleted rather than as a
     * return value.
     */
    public abstract void requestProcess(Image data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    public static abstract class EventCallback {
        public abstract void onProcessCompleted(Image image);

        public abstract void onError(int code);
    }
}
