package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Size;

import java.util.List;

/**
 * Encodes bitmaps of {@link #STILL_SIZE} into one animated GIF.
 */
public abstract class SCameraGifProcessor extends SCameraProcessor {
    /** Delay of each frame in milliseconds. */
    public static final SCameraProcessorParameter.Key<Integer> GIF_FRAME_DURATION =
            new SCameraProcessorParameter.Key<>("gif-frame-duration", Integer.class);

    protected SCameraGifProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    /**
     * Bitmaps are expected at STILL_SIZE, per the class comment; the encoded file arrives through
     * EventCallback.onProcessCompleted.
     */
    public abstract void requestMultiProcess(List<Bitmap> data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    /**
     * onError receives an integer code in place of the GIF bytes.
     */
    public static abstract class EventCallback {
        /**
         * @param gif the bytes of the GIF file
         */
        public abstract void onProcessCompleted(byte[] gif);

        public abstract void onError(int code);
    }
}
