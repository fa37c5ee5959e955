/*
 * Runs a native face detector on one image and turns its reply into a FaceInfo. Each entry point
 * calls throwIfProcessorIsClosed, then passes a ByteBuffer to native_sendData with a width, a
 * height and a format tag: NV21 for stream frames, RGBA_8888 for bitmaps, and JPEG for files and
 * JPEG Images. On every path a non-null reply is decoded the same way, as nine ints, before the
 * reply goes to NativeUtil.releaseNativeHeap. A null reply gives a null result.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;

import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class NativeProcessorFaceDetector extends NativeProcessor {
    private static final String TAG = "SEC_SDK/" + NativeProcessorFaceDetector.class.getSimpleName();

    /**
     * Immutable result of one detection call. The field order matches the order in which the nine
     * ints are read from the reply, so reordering the constructor parameters changes the decoding.
     */
    public static class FaceInfo {
        public final int mWidth;
        public final int mHeight;
        public final int mFaceNum;
        public final int mFaceLeft;
        public final int mFaceTop;
        public final int mFaceRight;
        public final int mFaceBottom;
        public final int mSkinToneMin;
        public final int mSkinToneMax;

        FaceInfo(int width, int height, int faceNum,
                 int faceLeft, int faceTop, int faceRight, int faceBottom,
                 int skinToneMin, int skinToneMax) {
            this.mWidth = width;
            this.mHeight = height;
            this.mFaceNum = faceNum;
            this.mFaceLeft = faceLeft;
            this.mFaceTop = faceTop;
            this.mFaceRight = faceRight;
            this.mFaceBottom = faceBottom;
            this.mSkinToneMin = skinToneMin;
            this.mSkinToneMax = skinToneMax;
        }
    }

    public NativeProcessorFaceDetector() {
        // Passes the processor name and a new, empty parameter set to the base class.
        super("com.samsung.android.sdk.camera.processor.facedetector", new NativeProcessorParameters());
    }

    /**
     * The Image supplies only width and height. The pixel bytes come from inputBuffer, which is
     * sent tagged as NV21.
     */
    public FaceInfo processStreamImage(Image inputImage, ByteBuffer inputBuffer) {
        throwIfProcessorIsClosed();

        ByteBuffer output = native_sendData(0, inputBuffer, inputImage.getWidth(), inputImage.getHeight(),
                ImageFormat.NV21);
        FaceInfo faceInfo = null;
        if (output != null) {
            // The reply is read from position 0 in native byte order. Java evaluates arguments
            // left to right, so the nine getInt calls fill these fields in order: width, height,
            // face count, the four box edges, and the two skin tone bounds.
            output.order(ByteOrder.nativeOrder());
            ((Buffer) output).position(0);
            faceInfo = new NativeProcessorFaceDetector.FaceInfo(
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt());
            // The buffer is released only after all nine values have been copied into FaceInfo.
            NativeUtil.releaseNativeHeap(output);
        }
        return faceInfo;
    }
    
    public FaceInfo processImage(Bitmap inputBitmap) {
        throwIfProcessorIsClosed();

        // A direct buffer of getByteCount bytes holds the bitmap's pixels. For example, a 100x50
        // bitmap at four bytes per pixel needs 20000 bytes.
        ByteBuffer inputBuffer = ByteBuffer.allocateDirect(inputBitmap.getByteCount());
        inputBitmap.copyPixelsToBuffer(inputBuffer);

        ByteBuffer output = native_sendData(0, inputBuffer, inputBitmap.getWidth(), inputBitmap.getHeight(), PixelFormat.RGBA_8888);
        FaceInfo faceInfo = null;
        if (output != null) {
            output.order(ByteOrder.nativeOrder());
            ((Buffer) output).position(0);
            faceInfo = new NativeProcessorFaceDetector.FaceInfo(
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt());
            NativeUtil.releaseNativeHeap(output);
        }
        return faceInfo;
    }

    public FaceInfo processImage(String inputFileName) throws IOException {
        throwIfProcessorIsClosed();
        try (FileInputStream fis = new FileInputStream(inputFileName);
             FileChannel fileChannel = fis.getChannel()) {

            // The whole file is loaded with one read into a direct buffer sized by the channel. An
            // empty file reads zero bytes, so the method returns null without calling native code.
            ByteBuffer inputBuffer = ByteBuffer.allocateDirect((int) fileChannel.size());
            if (inputBuffer != null) {
                int bytesRead = fileChannel.read(inputBuffer);
                if (bytesRead > 0) {
                    ((Buffer) inputBuffer).rewind();
                    // Unlike the other entry points, width and height are sent as 0 here.
                    ByteBuffer output = native_sendData(0, inputBuffer, 0, 0, ImageFormat.JPEG);
                    FaceInfo faceInfo = null;
                    if (output != null) {
                        output.order(ByteOrder.nativeOrder());
                        ((Buffer) output).position(0);
                        faceInfo = new NativeProcessorFaceDetector.FaceInfo(
                                output.getInt(),
                                output.getInt(),
                                output.getInt(),
                                output.getInt(),
                                output.getInt(),
                                output.getInt(),
                                output.getInt(),
                                output.getInt(),
                                output.getInt());
                        NativeUtil.releaseNativeHeap(output);
                    }
                    return faceInfo;
                }
            }
            // Reached when no bytes were read. The stream and channel are still closed by
            // try-with-resources, and read failures propagate as IOException.
            return null;
        }
    }

    public FaceInfo processImage(Image inputImage) {
        throwIfProcessorIsClosed();

        // Only plane 0 is sent; for a JPEG Image that single plane holds the compressed bytes.
        ByteBuffer input = inputImage.getPlanes()[0].getBuffer();
        ByteBuffer output = native_sendData(0, input, inputImage.getWidth(), inputImage.getHeight(),
                ImageFormat.JPEG);
        FaceInfo faceInfo = null;
        if (output != null) {
            output.order(ByteOrder.nativeOrder());
            ((Buffer) output).position(0);
            faceInfo = new NativeProcessorFaceDetector.FaceInfo(
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt(),
                    output.getInt());
            NativeUtil.releaseNativeHeap(output);
        }
        return faceInfo;
    }

    public void initialize() {
        throwIfProcessorIsClosed();
        // A repeated call logs and returns without calling native code again. The flag is set only
        // after native_initialize returns, so if that call throws, a later call tries again.
        if (isInitialized) {
            SDKUtil.Log.v(TAG, "initialize - reentering");
            return;
        }
        native_initialize();
        isInitialized = true;
    }
}
