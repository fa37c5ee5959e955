/*
 * Encodes a sequence of frames into an animated GIF89a byte stream. start() writes the signature
 * to the caller's stream. Each frame is then built separately by the static processFrame methods,
 * which quantize RGB pixels to a 256-color table and write that frame's blocks into a private
 * in-memory buffer held by FrameData, so frames can be prepared apart from the output. writeFrame
 * copies one prepared buffer to the output, and finish() appends the trailer byte. setSize must
 * run before start, the timing and loop setters only take effect before start, and frame 0 must be
 * written first because only it carries the screen descriptor and global palette.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;

import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class AnimatedGifEncoder {
    private static final String TAG = "SEC_SDK/" + AnimatedGifEncoder.class.getSimpleName();

    protected int width;
    protected int height;
    protected OutputStream out;
    /**
     * Color as 0xRRGGBB to mark as transparent, or -1 for none; when set, each frame uses the
     * palette index nearest to it as its transparent index.
     */
    protected int transparent = -1;
    protected int transIndex;
    /**
     * Loop count for the NETSCAPE2.0 application extension; while it is -1 that extension is left
     * out of frame 0.
     */
    protected int repeat = -1;
    /**
     * Frame delay in hundredths of a second, written into every graphic control extension.
     */
    protected int delay = 0;
    protected boolean started = false;
    /**
     * Disposal method for the graphic control extension; a negative value lets the transparency
     * setting choose it.
     */
    protected int dispose = -1;
    protected boolean closeStream = false;
    protected boolean sizeSet = false;

    public void setDelay(int ms) {
        if (started) {
            return;
        }
        // Integer division to hundredths of a second: 250 ms gives 25, and anything under 10 ms
        // gives 0.
        delay = ms / 10;
    }

    public void setRepeat(int iter) {
        if (started) {
            return;
        }
        // Negative counts are ignored and the previous setting is kept.
        if (iter >= 0) {
            repeat = iter;
        }
    }

    /**
     * Returns false without writing before start() or after finish(); frames are appended in call
     * order, so frame 0 must come first.
     */
    public boolean writeFrame(FrameData frameData) {
        if (!started || frameData == null) {
            return false;
        }
        try {
            frameData.mStream.writeTo(out);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Needs start() and setSize() to have run, and returns null otherwise or when writing to the
     * frame buffer fails. The bitmap is first converted to packed RGB at the encoder's size, then
     * quantized.
     */
    public static FrameData processFrame(AnimatedGifEncoder encoder, Bitmap im, int index) {
        if (im == null || !encoder.started) {
            return null;
        }
        if (!encoder.sizeSet) {
            return null;
        }
        boolean firstFrame = false;
        if (index == 0) {
            firstFrame = true;
        }
        boolean ok = true;
        FrameData frame = null;
        try {
            byte[] pixels = getImagePixels(index, im, encoder.width, encoder.height);
            frame = analyzePixels(index, pixels, encoder);
            // Index 0 opens the stream after the signature: logical screen descriptor, global
            // palette and, only when a repeat count is set, the loop extension.
            if (firstFrame) {
                writeLSD(frame);
                writePalette(frame);
                if (encoder.repeat >= 0) {
                    writeNetscapeExt(frame);
                }
            }
            writeGraphicCtrlExt(frame);
            writeImageDesc(frame);
            // Later frames carry a local color table, which GIF places right after the image
            // descriptor.
            if (!firstFrame) {
                writePalette(frame);
            }
            writePixels(frame);
        } catch (IOException e) {
            ok = false;
        }
        if (!ok){
            frame = null;
        }
        return frame;
    }

    /**
     * Same block sequence as the bitmap variant, but takes packed RGB bytes (three per pixel, row
     * by row, at the encoder's width and height) directly.
     */
    public static FrameData processFrame(AnimatedGifEncoder encoder, byte[] pixels, int index) {
        if (pixels == null || !encoder.started) {
            return null;
        }
        if (!encoder.sizeSet) {
            return null;
        }
        boolean firstFrame = false;
        if (index == 0) {
            firstFrame = true;
        }
        boolean ok = true;
        FrameData frame = null;
        try {
            frame = analyzePixels(index, pixels, encoder);
            if (firstFrame) {
                writeLSD(frame);
                writePalette(frame);
                if (encoder.repeat >= 0) {
                    writeNetscapeExt(frame);
                }
            }
            writeGraphicCtrlExt(frame);
            writeImageDesc(frame);
            if (!firstFrame) {
                writePalette(frame);
            }
            writePixels(frame);
        } catch (IOException e) {
            ok = false;
        }
        if (!ok){
            frame = null;
        }
        return frame;
    }

    public boolean finish() {
        if (!started) {
            return false;
        }
        boolean ok = true;
        // Cleared before writing, so the encoder counts as stopped even if the trailer write
        // fails.
        started = false;
        try {
            // GIF trailer byte that ends the stream.
            out.write(0x3b);
            out.flush();
            if (closeStream) {
                out.close();
            }
        } catch (IOException e) {
            ok = false;
        }
        // Resets per-stream state so a later start() begins fresh.
        transIndex = 0;
        out = null;
        closeStream = false;
        return ok;
    }

    public void setFrameRate(float fps) {
        if (started) {
            return;
        }
        if (fps != 0) {
            // Hundredths of a second per frame, truncated: 15 fps gives 100 / 15 = 6.
            delay = (int) (100 / fps);
        }
    }

    public void setSize(int w, int h) {
        if (started) {
            return;
        }
        width = w;
        height = h;
        // Sizes below 1 fall back to 320 by 240.
        if (width < 1) {
            width = 320;
        }
        if (height < 1) {
            height = 240;
        }
        sizeSet = true;
    }

    /**
     * Returns false for a null stream or when no size was set; started takes the result, so a
     * failed signature write leaves the encoder stopped.
     */
    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        if (!sizeSet) {
            return false;
        }
        boolean ok = true;
        closeStream = false;
        out = os;
        try {
            writeString(out, "GIF89a");
        } catch (IOException e) {
            ok = false;
        }
        return started = ok;
    }

    protected static FrameData analyzePixels(int index, byte[] pixels, AnimatedGifEncoder encoder) {
        int len = pixels.length;
        // Three bytes per pixel, so a 320×240 frame gives 230400 bytes and 76800 indices.
        int nPix = len / 3;
        byte[] indexedPixels = new byte[nPix];
        long start = SystemClock.uptimeMillis();
        WuQuantizer quantizer = new WuQuantizer();
        // Reduces the frame to at most 256 colors; colorTab receives the RGB palette and
        // indexedPixels one palette index per pixel.
        byte[] colorTab = quantizer.quantize(pixels, indexedPixels, encoder.width, encoder.height, 256);
        long end = SystemClock.uptimeMillis();
        SDKUtil.Log.v(TAG, "Quantize Time(" + index + ") = " + (end - start));
        int transIndex = 0;
        int transparent = encoder.transparent;
        // Without a transparent color the index stays 0, and the graphic control extension then
        // writes a cleared transparency flag.
        if (transparent != -1) {
            transIndex = findClosest(colorTab, transparent);
        }
        return FrameData.newInstance(index, indexedPixels, 8, colorTab, 7, transIndex, encoder);
    }

    /**
     * Finds the nearest palette entry by squared RGB distance; on ties the earlier entry wins.
     * Returns -1 for a null table.
     */
    protected static int findClosest(byte[] colorTab, int c) {
        if (colorTab == null) {
            return -1;
        }
        // For example c = 0xFF8040 gives r = 255, g = 128, b = 64.
        int r = (c >> 16) & 0xff;
        int g = (c >> 8) & 0xff;
        int b = (c >> 0) & 0xff;
        int minpos = 0;
        // Starts above the largest possible distance, 3 × 255² = 195075, so the first entry always
        // becomes the first candidate.
        int dmin = 256 * 256 * 256;
        int len = colorTab.length;
        for (int pos = 0, index, dr, dg, db, d; pos < len; ) {
            dr = r - (colorTab[pos++] & 0xff);
            dg = g - (colorTab[pos++] & 0xff);
            db = b - (colorTab[pos] & 0xff);
            d = dr * dr + dg * dg + db * db;
            // pos points at the blue byte here, so dividing by 3 gives the entry number (blue of
            // entry 2 is byte 8, and 8 / 3 = 2) before pos moves on to the next red.
            index = pos++ / 3;
            if (d < dmin) {
                dmin = d;
                minpos = index;
            }
        }
        return minpos;
    }

    /**
     * Returns packed RGB bytes in row order with alpha dropped.
     */
    protected static byte[] getImagePixels(int index, Bitmap bitmap, int width, int height) {
        long start = SystemClock.uptimeMillis();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A bitmap of another size is drawn unscaled at the top-left of a width×height canvas, so
        // any extra area is cropped and a smaller image does not fill the frame.
        if (w != width || h != height) {
            Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(temp);
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap = temp;
        }
        int[] data = getImageData(bitmap);
        // Each ARGB int becomes three bytes: 0xFF112233 gives 0x11, 0x22, 0x33.
        byte[] pixels = new byte[data.length * 3];
        for (int i = 0; i < data.length; i++) {
            int pixel = data[i];
            int redPos =  i * 3;
            int greenPos = redPos + 1;
            pixels[redPos] = (byte) (pixel >> 16 & 0xff);
            int bluePos = greenPos + 1;
            pixels[greenPos] = (byte) (pixel >> 8 & 0xff);
            pixels[bluePos] = (byte) (pixel >> 0 & 0xff);
        }
        long end = SystemClock.uptimeMillis();
        SDKUtil.Log.v(TAG, "Get image pixels done (" + index + ") = " + (end - start));
        return pixels;
    }

    protected static int[] getImageData(Bitmap img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] data = new int[w * h];
        img.getPixels(data, 0, w, 0, 0, w, h);
        return data;
    }

    protected static void writeGraphicCtrlExt(FrameData data) throws IOException {
        data.mStream.write(0x21);
        data.mStream.write(0xf9);
        data.mStream.write(4);
        int transp, disp;
        // With a transparent color, disposal defaults to 2 (restore to background); an explicit
        // dispose value overrides this, keeping only its low three bits.
        if (data.mEncoder.transparent == -1) {
            transp = 0;
            disp = 0;
        } else {
            transp = 1;
            disp = 2;
        }
        if (data.mEncoder.dispose >= 0) {
            disp = data.mEncoder.dispose & 7;
        }
        disp <<= 2;
        // Packed field with disposal in bits 2–4 and the transparency flag in bit 0; a transparent
        // color with default disposal gives 2 << 2 | 1 = 0x09.
        data.mStream.write(0 | disp | 0 | transp);
        writeShort(data.mStream, data.mEncoder.delay);
        // Written even when transparency is off, in which case it is 0.
        data.mStream.write(data.mTransIndex);
        data.mStream.write(0);
    }

    protected static void writeImageDesc(FrameData data) throws IOException {
        data.mStream.write(0x2c);
        // Places the frame at the top-left, covering the full canvas.
        writeShort(data.mStream, 0);
        writeShort(data.mStream, 0);
        writeShort(data.mStream, data.mEncoder.width);
        writeShort(data.mStream, data.mEncoder.height);
        // Frame 0 uses the global table; later frames set the local-table flag with size field 7,
        // giving 0x87, which declares 2^(7+1) = 256 entries.
        if (data.mIndex == 0) {
            data.mStream.write(0);
        } else {
            data.mStream.write(0x80 | 0 | data.mPalSize);
        }
    }

    protected static void writeLSD(FrameData data) throws IOException {
        writeShort(data.mStream, data.mEncoder.width);
        writeShort(data.mStream, data.mEncoder.height);
        // 0x80 flags a global table, 0x70 sets 8-bit color resolution and palSize 7 declares 256
        // entries, so the byte is 0xF7; the two bytes after it are background index 0 and aspect
        // ratio 0.
        data.mStream.write((0x80 | 0x70 | 0) |  data.mPalSize);
        data.mStream.write(0);
        data.mStream.write(0);
    }

    protected static void writeNetscapeExt(FrameData data) throws IOException {
        data.mStream.write(0x21);
        data.mStream.write(0xff);
        data.mStream.write(11);
        writeString(data.mStream, "NETSCAPE2.0");
        data.mStream.write(3);
        data.mStream.write(1);
        // Loop count; under this extension's convention 0 means loop forever.
        writeShort(data.mStream, data.mEncoder.repeat);
        data.mStream.write(0);
    }

    protected static void writePalette(FrameData data) throws IOException {
        data.mStream.write(data.mColorTab, 0, data.mColorTab.length);
        // Pads the table to the 256 entries that the size field declares: a 600-byte table gets
        // 168 zero bytes, and a table of 768 bytes or more gets none.
        int n = (3 * 256) - data.mColorTab.length;
        for (int i = 0; i < n; i++) {
            data.mStream.write(0);
        }
    }

    protected static void writePixels(FrameData data) throws IOException {
        long start = SystemClock.uptimeMillis();
        // Hands the palette indices and a color depth of 8 to LZWEncoder, which writes into this
        // frame's own buffer.
        LZWEncoder encoder = new LZWEncoder(data.mEncoder.width, data.mEncoder.height, data.mIndexedPixels, data.mColorDepth);
        encoder.encode(data.mStream);
        long end = SystemClock.uptimeMillis();
        SDKUtil.Log.v(TAG, "Write pixels (" + data.mIndex + ") = " + (end - start));
    }

    /**
     * Little-endian 16-bit value, as GIF requires: 320 becomes 0x40, then 0x01.
     */
    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /**
     * Writes only the low byte of each char, so it suits ASCII text.
     */
    private static void writeString(OutputStream out, String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }

    /**
     * Holds one frame's palette indices, color table and settings, plus the buffer that its
     * encoded blocks are written into; writeFrame later copies that buffer to the output.
     */
    public static class FrameData {
        private final int mIndex;
        private final byte[] mIndexedPixels;
        private final int mColorDepth;
        private final byte[] mColorTab;
        private final int mPalSize;
        private final int mTransIndex;
        private final AnimatedGifEncoder mEncoder;
        private final ByteArrayOutputStream mStream;

        public static FrameData newInstance(int index, byte[] indexedPixels, int colorDepth, byte[] colorTab, int palSize, int transIndex, AnimatedGifEncoder encoder) {
            return new FrameData(index, indexedPixels, colorDepth, colorTab, palSize, transIndex, encoder);
        }

        private FrameData(int index, byte[] indexedPixels, int colorDepth, byte[] colorTab, int palSize, int transIndex, AnimatedGifEncoder encoder) {
            mIndex = index;
            mIndexedPixels = indexedPixels;
            mColorDepth = colorDepth;
            mColorTab = colorTab;
            mPalSize = palSize;
            mTransIndex = transIndex;
            mEncoder = encoder;
            // Each frame gets its own buffer, so frames can be encoded separately before being
            // written.
            mStream = new ByteArrayOutputStream();
        }
    }
}
