package com.samsung.android.sdk.camera.image;

import android.graphics.Bitmap;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.File;

/**
 * <p> SCameraImage is a class to edit image buffer. User can create SCameraImage object with image file,
 * image stream or image data. </p>
 * <p> SCameraImage supports various image format: SCameraImage.FORMAT_RGB24, SCameraImage.FORMAT_NV21,
 * SCameraImage.FORMAT_YUYV </p>
 * <p> SCameraImage consists of pixels, bpp(bits per Pixel), width and height. </p>
 * <p> pixels are the smallest graphics element that can be displayed.
 * and it's presented by a logical formula according to bpp. </p>
 * <p>  Width and height of  image are defined by pixel units. </p>
 * <p> SCameraImage supports image format convert function.
 * User can get desired image format file from SCameraImage. </p>
 * <p> A released or invalid image is a null image, its width, height and format are -1. </p>
 */

public class SCameraImage {

    protected static final String TAG = "SEC_SDK/" + SCameraImage.class.getSimpleName();

    /**
     * This has the same value as FORMAT_NV21.
     */
    public static final int FORMAT_DEFAULT = 3;

    /**
     * Note that every byte is described int the right order (0xalpha, 0xred, 0xgreen, 0xblue), but is assembled in left significant notation of two's complement.
     * <b>Color Byte Order:</b> 0xalpha, 0xred, 0xgreen, 0xblue <br>
     */
    public static final int FORMAT_RGB24 = 0;
    public static final int FORMAT_NV21 = 3;
    public static final int FORMAT_YUYV = 4;

    /**
     * RGBA32 is used internally for Bitmap wrapping and conversion and is not accepted from
     * callers.
     */
    private static final int FORMAT_RGBA32 = 2;

    // processing modes
    static final int PROCESSING_MODE_AP = 0;
    static final int PROCESSING_MODE_CL_NEON = 1;

    /**
     * The formats accepted from callers are these three. Because FORMAT_DEFAULT equals
     * FORMAT_NV21, it passes the check as well.
     */
    protected static final int[] SUPPORTED_FORMAT = {FORMAT_RGB24, FORMAT_NV21, FORMAT_YUYV};

    // variable values
    private int mWidth = -1;
    private int mHeight = -1;
    private int mFormat = -1;
    /**
     * -1 here, or 0 from a failed native call, means there is no native image.
     */
    private long mNativeImageAddr = -1;

    /**
     * Creates image by physical height and width supported by SCameraImage.
     * If given formats is not correct value, IllegalArgumentException will be occurred. <br>
     * When you use RGB24 format, 24 bits are allocated by physical areas given initially.
     * After creation width, height and bpp is determined and value can not be changed. <br/>
     * In <font color=red> <b>release</b> </font>, width will receive value of -1.
     *
     * @param width  Width, bpp is specified by format. If width is not positive,
     *               IllegalArgumentException will be occurred.
     * @param height Height, bpp is specified by format. If height is not positive, IllegalArgumentException will be occurred.
     * @param format The format of Image. Get default format through static final int format list. <br/>
     * IllegalArgumentException will be occurred unless format are these:
     * FORMAT_RGB24, FORMAT_NV21 and FORMAT_YUYV.
     */
    public SCameraImage(int width, int height, int format) {
        SDKUtil.Log.v(TAG, "SCameraImage Null buffer");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        SDKUtil.logImageUsage();
        if (!isAvailableFormat(format) || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("error while create SCameraImage width : "
                    + width + ", height : " + height + ", format : " + format);
        }
        this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImage(width, height, format);

        this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
        this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
        this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
    }

    /**
     * Create SCameraImage object from given RAW buffer and formats. <br/>
     * If format and buffer is not matched proper IllegalArgumentException will be occurred. <br/>
     * After creation width, height and bpp is determined and value can not be changed. <br/>
     *
     * @param width     Width, bpp is specified by format. If width is not positive,
     * IllegalArgumentException will be occurred.
     * @param height    Height, bpp is specified by format. If height is not positive,
     * IllegalArgumentException will be occurred.
     * @param format    The format of Image. Get default format through static final int format list. <br/>
     * IllegalArgumentException will be occurred unless format are these:
     * FORMAT_RGB24, FORMAT_NV21 and FORMAT_YUYV.
     * @param yuvbuffer Input data buffer. The buffer cannot be null. Its length must be
     * width * height * bpp / 8.
     */
    public SCameraImage(int width, int height, int format, byte[] yuvbuffer) {
        SDKUtil.Log.v(TAG, "SCameraImage from YuvBuffer");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        SDKUtil.logImageUsage();
        if (yuvbuffer == null) {
            throw new IllegalArgumentException("data does not exist");
        }
        if (!isAvailableFormat(format) || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("error while create SCameraImage width : "
                    + width + ", height : " + height + ", format : " + format);
        }

        this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImagefromYuvBuffer(width, height, format, yuvbuffer);
        this.mWidth = width;
        this.mHeight = height;
        this.mFormat = format;

        // The size check runs only after the native image exists because getBpp reads bits per
        // pixel from the native image. For example, if getBpp returns 12 for a 640 x 480 image,
        // the buffer must hold exactly 640 * 480 * 12 / 8 = 460800 bytes.
        if (width * height * getBpp() / 8 != yuvbuffer.length) {
            // The native image was already allocated above, so it is freed here before throwing.
            // Otherwise nothing would own it, since a failed constructor returns no object.
            release();
            throw new IllegalArgumentException("yuvbuffer size is not fit for given format");
        }
    }

    /**
     * Create SCameraImage Object New Object is created by Converting the given data according to the given format.
     * So, Original buffer and Object created below have different address value.
     *
     * @param format        The format of Image. Get default format through static final int format list.
     *                      IllegalArgumentException will be occurred unless format are these:
     *                      FORMAT_RGB24, FORMAT_NV21 and FORMAT_YUYV.
     * @param jpegbuffer    This is the data of Image file you picked up. <br/>
     * buffer can not be null. If the data is not jpeg data,
     * IllegalArgumentException will be occurred. <br/>
     */
    public SCameraImage(int format, byte[] jpegbuffer) {
        SDKUtil.Log.v(TAG, "SCameraImage from JpegBuffer");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        SDKUtil.logImageUsage();

        if (jpegbuffer == null) {
            throw new IllegalArgumentException("data does not exist");
        }
        if (!isAvailableFormat(format)) {
            throw new IllegalArgumentException("Format is not supported");
        }

        // RGB24 is never decoded directly from JPEG. The data is decoded to YUYV first and then
        // converted, so the temporary YUYV image must be freed once the conversion is done.
        if (format == FORMAT_RGB24) {
            long tempImage = SCameraImageInterface.nativeCreateSIImagefromJpegBuffer(FORMAT_YUYV, jpegbuffer);
            // Both 0 and -1 mean native creation failed. Every factory result in this class is
            // checked against both values.
            if (tempImage == 0 || tempImage == -1) {
                throw new IllegalArgumentException("file is invalid");
            }
            this.mNativeImageAddr = SCameraImageInterface.nativeConvertImageFormat(tempImage, FORMAT_RGB24);
            // The temporary image is deleted only after nativeConvertImageFormat has produced a
            // separate image. Deleting it earlier would free the conversion's source.
            SCameraImageInterface.nativeDeleteSIImage(tempImage);

            this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
            this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
            this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
        } else {
            this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImagefromJpegBuffer(format, jpegbuffer);
            if (this.mNativeImageAddr == 0 || this.mNativeImageAddr == -1) {
                throw new IllegalArgumentException("Buffer is not Jpeg format");
            }
            this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
            this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
            this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
        }
    }

    /**
     * Wraps an existing native image. <br/>
     * This constructor does not allocate new buffer; the given image is owned by this object from now on.
     *
     * @param imageAddr Native image address.<br/>
     * When the address is 0, the object is a null image (width, height and format are -1).
     */
    SCameraImage(long imageAddr) {
        SDKUtil.logImageUsage();
        SDKUtil.Log.v(TAG, "SCameraImage copied" );
        // Address 0 produces a null image. The fields are set to -1 without touching native code,
        // so every public accessor treats this object as released.
        if (imageAddr == 0) {
            this.mNativeImageAddr = imageAddr;
            this.mWidth = -1;
            this.mHeight = -1;
            this.mFormat = -1;
            return;
        }
        // From here on this object owns the given native image. release or finalize will delete
        // it, so the caller must not delete it as well.
        this.mNativeImageAddr = imageAddr;
        this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
        this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
        this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
    }

    /**
     * The SCameraImage is Object you can controll every pixel of given image without knowing additional information. <br/>
     * This constructor is for Wrapping bitmap.
     *
     * @param bitmap Bitmap for wrapping. If it can not be wrapped, the object is a null image.
     */
    public SCameraImage(Bitmap bitmap) {
        SDKUtil.Log.v(TAG, "SCameraImage from Bitmap");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        SDKUtil.logImageUsage();

        // Bitmaps are always wrapped as RGBA32, a format outside SUPPORTED_FORMAT. That makes this
        // constructor the only public way to obtain an RGBA32 image, and getBitmap has a direct
        // path for it.
        this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImagefromBitmap(bitmap, FORMAT_RGBA32);

        // Unlike the file and buffer constructors, a failed wrap does not throw. It leaves a null
        // image whose width, height and format are -1.
        if (this.mNativeImageAddr == -1 || this.mNativeImageAddr == 0) {
            this.mWidth = -1;
            this.mHeight = -1;
            this.mFormat = -1;
        } else {
            this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
            this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
            this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
        }
    }

    /**
     * Create SCameraImage object from given jpeg file. Format will set to FORMAT_DEFAULT (NV21).
     * If given file is not jpeg file or directory, <b>IllegalArgumentException will be occurred</b>. <br/>
     *
     * @param filepath This is Image file you picked up. filepath must be absolute path.<br/>
     * When the argument is set incorrectly,
     * if not jpeg file or not exist in the path then IllegalArgumentException will be occurred.
     */
    public SCameraImage(String filepath) {
        SDKUtil.Log.v(TAG, "SCameraImage from filePath");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        SDKUtil.logImageUsage();

        if (filepath == null) {
            throw new IllegalArgumentException("filepath is null");
        }
        File file = new File(filepath);
        if (!file.exists()) {
            throw new IllegalArgumentException("file does not exist");
        }
        // FORMAT_DEFAULT has the same value as FORMAT_NV21, so this constructor always yields an
        // NV21 image.
        this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImagefromFile(filepath, FORMAT_DEFAULT);
        if (this.mNativeImageAddr == 0 || this.mNativeImageAddr == -1) {
            throw new IllegalArgumentException("file is invalid");
        }
        this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
        this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
        this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
    }

    /**
     * Create SCameraImage object from given jpeg file. If given file is not jpeg file or directory,
     * IllegalArgumentException will be occurred. <br/>
     *
     * @param filepath This is Image file you picked up. filepath must be absolute path. <br/>
     * When the argument is set incorrectly,
     * if not jpeg file or not exist in the path then IllegalArgumentException will be occurred.
     * @param format   The format of Image. Get default format through static final int format list. <br/>
     * IllegalArgumentException will be occurred unless format are these:
     * FORMAT_RGB24, FORMAT_NV21 and FORMAT_YUYV.
     * After creation width, height and bpp is determined and value can not be changed. <br/>
     * In <font color=red> <b>release</b> </font>, width will receive value of -1.
     */
    public SCameraImage(String filepath, int format) {

        SDKUtil.Log.v(TAG, "SCameraImage from Filepath");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        SDKUtil.logImageUsage();

        if (filepath == null) {
            throw new IllegalArgumentException("filepath is null");
        }
        File file = new File(filepath);
        if (!file.exists()) {
            throw new IllegalArgumentException("file does not exist");
        }
        if (!isAvailableFormat(format)) {
            throw new IllegalArgumentException("Format is not supported");
        }

        // This is the same two-step RGB24 route as the JPEG-buffer constructor, decoding the file
        // to YUYV and then converting. Both branches therefore end with fields read back from the
        // native image rather than copied from the arguments.
        if (format == FORMAT_RGB24) {
            long tempImage = SCameraImageInterface.nativeCreateSIImagefromFile(filepath, FORMAT_YUYV);
            if (tempImage == 0 || tempImage == -1) {
                throw new IllegalArgumentException("file is invalid");
            }
            this.mNativeImageAddr = SCameraImageInterface.nativeConvertImageFormat(tempImage, FORMAT_RGB24);
            SCameraImageInterface.nativeDeleteSIImage(tempImage);

            this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
            this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
            this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
        } else {
            this.mNativeImageAddr = SCameraImageInterface.nativeCreateSIImagefromFile(filepath, format);
            if (this.mNativeImageAddr == 0 || this.mNativeImageAddr == -1) {
                throw new IllegalArgumentException("file is invalid");
            }
            this.mWidth = SCameraImageInterface.nativeGetWidth(this.mNativeImageAddr);
            this.mHeight = SCameraImageInterface.nativeGetHeight(this.mNativeImageAddr);
            this.mFormat = SCameraImageInterface.nativeGetFormat(this.mNativeImageAddr);
        }
    }

    /**
     * Gets image width.
     *
     * @return width of image, return will be -1 if the object is null image.
     */
    public int getWidth() {
        SDKUtil.Log.v(TAG, "getWidth " + this.mWidth);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        return this.mWidth;
    }

    /**
     * Gets image height.
     * The type is int.
     *
     * @return height of image, return will be -1 if the object is null image.
     */
    public int getHeight() {
        SDKUtil.Log.v(TAG, "getHeight " + this.mHeight);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        return this.mHeight;
    }

    /**
     * Gets image format.
     * The type is int and value follows static final int format list.
     *
     * @return format of image, return will be -1 if the object is null image.
     */
    public int getFormat() {
        SDKUtil.Log.v(TAG, "getFormat " + this.mFormat);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        return this.mFormat;
    }

    /**
     * Gets pixel of image. Values will be 0xAARRGGBB format.
     * Color Byte Order: 0xAARRGGBB(0xalpha, 0xred, 0xgreen, 0xblue)
     *
     * @param x Width position of image pixel, 0<=x<width
     *          Set value in int type
     * @param y Height position of image pixel  0<=y<height
     *          Set value in int type
     * @return pixel value of the point
     */
    public int getPixel(int x, int y) {
        SDKUtil.Log.v(TAG, "getPixel " + x + " " + y);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        // Width -1 marks a null image. Bounds are then checked against the cached size, so
        // nativeGetPixel only ever receives coordinates inside the image.
        if (this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        }
        if (x < 0 || x >= this.mWidth || y < 0 || y >= this.mHeight) {
            throw new IllegalArgumentException("wrong point");
        }
        return SCameraImageInterface.nativeGetPixel(this.mNativeImageAddr, x, y);
    }

    /**
     * Sets pixel of image. Only supported for FORMAT_RGB24 images.
     *
     * @param x     Width position of image. 0<=x<width
     *              Set value in int type
     * @param y     Height position of image. 0<=y<height.
     *              Set value in int type
     * @param color Pixel value in integer type
     */
    public void setPixel(int x, int y, int color) {
        SDKUtil.Log.v(TAG, "setPixel " + x + " " + y);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        // Only RGB24 pixels can be written. The format is checked before the null-image check, so
        // a released image, whose format is -1, also fails here with "Format is not supported".
        if (this.mFormat != FORMAT_RGB24) {
            throw new IllegalArgumentException("Format is not supported");
        }
        if (this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        }
        if (x < 0 || x >= this.mWidth || y < 0 || y >= this.mHeight) {
            throw new IllegalArgumentException("wrong point");
        }

        SCameraImageInterface.nativeSetPixel(this.mNativeImageAddr, x, y, color);
    }

    /**
     * Creates a JPEG file from the current image.
     * Saves Image as a Jpg file.
     * If input values are not certain values of getting jpeg file, JPEG file will not be saved and
     * exception will be occurred. <br/>
     * The file path is given by argument. <br/>
     * If the argument of pathname is incorrectly entered,
     * IllegalArgumentException will be occurred and method will not work. <br/>
     *
     * @param pathname String value of file path. File path must be absolute path + fileName.
     *                 <br/>
     *                 When the value is not set correctly,
     *                 IllegalArgumentException will be occurred. <br/>
     * @param quality  The quality of result Jpg file. Compressed quality : 1~100
     *                 <br/>
     *                 100 is the best quality(low compression),
     *                 1 is the worst quality(high compression).
     */
    public void saveAsJpeg(String pathname, int quality) {
        SDKUtil.Log.v(TAG, "saveAsJpeg");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        // Quality is validated before any other argument, so an out-of-range quality is reported
        // even when the path is null.
        Precondition.checkArgumentInRange(quality, 1, 100, "quality");

        if (pathname == null) {
            throw new IllegalArgumentException("pathname is null");
        }
        if (this.mWidth == -1) {
            throw new IllegalArgumentException("Data is null");
        }
        // RGB24 images are converted to a temporary YUYV image before encoding, and this image's
        // own buffer is left unchanged. The temporary image is deleted on both the failure and the
        // success path.
        if (this.mFormat == FORMAT_RGB24) {
            long tempImage = SCameraImageInterface.nativeConvertImageFormat(this.mNativeImageAddr, FORMAT_YUYV);
            if (SCameraImageInterface.nativeSaveAsJpeg(tempImage, pathname, quality) == -1) {
                SCameraImageInterface.nativeDeleteSIImage(tempImage);
                throw new IllegalArgumentException("Can not make file from given path");
            }
            SCameraImageInterface.nativeDeleteSIImage(tempImage);
        } else {
            // Every format other than RGB24 is encoded straight from this image's own native
            // buffer.
            if (SCameraImageInterface.nativeSaveAsJpeg(this.mNativeImageAddr, pathname, quality) == -1) {
                throw new IllegalArgumentException("Can not make file from given path");
            }
        }
    }

    /**
     * It makes raw data file with given directory path. The just Size Data without width&height
     * information.
     * If input values are not certain values of getting raw file,
     * Raw file will not be saved and
     * exception will be occurred.  <br/>
     *
     * @param pathname String value of file path. File path must be absolute path + fileName.
     *                 <br/>
     *                 When the value is not set correctly,
     *                 IllegalArgumentException will be occurred.  <br/>
     */
    public void saveAsRaw(String pathname) {
        SDKUtil.Log.v(TAG, "saveAsRaw");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        if (pathname == null) {
            throw new IllegalArgumentException("pathname is null");
        }
        if (this.mWidth == -1) {
            throw new IllegalArgumentException("Data is null");
        }

        if (SCameraImageInterface.nativeSaveAsRaw(this.mNativeImageAddr, pathname) == -1) {
            throw new IllegalArgumentException("Can not make file from given path");
        }
    }

    /**
     * Get Raw data as byte Array. It gets just Size Data without width&height
     * information.<br/>
     *
     * @return get the pixel data as byte array. <br/>
     * If ImageObject has no image an exception will occur.
     */
    public byte[] getPixels() {
        SDKUtil.Log.v(TAG, "getPixels");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        if (this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        }
        return SCameraImageInterface.nativeReadData(this.mNativeImageAddr);
    }

    /**
     * Sets the raw data of SCameraImage buffer. Raw data will store sequentially.
     * Length of buffer must be exactly ( width * height * bpp / 8 ).
     *
     * @param buffer This is the data for SCameraImage pixel. <br/>
     *               If length of buffer differs from the image size, IllegalArgumentException will be occurred. <br/>
     */
    public void setPixels(byte[] buffer) {
        SDKUtil.Log.v(TAG, "setPixels");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        if (this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("null buffer");
        }
        // The length must match width * height * bpp / 8 exactly, with separate messages for short
        // and long buffers. For example, a 4 x 2 image whose getBpp returns 24 needs 4 * 2 * 24 /
        // 8 = 24 bytes.
        if (buffer.length < this.mWidth * this.mHeight * getBpp() / 8) {
            throw new IllegalArgumentException("too short buffer");
        }
        if (buffer.length > this.mWidth * this.mHeight * getBpp() / 8) {
            throw new IllegalArgumentException("too long buffer");
        }

        SCameraImageInterface.nativeWriteData(this.mNativeImageAddr, buffer);
    }

    /**
     * You can get the bits per pixel of given SCameraImage Object. <br/>
     * Return the RAW Image format of Bits Per Pixel.
     *
     * @return BitsPerPixelOfTheRawImageFormat. If the object is null image, IllegalArgumentException will be occurred.
     */
    public int getBpp() {
        SDKUtil.Log.v(TAG, "getBpp");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        // Unlike the other accessors, this test uses mFormat, which release also resets to -1.
        if (this.mFormat == -1) {
            throw new IllegalArgumentException("Null image.");
        }
        return SCameraImageInterface.nativeGetBpp(this.mNativeImageAddr);
    }

    /**
     * Frees the native image. <br/>
     * Call this method when the image is no longer used. <br/>
     * The released image will be null image. (width : -1, height : -1)
     */
    public void release() {
        SDKUtil.Log.v(TAG, "release");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        // The native delete is skipped for 0 and -1, which both mean no native image. Setting the
        // address to -1 afterwards makes a second release call a no-op.
        if (this.mNativeImageAddr != -1 && this.mNativeImageAddr != 0) {
            SCameraImageInterface.nativeDeleteSIImage(this.mNativeImageAddr);
            this.mNativeImageAddr = -1;
        }
        // Width is reset even when no native image existed. Every other method tests mWidth == -1
        // (getBpp tests mFormat) to detect a null image, so these fields must go to -1 together.
        this.mWidth = -1;
        this.mHeight = -1;
        this.mFormat = -1;
    }

    /**
     * This returns the raw native address without any null-image check. It can be -1 or 0 after
     * release or a failed wrap.
     */
    long getImageAddr() {
        return this.mNativeImageAddr;
    }

    /**
     * Creates Bitmap with Given image.
     *
     * @return bitmap object by the given image. IllegalArgumentException will be occurred if null image.
     */
    public Bitmap getBitmap() {
        Bitmap ret;
        SDKUtil.Log.v(TAG, "getBitmap");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        if (this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        }
        // RGBA32 images are copied out directly as ARGB pixels. No conversion is done, so nothing
        // temporary needs freeing.
        if (this.mFormat == FORMAT_RGBA32) {
            ret = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(this.mNativeImageAddr), this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888);
        } else if (this.mFormat == FORMAT_RGB24) {
            // RGB24 reaches RGBA32 only through YUYV, which creates two temporary images. The
            // first can be freed right after the second conversion; the second is freed after its
            // pixels are copied into the Bitmap.
            long tempImage = SCameraImageInterface.nativeConvertImageFormat(this.mNativeImageAddr, FORMAT_YUYV);
            long rgbaImage = SCameraImageInterface.nativeConvertImageFormat(tempImage, FORMAT_RGBA32);
            SCameraImageInterface.nativeDeleteSIImage(tempImage);
            ret = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(rgbaImage), this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888);
            SCameraImageInterface.nativeDeleteSIImage(rgbaImage);
        } else {
            // The remaining formats, NV21 and YUYV, convert to RGBA32 in one step.
            long tempImage = SCameraImageInterface.nativeConvertImageFormat(this.mNativeImageAddr, FORMAT_RGBA32);
            ret = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(tempImage), this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888);
            SCameraImageInterface.nativeDeleteSIImage(tempImage);
        }

        return ret;
    }

    /**
     * Get resized bitmap.
     *
     * @param width  Value of resize width,
     *               should be at least 100 and not larger than width of original Image. <br>
     *               <b>An exception will be occurred if this constraint is not satisfied</b>. <br>
     * @param height Value of resize height,
     *               should be at least 100 and not larger than height of original Image. <br/>
     *               <b>An exception will be occurred If this constraint is not satisfied</b>. <br/>
     * @return Resized bitmap object
     */
    public Bitmap getBitmap(int width, int height) {
        SDKUtil.Log.v(TAG, "getBitmap witdh : " + width + " height " + height);
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        if (this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        }
        // The target size must be at least 100 in each dimension and no larger than the source, so
        // this method only ever downscales.
        if (width < 100 || height < 100) {
            throw new IllegalArgumentException("Too small to resize.");
        }
        if (width > mWidth || height > mHeight) {
            throw new IllegalArgumentException("Too Big to resize.");
        }

        // The resize target is always an NV21 image. Its width and height are read back from
        // native code, and those values, not the requested ones, size the Bitmap.
        long reSizeImage = SCameraImageInterface.nativeCreateSIImage(width, height, FORMAT_NV21);
        int reSizeWidth = SCameraImageInterface.nativeGetWidth(reSizeImage);
        int reSizeHeight = SCameraImageInterface.nativeGetHeight(reSizeImage);
        // The source is used as-is when it is already NV21. Otherwise a temporary NV21 copy is
        // made and fed to nativeResize.
        long convertImage = this.mNativeImageAddr;
        if (this.mFormat != FORMAT_NV21) {
            convertImage = SCameraImageInterface.nativeConvertImageFormat(this.mNativeImageAddr, FORMAT_NV21);
        }

        SCameraImageInterface.nativeResize(convertImage, reSizeImage);

        // Only the temporary copy is deleted. Deleting the image's own buffer here would leave
        // this object pointing at freed memory.
        if (convertImage != this.mNativeImageAddr) {
            SCameraImageInterface.nativeDeleteSIImage(convertImage);
        }

        // The resized NV21 image is converted to RGBA32 to read ARGB pixels. Both native images
        // are freed before the method returns the Java Bitmap.
        long tempImage = SCameraImageInterface.nativeConvertImageFormat(reSizeImage, FORMAT_RGBA32);
        SCameraImageInterface.nativeDeleteSIImage(reSizeImage);
        Bitmap ret = Bitmap.createBitmap(SCameraImageInterface.nativeGetArgb(tempImage), reSizeWidth, reSizeHeight, Bitmap.Config.ARGB_8888);
        SCameraImageInterface.nativeDeleteSIImage(tempImage);

        return ret;
    }

    /**
     * Get the image encoded as Jpeg. The return type is byte array.
     * If the object is null image, <b>IllegalArgumentException will be occurred</b>
     *
     * @return Jpeg stream data.
     */
    public byte[] getJpegStream() {
        SDKUtil.Log.v(TAG, "getJpegStream");
        if (!NativeProcessor.checkCoreBaseLoaded()) {
            throw new UnsupportedOperationException( "Camera SDK package is not initialized or Device does not support SCAMERA_IMAGE feature." );
        }
        if (this.mWidth == -1) {
            throw new IllegalArgumentException("Null image.");
        }

        byte[] ret;
        // RGB24 images go through a temporary YUYV image for JPEG encoding, the same route
        // saveAsJpeg uses. The temporary image is freed after the bytes are produced.
        if (this.mFormat == FORMAT_RGB24) {
            long tempImage = SCameraImageInterface.nativeConvertImageFormat(this.mNativeImageAddr, FORMAT_YUYV);
            ret = SCameraImageInterface.nativeGetJpeg(tempImage);
            SCameraImageInterface.nativeDeleteSIImage(tempImage);
        } else {
            ret = SCameraImageInterface.nativeGetJpeg(this.mNativeImageAddr);
        }
        return ret;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Deletion is keyed on mWidth rather than on the address. Because release sets mWidth
            // to -1, an image that was already released is not deleted a second time here.
            if (this.mWidth != -1) {
                SCameraImageInterface.nativeDeleteSIImage(this.mNativeImageAddr);
            }
        } finally {
            // super.finalize runs in finally so that the parent's finalization still happens if
            // the native delete throws.
            super.finalize();
        }
    }

    /**
     * A format is accepted only when it appears in SUPPORTED_FORMAT. RGBA32 is therefore rejected
     * by every public constructor that takes a format.
     */
    static boolean isAvailableFormat(int format) {
        for (int i = 0; i < SUPPORTED_FORMAT.length; i++) {
            if (SUPPORTED_FORMAT[i] == format) {
                return true;
            }
        }
        return false;
    }

}
