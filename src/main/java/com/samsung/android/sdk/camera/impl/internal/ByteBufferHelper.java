package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Copies the bytes of an Image into a direct buffer for the native engine.
 */
public class ByteBufferHelper {
    /**
     * YUV_420_888 comes out as NV21 (Y plane, then V and U interleaved); other formats as their
     * planes one after another, a JPEG as its one plane.
     */
    public ByteBuffer getByteBuffer(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            int width = image.getWidth();
            int height = image.getHeight();
            // A full Y plane plus a quarter each for V and U. For example, 640x480 gives 307200 +
            // 153600 = 460800 bytes.
            ByteBuffer out = ByteBuffer.allocateDirect(width * height * 3 / 2);
            copyPlane(planes[0], width, height, out, 1);
            // NV21 holds V first: V at even offsets, U at odd ones.
            int chroma = out.position();
            copyPlane(planes[2], width / 2, height / 2, out, 2);
            // Moves to the first odd chroma offset so that U fills the gaps between the V samples
            // already written.
            out.position(chroma + 1);
            copyPlane(planes[1], width / 2, height / 2, out, 2);
            out.rewind();
            return out;
        }

        int size = 0;
        for (Image.Plane plane : planes) {
            size += plane.getBuffer().remaining();
        }
        ByteBuffer out = ByteBuffer.allocateDirect(size);
        for (Image.Plane plane : planes) {
            // Copying through a duplicate advances only the duplicate's position, not the plane
            // buffer's own.
            out.put(plane.getBuffer().duplicate());
        }
        out.rewind();
        return out;
    }

    /**
     * Writes the plane's samples row by row to out, step bytes apart.
     */
    private static void copyPlane(Image.Plane plane, int width, int height, ByteBuffer out, int step) {
        ByteBuffer in = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int pos = out.position();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Absolute reads and writes. Row and pixel strides skip row padding and chroma
                // planes that share memory.
                out.put(pos, in.get(y * rowStride + x * pixelStride));
                pos += step;
            }
        }
        // After the U pass, pos ends one byte past the limit (chroma start + 1 + 2 × the chroma
        // sample count). It is clamped because position cannot exceed the limit.
        out.position(Math.min(pos, out.limit()));
    }
}
