/*
 * Java handle for a native float matrix that owns the native allocation it creates. The public
 * constructor allocates through the native layer and records the size. The accessors check the
 * state and bounds before they delegate reads and writes. release frees the native memory and
 * resets the fields to -1. A width of -1 marks an unusable matrix, both after release and for
 * objects wrapped from a raw address, and value access on such a matrix throws. Every method
 * except getAddress first checks that the native core is loaded.
 */
package com.samsung.android.sdk.camera.image;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;

public class SCameraImageMatrix {
    /**
     * -1 means no known size; the methods test only mWidth for this state.
     */
    private int mWidth = -1, mHeight = -1;
    /**
     * -1 means this object holds no native matrix.
     */
    private long mMatrixAddr = -1;

    public SCameraImageMatrix(int width, int height) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }

        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(
                    "Too small size. width : " + width + ", height : " + height);
        }
        mMatrixAddr = SCameraImageInterface.nativeCreateSMMarixf(width, height);
        mWidth = width;
        mHeight = height;
    }

    /**
     * Wraps an existing native address but leaves width and height at -1, so getValues, setValues,
     * setAt and getAt throw, and SCameraImageCore rejects the matrix.
     */
    SCameraImageMatrix(long matrixAddr) {
        mMatrixAddr = matrixAddr;
    }

    public void release() {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        // A second call to release skips the native delete, so the memory is freed only once.
        if (mMatrixAddr != -1) {
            SCameraImageInterface.nativeDeleteSMMatrixf(mMatrixAddr);
            mMatrixAddr = -1;
        }
        mWidth = -1;
        mHeight = -1;
        mMatrixAddr = -1;
    }

    public void setValues(float[] data) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (mWidth == -1) {
            throw new IllegalArgumentException("Matrix does not intialized.");
        }
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        // The array must fill the matrix exactly; for example a 3×3 matrix takes exactly 9 floats.
        if (data.length != mWidth * mHeight) {
            throw new IllegalArgumentException("wrong buffer size");
        }
        SCameraImageInterface.nativeSetSMMatrixf(mMatrixAddr, data);
    }

    public float[] getValues() {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (mWidth == -1) {
            throw new IllegalArgumentException("Matrix does not intialized.");
        }
        return SCameraImageInterface.nativeGetSMMatrixf(mMatrixAddr);
    }

    public int getWidth() {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        return mWidth;
    }

    public int getHeight() {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        return mHeight;
    }

    public void setAt(int x, int y, float value) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (mWidth == -1) {
            throw new IllegalArgumentException("Matrix does not intialized.");
        }
        // x is checked against the width and y against the height, both zero-based; a 3×3 matrix
        // accepts 0 to 2 on each.
        if (x < 0 || x >= mWidth || y < 0 || y >= mHeight) {
            throw new IllegalArgumentException("wrong point");
        }
        SCameraImageInterface.nativeSetSMMatrixfAt(mMatrixAddr, x, y, value);
    }

    public float getAt(int x, int y) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (mWidth == -1) {
            throw new IllegalArgumentException("Matrix does not intialized.");
        }
        if (x < 0 || x >= mWidth || y < 0 || y >= mHeight) {
            throw new IllegalArgumentException("wrong point");
        }
        return SCameraImageInterface.nativeGetSMMatrixfAt(mMatrixAddr, x, y);
    }

    /**
     * Raw native handle passed by SCameraImageCore to native calls; it is -1 after release.
     */
    long getAddress() {
        return mMatrixAddr;
    }
}
