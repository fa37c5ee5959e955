/*
 * Turns a raw RGBA buffer with a 16-byte header into an ARGB_8888 Bitmap. It checks the tag,
 * dimensions and capacity before copying pixels, then rotates the result in 90-degree steps by the
 * header's rotation. After the size check, every exit leaves the buffer at position zero, and the
 * applied canvas angle is reported through outRotation.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ImageUtil {

    public static final String TAG = "SEC_SDK/" + ImageUtil.class.getSimpleName();

    // Layout: "RGBA" tag, then width, height and rotation as ints; pixel data starts at offset 16.
    public static Bitmap decodeRgbaBitmap(ByteBuffer data, Integer[] outRotation) {
        if (data == null || data.capacity() < 16) {
            SDKUtil.Log.e(TAG, "data is null or invalid data");
            return null;
        }
        // Absolute gets, so this check leaves the buffer position untouched.
        if (data.get(0) != 'R' || data.get(1) != 'G' || data.get(2) != 'B' || data.get(3) != 'A') {
            ((Buffer) data).rewind();
            SDKUtil.Log.e(TAG, "data is invalid (RGBA tag not found)");
            return null;
        }
        int width, height, rotation;
        try {
            // Reads use the buffer's byte order; the finally block rewinds whether or not parsing
            // succeeds.
            width = data.getInt(4);
            height = data.getInt(8);
            rotation = data.getInt(12);
        } catch (ArrayIndexOutOfBoundsException e) {
            SDKUtil.Log.e(TAG, "could not parse RGBA header");
            return null;
        } finally {
            ((Buffer) data).rewind();
        }
        if (width < 1 || height < 1) {
            SDKUtil.Log.e(TAG, "width(" + width + ") or height(" + height + ") is lower than 1");
            return null;
        }
        // Header plus four bytes per pixel: 640×480 needs 640 × 480 × 4 + 16 = 1228816 bytes.
        if (data.capacity() < width * height * 4 + 16) {
            SDKUtil.Log.e(TAG, "data capacity is too small to contain a image");
            return null;
        }

        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError error) {
            SDKUtil.Log.e(TAG, "createBitmap fail, out of memory");
            return null;
        }

        ((Buffer) data).position(16);
        // slice() starts at position 16, so the copy skips the header.
        bitmap.copyPixelsFromBuffer(data.slice());
        ((Buffer) data).rewind();

        // Java's % keeps the sign, so -90 stays -90 here and the loop below lifts it to 270; any
        // value that is not a multiple of 90 is rejected.
        rotation %= 360;
        if (rotation != 0) {
            Bitmap cvBitmap = null;
            int tempWidth = width;
            int tempHeight = height;
            while (rotation < 0) {
                rotation += 360;
            }
            int dx = 0;
            int dy = 0;
            // For 90, a 640×480 image becomes 480×640; rotating by -90 and then shifting down by
            // width maps source (x, y) to (y, 640 − x).
            if (rotation % 360 == 90) {
                dx = 0;
                tempWidth = height;
                dy = width;
                rotation = -90;
                tempHeight = width;
            } else if (rotation % 360 == 180) {
                dx = width;
                tempWidth = width;
                dy = height;
                rotation = 180;
                tempHeight = height;
            } else if (rotation % 360 == 270) {
                dx = height;
                tempWidth = height;
                dy = 0;
                rotation = 90;
                tempHeight = width;
            } else {
                SDKUtil.Log.e(TAG, "rotation flag is invalid (" + rotation + ")");
                return null;
            }

            try {
                cvBitmap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError error) {
                SDKUtil.Log.e(TAG, "createBitmap fail, out of memory");
                return null;
            }

            Canvas cv = new Canvas(cvBitmap);
            cv.save();
            cv.translate(dx, dy);
            cv.rotate(rotation);
            cv.drawBitmap(bitmap, 0, 0, null);
            cv.restore();
            // The unrotated bitmap is recycled once drawn, so only the rotated one is returned.
            bitmap.recycle();
            bitmap = cvBitmap;
        }

        if (outRotation != null && outRotation.length > 0) {
            // Receives the canvas angle that was used: -90 for 90, 180 for 180, 90 for 270, or 0
            // when no rotation was needed.
            outRotation[0] = rotation;
        }
        return bitmap;
    }
}
