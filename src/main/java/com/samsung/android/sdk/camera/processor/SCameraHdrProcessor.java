package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import java.util.List;

/**
 * Merges a burst of differently exposed still images into one high dynamic range image.
 */
public abstract class SCameraHdrProcessor extends SCameraProcessor {
    /**
     * Subclasses pass the sizes the device offers, largest first; the base class keeps them.
     */
    protected SCameraHdrProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    /**
     * The list length must be within {@link #MULTI_INPUT_COUNT_RANGE}; the result comes through
     * {@link EventCallback#onProcessCompleted(Image)}.
     */
    public abstract void requestMultiProcess(List<Image> data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    /**
     * Receives the merged image, or an integer error code in its place.
     */
    public static abstract class EventCallback {
        public abstract void onProcessCompleted(Image image);

        public abstract void onError(int code);
    }
}
