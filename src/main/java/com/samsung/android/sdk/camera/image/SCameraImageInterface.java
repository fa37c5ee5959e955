/*
 * Declares the static native methods that the imaging code uses to create, convert, query, edit,
 * save and process native images and float matrices. Each image or matrix is a long handle
 * returned by one call and passed back into later ones. The Java side keeps no state of its own.
 * Separate delete calls exist for images and for matrices.
 */
package com.samsung.android.sdk.camera.image;

import android.graphics.Bitmap;

/**
 * JNI entry points of the imaging engine. Images and matrices live in native memory and are
 * handed around by address; 0 means the engine could not make one.
 */
class SCameraImageInterface {

    /**
     * Never instantiated: every member is static.
     */
    private SCameraImageInterface() {
    }

    static native long nativeCreateSIImage(int width, int height, int format);

    static native long nativeCreateSIImagefromYuvBuffer(int width, int height, int format, byte[] buffer);

    static native long nativeCreateSIImagefromJpegBuffer(int format, byte[] jpeg);

    static native long nativeCreateSIImagefromBitmap(Bitmap bitmap, int format);

    static native long nativeCreateSIImagefromFile(String path, int format);

    /**
     * After this call the handle should not be passed to any other method here.
     */
    static native void nativeDeleteSIImage(long image);

    static native long nativeConvertImageFormat(long image, int format);

    static native int nativeGetWidth(long image);

    static native int nativeGetHeight(long image);

    static native int nativeGetFormat(long image);

    static native int nativeGetBpp(long image);

    /**
     * x and y are pixel coordinates, bounded by nativeGetWidth and nativeGetHeight of the same
     * image.
     */
    static native int nativeGetPixel(long image, int x, int y);

    static native void nativeSetPixel(long image, int x, int y, int color);

    static native int nativeSaveAsJpeg(long image, String path, int quality);

    static native int nativeSaveAsRaw(long image, String path);

    static native byte[] nativeReadData(long image);

    static native void nativeWriteData(long image, byte[] data);

    static native int[] nativeGetArgb(long image);

    /**
     * Returns nothing, so the result is whatever dst holds afterwards; dst must already be a valid
     * image handle.
     */
    static native void nativeResize(long src, long dst);

    static native byte[] nativeGetJpeg(long image);

    /**
     * Takes no image, so the flag applies to the engine as a whole rather than to one image.
     */
    static native void nativeSetDataDivisionFlag(int flag);

    /**
     * kernelMatrix is a matrix handle from the matrix create call, not an image handle.
     */
    static native long nativeFilterSpatial(long image, long kernelMatrix);

    static native long nativeWarpAffine(long image, long matrix);

    static native long nativeEqualizeHistogram(long image);

    static native long nativeEnhanceContrast(long image, int threshold, float level);

    static native long nativeProcessSobel(long image, int strength);

    static native long nativeProcessMedian(long image, int width);

    /**
     * width and height are the matrix dimensions, and they bound the x and y passed to the At
     * calls.
     */
    static native long nativeCreateSMMarixf(int width, int height);

    static native void nativeDeleteSMMatrixf(long matrix);

    /**
     * data sets the whole matrix in one array, the same shape that nativeGetSMMatrixf returns.
     */
    static native void nativeSetSMMatrixf(long matrix, float[] data);

    static native float[] nativeGetSMMatrixf(long matrix);

    static native void nativeSetSMMatrixfAt(long matrix, int x, int y, float value);

    static native float nativeGetSMMatrixfAt(long matrix, int x, int y);
}
