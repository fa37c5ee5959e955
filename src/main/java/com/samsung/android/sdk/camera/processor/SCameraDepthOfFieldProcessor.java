package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import java.util.List;

/**
 * Makes an image with a blurred background out of still images taken at different focus
 * distances.
 */
public abstract class SCameraDepthOfFieldProcessor extends SCameraProcessor {
    /**
     * Subclasses pass the sizes the device offers, largest first; the base class keeps them as
     * mSupportedSizes.
     */
    protected SCameraDepthOfFieldProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    /**
     * The list length must be within {@link #MULTI_INPUT_COUNT_RANGE}.
     */
    public abstract void requestMultiProcess(List<Image> data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    /**
     * Receives either the image with its status value or an integer error code.
     */
    public static abstract class EventCallback {
        /**
         * @param info the processing status the engine reports with the image
         */
        public abstract void onProcessCompleted(Image image, int info);

        public abstract void onError(int code);
    }
}
