package com.samsung.android.sdk.camera.impl.internal;

import android.media.Image;

import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.nio.ByteBuffer;

/**
 * Wraps a result buffer of the native engine as an Image.
 */
public class ProcessorImageUtil {
    private ProcessorImageUtil() {
    }

    /**
     * The buffer belongs to the engine's heap; closing the Image gives it back.
     */
    public static Image createInstance(ByteBuffer data, int format, int width, int height) {
        // Pass a buffer from NativeProcessor.native_sendData; once it is wrapped, closing the
        // Image gives it back, so it must not also go to NativeUtil.releaseNativeHeap.
        return SDKUtil.createImage(data, format, width, height, true);
    }
}
