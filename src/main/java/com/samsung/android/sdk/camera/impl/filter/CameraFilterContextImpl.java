package com.samsung.android.sdk.camera.impl.filter;

import android.graphics.Bitmap;
import android.media.Image;

import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.ImageUtil;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;

import java.nio.ByteBuffer;

/**
 * Context of the filter engine. One context is shared by every filter of a manager; setFilter
 * selects the filter (by its identifier) and its parameters for the next processImage call.
 */
public class CameraFilterContextImpl {

    /**
     * 0 means no engine context: not initialized yet, or already deinitialized.
     */
    private long mNativeContext = 0;

    public CameraFilterContextImpl() {
    }

    void initialize() {
        // native_create returns 0 when the engine cannot be set up. The field then stays 0, so
        // every later call fails in checkInitialized.
        mNativeContext = native_create();
        if (mNativeContext == 0) {
            throw new IllegalStateException("filter engine is not available");
        }
    }

    void deinitialize() {
        checkInitialized();
        native_destroy(mNativeContext);
        // Reset to 0 so later calls fail in checkInitialized instead of passing a destroyed
        // context, and a second deinitialize throws.
        mNativeContext = 0;
    }

    /**
     * @param params key=value pairs separated by commas, or null when the filter has none.
     */
    public void setFilter(SCameraFilterInfo info, String params) {
        checkInitialized();
        // Only infos from CameraFilterManagerImpl work; any other SCameraFilterInfo throws
        // ClassCastException.
        String identifier = ((CameraFilterManagerImpl.FilterInfoImpl) info).getFilterIdentifier();
        // A nonzero result means the engine refused this identifier or its params.
        if (native_setFilter(mNativeContext, identifier, params) != 0) {
            throw new IllegalArgumentException("filter is not supported : " + identifier);
        }
    }

    /**
     * The engine hands back an RGBA buffer with a header (see ImageUtil.decodeRgbaBitmap).
     */
    public Bitmap processImage(Bitmap input) {
        checkInitialized();
        return ImageUtil.decodeRgbaBitmap(native_processBitmap(mNativeContext, input), null);
    }

    public void processImage(String inputFile, String outputFile) {
        checkInitialized();
        if (native_processFile(mNativeContext, inputFile, outputFile) != 0) {
            throw new IllegalArgumentException("can not process " + inputFile);
        }
    }

    /**
     * The result has the input's format and size.
     */
    public Image processImage(Image input) {
        checkInitialized();
        // The planes are copied into one direct buffer first, in NV21 for YUV_420_888, because the
        // engine takes a single buffer rather than Image planes.
        ByteBuffer output = native_processBuffer(mNativeContext, new ByteBufferHelper().getByteBuffer(input),
                input.getFormat(), input.getWidth(), input.getHeight());
        if (output == null) {
            throw new IllegalArgumentException("can not process image");
        }
        // The output buffer is read as having the input's format and size.
        return ProcessorImageUtil.createInstance(output, input.getFormat(), input.getWidth(), input.getHeight());
    }

    private void checkInitialized() {
        if (mNativeContext == 0) {
            throw new IllegalStateException("filter context is not initialized");
        }
    }

    private static native long native_create();

    private static native void native_destroy(long context);

    private static native int native_setFilter(long context, String identifier, String params);

    private static native ByteBuffer native_processBitmap(long context, Bitmap input);

    private static native int native_processFile(long context, String inputFile, String outputFile);

    private static native ByteBuffer native_processBuffer(long context, ByteBuffer input, int format, int width, int height);
}
