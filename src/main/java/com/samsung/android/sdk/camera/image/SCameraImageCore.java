/*
 * Static image-processing entry points that hand NV21 images to native routines, wrap the returned
 * native handles in new SCameraImage objects, and build 3×3 affine transforms. Each image method
 * checks that the native core is loaded and validates its input. It then converts any non-NV21
 * input to a temporary NV21 copy, runs the native call, and frees only that temporary. The
 * calculateAffine helpers load a matrix's nine values into an android.graphics.Matrix,
 * post-concatenate one operation, and write the result back, so repeated calls chain transforms in
 * call order. warpAffine then applies the finished matrix to an image.
 */
package com.samsung.android.sdk.camera.image;

import android.graphics.Matrix;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.internal.SDKUtil;

/**
 * OEM img Core base class
 */
public class SCameraImageCore {

    /**
     * Log tag used when convertImageFormat is asked for the format the image already has.
     */
    protected static final String TAG = "SEC_SDK/" + SCameraImageCore.class.getSimpleName();

    /**
     * The private constructor keeps callers on the static methods.
     */
    private SCameraImageCore() {
    }

    /**
     * Forwards the flag to the native layer after the load check; nothing is kept on the Java
     * side.
     */
    void setDataDivisionFlag(int dataDivisionFlag) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }

        SCameraImageInterface.nativeSetDataDivisionFlag(dataDivisionFlag);
    }

    /**
     * The result is a new image the caller owns, and the input image is left as it was.
     */
    public static SCameraImage filterSpatial(SCameraImage image, SCameraImageMatrix kernel) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        // A width of -1 marks an object with no usable data, such as a released matrix or one
        // wrapped from a raw address, so it is rejected the same way as null.
        if (image == null || kernel == null || image.getWidth() == -1 || kernel.getWidth() == -1) {
            throw new IllegalArgumentException("Input data is null");
        }
        // Native filters receive FORMAT_NV21; any other format is first converted into a temporary
        // image that this method owns.
        SCameraImage tmpImage = image;
        if (image.getFormat() != SCameraImage.FORMAT_NV21) {
            tmpImage = convertImageFormat(image, SCameraImage.FORMAT_NV21);
        }

        SCameraImage retImage = new SCameraImage(
                SCameraImageInterface.nativeFilterSpatial(tmpImage.getImageAddr(), kernel.getAddress()));

        // Native addresses are compared instead of object references, so the caller's image is
        // never released; only the converted copy is freed, after the native call has produced its
        // own result.
        if (tmpImage.getImageAddr() != image.getImageAddr()) {
            tmpImage.release();
        }
        return retImage;
    }

    /**
     * Applies affineMatrix, usually built from getDefaultAffineMatrix plus the calculateAffine
     * helpers, to an NV21 version of image and returns a new image.
     */
    public static SCameraImage warpAffine(SCameraImage image, SCameraImageMatrix affineMatrix) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (image == null || image.getWidth() == -1) {
            throw new IllegalArgumentException("Input data is null");
        }
        if (affineMatrix == null || affineMatrix.getWidth() == -1) {
            throw new IllegalArgumentException("Input matrix is null");
        }
        // Both dimensions must be exactly 3, matching the nine values that android.graphics.Matrix
        // reads and writes in the calculateAffine helpers.
        if (affineMatrix.getWidth() != 3 || affineMatrix.getHeight() != 3) {
            throw new IllegalArgumentException("Illegal dimension of transform matrix. must be 3*3.");
        }
        SCameraImage tmpImage = image;
        if (image.getFormat() != SCameraImage.FORMAT_NV21) {
            tmpImage = convertImageFormat(image, SCameraImage.FORMAT_NV21);
        }

        SCameraImage retImage = new SCameraImage(
                SCameraImageInterface.nativeWarpAffine(tmpImage.getImageAddr(),
                        affineMatrix.getAddress()));

        if (tmpImage.getImageAddr() != image.getImageAddr()) {
            tmpImage.release();
        }
        return retImage;
    }

    /**
     * Calculate a rotation matrix.
     *
     * @param matrix  Input transform matrix which will be modified as result.
     * @param degrees The amount of rotation, in degrees.
     * @param px      The x coordinate of the pivot point about which the image will be rotated.
     * @param py      The y coordinate of the pivot point about which the image will be rotated.
     */
    public static void calculateAffineRotation(SCameraImageMatrix matrix, float degrees, float px, float py) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (matrix == null || matrix.getWidth() == -1) {
            throw new IllegalArgumentException("Input matrix is null");
        }
        if (matrix.getHeight() != 3 || matrix.getWidth() != 3) {
            throw new IllegalArgumentException("Illegal dimension of transform matrix. must be 3*3.");
        }
        // The same nine-value array is used for input and output: it is loaded into an Android
        // Matrix, overwritten with the composed result, and pushed back to the native matrix.
        float[] values = matrix.getValues();
        Matrix tempMat = new Matrix();
        tempMat.setValues(values);
        // postRotate multiplies the rotation after the existing transform; starting from identity,
        // 90 degrees about (0,0) gives {0,-1,0,1,0,0,0,0,1}, which maps point (1,0) to (0,1).
        tempMat.postRotate(degrees, px, py);
        tempMat.getValues(values);
        matrix.setValues(values);
    }

    /**
     * Calculate a translation matrix.
     *
     * @param matrix     Input transform matrix which will be modified as result.
     * @param translateX The distance to translate in X axis.
     * @param translateY The distance to translate in Y axis.
     */
    public static void calculateAffineTranslation(SCameraImageMatrix matrix, float translateX, float translateY) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (matrix == null || matrix.getWidth() == -1) {
            throw new IllegalArgumentException("Input matrix is null");
        }
        if (matrix.getHeight() != 3 || matrix.getWidth() != 3) {
            throw new IllegalArgumentException("Illegal dimension of transform matrix. must be 3*3.");
        }
        float[] values = matrix.getValues();
        Matrix tempMat = new Matrix();
        tempMat.setValues(values);
        // Starting from identity, postTranslate(5,2) sets values[2]=5 and values[5]=2; if the
        // matrix already scaled by 2, point (1,1) goes to (2,2) and then (7,4), because the later
        // translation is not scaled.
        tempMat.postTranslate(translateX, translateY);
        tempMat.getValues(values);
        matrix.setValues(values);
    }

    /**
     * Calculate scaling matrix;
     *
     * @param matrix Input transform matrix which will be modified as result.
     * @param scaleX The amount to scale on the X axis.
     * @param scaleY The amount to scale on the Y axis.
     */
    public static void calculateAffineScale(SCameraImageMatrix matrix, float scaleX, float scaleY) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (matrix == null || matrix.getWidth() == -1) {
            throw new IllegalArgumentException("Input matrix is null");
        }
        if (matrix.getHeight() != 3 || matrix.getWidth() != 3) {
            throw new IllegalArgumentException("Illegal dimension of transform matrix. must be 3*3.");
        }
        float[] values = matrix.getValues();
        Matrix tempMat = new Matrix();
        tempMat.setValues(values);
        // postScale scales about the origin after the existing transform, so an earlier
        // translation is scaled too: translate (5,0) followed by scale (2,2) maps (0,0) to (10,0).
        tempMat.postScale(scaleX, scaleY);
        tempMat.getValues(values);
        matrix.setValues(values);
    }

    /**
     * Calculate a skew matrix (transformation).
     *
     * @param matrix Input transform matrix which will be modified as result.
     * @param skewX  The amount to skew on the X axis.
     * @param skewY  The amount to skew on the Y axis.
     */
    public static void calculateAffineSkew(SCameraImageMatrix matrix, float skewX, float skewY) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (matrix == null || matrix.getWidth() == -1) {
            throw new IllegalArgumentException("Input matrix is null");
        }
        if (matrix.getHeight() != 3 || matrix.getWidth() != 3) {
            throw new IllegalArgumentException("Illegal dimension of transform matrix. must be 3*3.");
        }
        float[] values = matrix.getValues();
        Matrix tempMat = new Matrix();
        tempMat.setValues(values);
        // Applied to identity, postSkew maps (x,y) to (x + skewX*y, y + skewY*x); for example
        // skewX 0.5 with skewY 0 moves (0,2) to (1,2).
        tempMat.postSkew(skewX, skewY);
        tempMat.getValues(values);
        matrix.setValues(values);
    }

    public static SCameraImageMatrix getDefaultAffineMatrix() {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        // A new android.graphics.Matrix is the identity, so the returned 3×3 matrix holds
        // {1,0,0,0,1,0,0,0,1}, the starting point for chaining the calculateAffine helpers.
        Matrix tempMat = new Matrix();
        float[] values = new float[9];
        tempMat.getValues(values);
        SCameraImageMatrix returnMat = new SCameraImageMatrix(3, 3);
        returnMat.setValues(values);

        return returnMat;
    }

    /**
     * Returns a new image in the requested format; the input is neither modified nor released.
     */
    public static SCameraImage convertImageFormat(SCameraImage image, int format) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (image == null || image.getWidth() == -1) {
            throw new IllegalArgumentException("Input data is null");
        }
        if (!SCameraImage.isAvailableFormat(format)) {
            throw new IllegalArgumentException("Unsupported format");
        }
        // Even when no conversion is needed, a separate image is built from the pixel data, so
        // callers such as the filters above can release the result without touching the input. The
        // error-level log is written even though the call succeeds.
        if (image.getFormat() == format) {
            SDKUtil.Log.e(TAG, "No need to convert.");
            return new SCameraImage(image.getWidth(), image.getHeight(), image.getFormat(), image.getPixels());
        } else {
            return new SCameraImage(
                    SCameraImageInterface.nativeConvertImageFormat(image.getImageAddr(), format));
        }
    }

    public static SCameraImage equalizeHistogram(SCameraImage image) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (image == null || image.getWidth() == -1) {
            throw new IllegalArgumentException("Input data is null");
        }
        SCameraImage tmpImage = image;
        if (image.getFormat() != SCameraImage.FORMAT_NV21) {
            tmpImage = convertImageFormat(image, SCameraImage.FORMAT_NV21);
        }

        SCameraImage retImage = new SCameraImage(
                SCameraImageInterface.nativeEqualizeHistogram(tmpImage.getImageAddr()));

        if (tmpImage.getImageAddr() != image.getImageAddr()) {
            tmpImage.release();
        }
        return retImage;
    }

    public static SCameraImage enhanceContrast(SCameraImage image, int threshold, float level) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (image == null || image.getWidth() == -1) {
            throw new IllegalArgumentException("Input data is null");
        }
        // Both ranges are inclusive, 0 to 255 for threshold and 0.0 to 1.0 for level; for example
        // threshold 256 or level 1.5 throws before any format conversion.
        if (threshold < 0 || threshold > 255 || level < 0 || level > 1) {
            throw new IllegalArgumentException("Does not support parameter");
        }
        SCameraImage tmpImage = image;
        if (image.getFormat() != SCameraImage.FORMAT_NV21) {
            tmpImage = convertImageFormat(image, SCameraImage.FORMAT_NV21);
        }

        SCameraImage retImage = new SCameraImage(
                SCameraImageInterface.nativeEnhanceContrast(tmpImage.getImageAddr(), threshold,
                        level));

        if (tmpImage.getImageAddr() != image.getImageAddr()) {
            tmpImage.release();
        }
        return retImage;
    }

    public static SCameraImage processSobel(SCameraImage image, int strength) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (image == null || image.getWidth() == -1) {
            throw new IllegalArgumentException("Input data is null");
        }
        // Zero is accepted; only negative values are rejected.
        if (strength < 0) {
            throw new IllegalArgumentException("Does not support threshold " + strength);
        }
        SCameraImage tmpImage = image;
        if (image.getFormat() != SCameraImage.FORMAT_NV21) {
            tmpImage = convertImageFormat(image, SCameraImage.FORMAT_NV21);
        }

        SCameraImage retImage = new SCameraImage(
                SCameraImageInterface.nativeProcessSobel(tmpImage.getImageAddr(), strength));

        if (tmpImage.getImageAddr() != image.getImageAddr()) {
            tmpImage.release();
        }
        return retImage;
    }

    public static SCameraImage processMedian(SCameraImage image, int width) {
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException("Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature.");
        }
        if (image == null || image.getWidth() == -1) {
            throw new IllegalArgumentException("Input data is null");
        }
        // A width of 1 is the smallest accepted value; the width is passed to the native call
        // unchanged.
        if (width < 1) {
            throw new IllegalArgumentException("Does not support size" + width);
        }
        SCameraImage tmpImage = image;
        if (image.getFormat() != SCameraImage.FORMAT_NV21) {
            tmpImage = convertImageFormat(image, SCameraImage.FORMAT_NV21);
        }

        SCameraImage retImage = new SCameraImage(
                SCameraImageInterface.nativeProcessMedian(tmpImage.getImageAddr(), width));

        if (tmpImage.getImageAddr() != image.getImageAddr()) {
            tmpImage.release();
        }
        return retImage;
    }

}
