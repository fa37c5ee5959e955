// Stand-in for the device's imaging engine, the native library behind SCameraImageInterface.
// Each image is kept as width, height, format and bytes; the work is done plainly in Java, with
// JPEG decoding and encoding through android.graphics.
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.samsung.android.sdk.camera.image.SCameraImageInterface", isInAndroidSdk = false)
public class ShadowSCameraImageInterface {
    static final int RGB24 = 0;
    static final int RGBA32 = 2;
    static final int NV21 = 3;
    static final int YUYV = 4;

    /** An image in one of the four layouts: RGB24 r,g,b; RGBA32 r,g,b,a; NV21 Y plane then
     * V,U pairs for each 2x2 block; YUYV y0,u,y1,v for each pair of pixels. */
    static final class Img {
        final int w, h, format;
        final byte[] data;

        Img(int w, int h, int format) {
            this.w = w;
            this.h = h;
            this.format = format;
            this.data = new byte[w * h * bpp(format) / 8];
        }
    }

    static final class Mat {
        final int w, h;
        final float[] v;

        Mat(int w, int h) {
            this.w = w;
            this.h = h;
            this.v = new float[w * h];
        }
    }

    private static final Map<Long, Object> objects = new HashMap<>();
    private static long nextHandle = 1;
    static int dataDivisionFlag;

    static int bpp(int format) {
        switch (format) {
            case RGB24: return 24;
            case RGBA32: return 32;
            case NV21: return 12;
            case YUYV: return 16;
            default: return 0;
        }
    }

    private static synchronized long add(Object o) {
        objects.put(nextHandle, o);
        return nextHandle++;
    }

    private static synchronized Img img(long handle) {
        Object o = objects.get(handle);
        return o instanceof Img ? (Img) o : null;
    }

    private static synchronized Mat mat(long handle) {
        Object o = objects.get(handle);
        return o instanceof Mat ? (Mat) o : null;
    }

    /** YUV layouts share chroma between neighbours, so their sizes are cut to even numbers. */
    private static Img newImg(int w, int h, int format) {
        if (format == NV21 || format == YUYV) {
            w &= ~1;
        }
        if (format == NV21) {
            h &= ~1;
        }
        if (bpp(format) == 0 || w <= 0 || h <= 0) {
            return null;
        }
        return new Img(w, h, format);
    }

    // ---- colour ----

    private static int clamp(double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) Math.round(v);
    }

    private static int lumaOf(int c) {
        return clamp(0.299 * (c >> 16 & 255) + 0.587 * (c >> 8 & 255) + 0.114 * (c & 255));
    }

    private static double uOf(int c) {
        return -0.168736 * (c >> 16 & 255) - 0.331264 * (c >> 8 & 255) + 0.5 * (c & 255) + 128;
    }

    private static double vOf(int c) {
        return 0.5 * (c >> 16 & 255) - 0.418688 * (c >> 8 & 255) - 0.081312 * (c & 255) + 128;
    }

    private static int argbOfYuv(int y, int u, int v) {
        return 0xff000000 | clamp(y + 1.402 * (v - 128)) << 16
                | clamp(y - 0.344136 * (u - 128) - 0.714136 * (v - 128)) << 8 | clamp(y + 1.772 * (u - 128));
    }

    /** One pixel of an image as ARGB. */
    static int pixel(Img m, int x, int y) {
        byte[] d = m.data;
        int i = y * m.w + x;
        switch (m.format) {
            case RGB24:
                return 0xff000000 | (d[3 * i] & 255) << 16 | (d[3 * i + 1] & 255) << 8 | (d[3 * i + 2] & 255);
            case RGBA32:
                return (d[4 * i + 3] & 255) << 24 | (d[4 * i] & 255) << 16 | (d[4 * i + 1] & 255) << 8 | (d[4 * i + 2] & 255);
            case NV21: {
                int c = m.w * m.h + (y / 2) * m.w + (x & ~1);
                return argbOfYuv(d[i] & 255, d[c + 1] & 255, d[c] & 255);
            }
            default: {
                int b = (y * m.w + (x & ~1)) * 2;
                return argbOfYuv(d[b + (x & 1) * 2] & 255, d[b + 1] & 255, d[b + 3] & 255);
            }
        }
    }

    static int[] toArgb(Img m) {
        int[] out = new int[m.w * m.h];
        for (int y = 0; y < m.h; y++) {
            for (int x = 0; x < m.w; x++) {
                out[y * m.w + x] = pixel(m, x, y);
            }
        }
        return out;
    }

    private static void putRgb(Img m, int i, int c) {
        int bytes = bpp(m.format) / 8;
        m.data[bytes * i] = (byte) (c >> 16);
        m.data[bytes * i + 1] = (byte) (c >> 8);
        m.data[bytes * i + 2] = (byte) c;
        if (m.format == RGBA32) {
            m.data[4 * i + 3] = (byte) (c >>> 24);
        }
    }

    /** Writes ARGB pixels (stride srcW) into the image, averaging chroma over shared blocks. */
    static void fromArgb(Img m, int[] argb, int srcW) {
        byte[] d = m.data;
        for (int y = 0; y < m.h; y++) {
            for (int x = 0; x < m.w; x++) {
                int c = argb[y * srcW + x];
                int i = y * m.w + x;
                switch (m.format) {
                    case RGB24:
                    case RGBA32:
                        putRgb(m, i, c);
                        break;
                    case NV21:
                        d[i] = (byte) lumaOf(c);
                        if ((x & 1) == 0 && (y & 1) == 0) {
                            int c1 = argb[y * srcW + x + 1];
                            int c2 = argb[(y + 1) * srcW + x];
                            int c3 = argb[(y + 1) * srcW + x + 1];
                            int o = m.w * m.h + (y / 2) * m.w + x;
                            d[o] = (byte) clamp((vOf(c) + vOf(c1) + vOf(c2) + vOf(c3)) / 4);
                            d[o + 1] = (byte) clamp((uOf(c) + uOf(c1) + uOf(c2) + uOf(c3)) / 4);
                        }
                        break;
                    default: {
                        int b = (y * m.w + (x & ~1)) * 2;
                        d[b + (x & 1) * 2] = (byte) lumaOf(c);
                        if ((x & 1) == 0) {
                            int n = argb[y * srcW + x + 1];
                            d[b + 1] = (byte) clamp((uOf(c) + uOf(n)) / 2);
                            d[b + 3] = (byte) clamp((vOf(c) + vOf(n)) / 2);
                        }
                    }
                }
            }
        }
    }

    private static long fromArgb(int[] argb, int w, int h, int format) {
        Img m = newImg(w, h, format);
        if (m == null) {
            return 0;
        }
        fromArgb(m, argb, w);
        return add(m);
    }

    private static long fromBitmap(Bitmap bitmap, int format) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        return fromArgb(argb, w, h, format);
    }

    private static long fromJpeg(byte[] jpeg, int format) {
        // JPEG data starts with the SOI marker FF D8.
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 255) != 0xff || (jpeg[1] & 255) != 0xd8) {
            return 0;
        }
        return fromBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), format);
    }

    private static boolean writeJpeg(Img m, OutputStream out, int quality) {
        return Bitmap.createBitmap(toArgb(m), m.w, m.h, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, out);
    }

    // ---- images ----

    @Implementation
    protected static long nativeCreateSIImage(int w, int h, int format) {
        int[] black = new int[Math.max(w, 0) * Math.max(h, 0)];
        Arrays.fill(black, 0xff000000);
        return fromArgb(black, w, h, format);
    }

    /** Reads width * height * bpp / 8 bytes from the buffer, as the engine reads the memory it is given. */
    @Implementation
    protected static long nativeCreateSIImagefromYuvBuffer(int w, int h, int format, byte[] buffer) {
        Img m = newImg(w, h, format);
        if (m == null || m.w != w || m.h != h || buffer == null || buffer.length < m.data.length) {
            return 0;
        }
        System.arraycopy(buffer, 0, m.data, 0, m.data.length);
        return add(m);
    }

    @Implementation
    protected static long nativeCreateSIImagefromJpegBuffer(int format, byte[] jpeg) {
        return fromJpeg(jpeg, format);
    }

    @Implementation
    protected static long nativeCreateSIImagefromBitmap(Bitmap bitmap, int format) {
        return fromBitmap(bitmap, format);
    }

    @Implementation
    protected static long nativeCreateSIImagefromFile(String path, int format) {
        try {
            return fromJpeg(Files.readAllBytes(Paths.get(path)), format);
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static synchronized void nativeDeleteSIImage(long image) {
        objects.remove(image);
    }

    @Implementation
    protected static long nativeConvertImageFormat(long image, int format) {
        Img m = img(image);
        return m == null ? 0 : fromArgb(toArgb(m), m.w, m.h, format);
    }

    @Implementation
    protected static int nativeGetWidth(long image) {
        Img m = img(image);
        return m == null ? -1 : m.w;
    }

    @Implementation
    protected static int nativeGetHeight(long image) {
        Img m = img(image);
        return m == null ? -1 : m.h;
    }

    @Implementation
    protected static int nativeGetFormat(long image) {
        Img m = img(image);
        return m == null ? -1 : m.format;
    }

    @Implementation
    protected static int nativeGetBpp(long image) {
        Img m = img(image);
        return m == null ? -1 : bpp(m.format);
    }

    @Implementation
    protected static int nativeGetPixel(long image, int x, int y) {
        Img m = img(image);
        return m == null ? 0 : pixel(m, x, y);
    }

    @Implementation
    protected static void nativeSetPixel(long image, int x, int y, int color) {
        Img m = img(image);
        if (m == null) {
            return;
        }
        if (m.format == RGB24 || m.format == RGBA32) {
            putRgb(m, y * m.w + x, color);
            return;
        }
        int[] argb = toArgb(m);
        argb[y * m.w + x] = color;
        fromArgb(m, argb, m.w);
    }

    @Implementation
    protected static int nativeSaveAsJpeg(long image, String path, int quality) {
        Img m = img(image);
        try (OutputStream out = new FileOutputStream(path)) {
            return m != null && writeJpeg(m, out, quality) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int nativeSaveAsRaw(long image, String path) {
        Img m = img(image);
        try (OutputStream out = new FileOutputStream(path)) {
            if (m == null) {
                return -1;
            }
            out.write(m.data);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static byte[] nativeReadData(long image) {
        Img m = img(image);
        return m == null ? null : m.data.clone();
    }

    @Implementation
    protected static void nativeWriteData(long image, byte[] data) {
        Img m = img(image);
        if (m != null) {
            System.arraycopy(data, 0, m.data, 0, Math.min(data.length, m.data.length));
        }
    }

    @Implementation
    protected static int[] nativeGetArgb(long image) {
        Img m = img(image);
        return m == null ? null : toArgb(m);
    }

    /** Nearest-neighbour scaling into the destination's size and format. */
    @Implementation
    protected static void nativeResize(long src, long dst) {
        Img s = img(src);
        Img d = img(dst);
        if (s == null || d == null) {
            return;
        }
        int[] in = toArgb(s);
        int[] out = new int[d.w * d.h];
        for (int y = 0; y < d.h; y++) {
            for (int x = 0; x < d.w; x++) {
                out[y * d.w + x] = in[(int) ((long) y * s.h / d.h) * s.w + (int) ((long) x * s.w / d.w)];
            }
        }
        fromArgb(d, out, d.w);
    }

    @Implementation
    protected static byte[] nativeGetJpeg(long image) {
        Img m = img(image);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return m != null && writeJpeg(m, out, 95) ? out.toByteArray() : null;
    }

    @Implementation
    protected static void nativeSetDataDivisionFlag(int flag) {
        dataDivisionFlag = flag;
    }

    // ---- operations on the luma plane of NV21 images ----

    private interface LumaOp {
        int at(int[] y, int w, int h, int px, int py);
    }

    private static int lum(int[] y, int w, int h, int x, int py) {
        return y[Math.min(Math.max(py, 0), h - 1) * w + Math.min(Math.max(x, 0), w - 1)];
    }

    /** A new NV21 image whose luma is op's result; chroma is copied, or made grey. */
    private static long onLuma(long image, boolean grey, LumaOp op) {
        Img m = img(image);
        if (m == null || m.format != NV21) {
            return 0;
        }
        int n = m.w * m.h;
        int[] y = new int[n];
        for (int i = 0; i < n; i++) {
            y[i] = m.data[i] & 255;
        }
        Img r = new Img(m.w, m.h, NV21);
        for (int py = 0; py < m.h; py++) {
            for (int px = 0; px < m.w; px++) {
                r.data[py * m.w + px] = (byte) op.at(y, m.w, m.h, px, py);
            }
        }
        if (grey) {
            Arrays.fill(r.data, n, r.data.length, (byte) 128);
        } else {
            System.arraycopy(m.data, n, r.data, n, r.data.length - n);
        }
        return add(r);
    }

    @Implementation
    protected static long nativeFilterSpatial(long image, long kernelMatrix) {
        Mat k = mat(kernelMatrix);
        if (k == null) {
            return 0;
        }
        return onLuma(image, false, (y, w, h, px, py) -> {
            double s = 0;
            for (int j = 0; j < k.h; j++) {
                for (int i = 0; i < k.w; i++) {
                    s += k.v[j * k.w + i] * lum(y, w, h, px + i - k.w / 2, py + j - k.h / 2);
                }
            }
            return clamp(s);
        });
    }

    /** Maps every output pixel back through the inverse of the 3x3 affine matrix (nearest pixel);
     * outside the source it is black. */
    @Implementation
    protected static long nativeWarpAffine(long image, long matrix) {
        Img m = img(image);
        Mat t = mat(matrix);
        if (m == null || m.format != NV21 || t == null || t.v.length != 9) {
            return 0;
        }
        float[] a = t.v;
        double det = a[0] * a[4] - a[1] * a[3];
        if (det == 0) {
            return 0;
        }
        Img r = new Img(m.w, m.h, NV21);
        int n = m.w * m.h;
        Arrays.fill(r.data, n, r.data.length, (byte) 128);
        for (int y = 0; y < m.h; y++) {
            for (int x = 0; x < m.w; x++) {
                double dx = x - a[2];
                double dy = y - a[5];
                int sx = (int) Math.round((a[4] * dx - a[1] * dy) / det);
                int sy = (int) Math.round((a[0] * dy - a[3] * dx) / det);
                if (sx < 0 || sy < 0 || sx >= m.w || sy >= m.h) {
                    continue;
                }
                r.data[y * m.w + x] = m.data[sy * m.w + sx];
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int dc = n + (y / 2) * m.w + x;
                    int sc = n + (sy / 2) * m.w + (sx & ~1);
                    r.data[dc] = m.data[sc];
                    r.data[dc + 1] = m.data[sc + 1];
                }
            }
        }
        return add(r);
    }

    @Implementation
    protected static long nativeEqualizeHistogram(long image) {
        Img m = img(image);
        if (m == null || m.format != NV21) {
            return 0;
        }
        int n = m.w * m.h;
        int[] cdf = new int[256];
        for (int i = 0; i < n; i++) {
            cdf[m.data[i] & 255]++;
        }
        for (int i = 1; i < 256; i++) {
            cdf[i] += cdf[i - 1];
        }
        int min = 0;
        while (cdf[min] == 0) {
            min++;
        }
        int first = cdf[min];
        return onLuma(image, false, (y, w, h, px, py) -> n == first ? y[py * w + px]
                : clamp((cdf[y[py * w + px]] - first) * 255.0 / (n - first)));
    }

    /** Pushes luma away from the threshold: y + level * (y - threshold). */
    @Implementation
    protected static long nativeEnhanceContrast(long image, int threshold, float level) {
        return onLuma(image, false, (y, w, h, px, py) -> clamp(y[py * w + px] + level * (y[py * w + px] - threshold)));
    }

    /** Sobel gradient magnitude; edges weaker than strength are dropped. */
    @Implementation
    protected static long nativeProcessSobel(long image, int strength) {
        return onLuma(image, true, (y, w, h, px, py) -> {
            int gx = lum(y, w, h, px + 1, py - 1) + 2 * lum(y, w, h, px + 1, py) + lum(y, w, h, px + 1, py + 1)
                    - lum(y, w, h, px - 1, py - 1) - 2 * lum(y, w, h, px - 1, py) - lum(y, w, h, px - 1, py + 1);
            int gy = lum(y, w, h, px - 1, py + 1) + 2 * lum(y, w, h, px, py + 1) + lum(y, w, h, px + 1, py + 1)
                    - lum(y, w, h, px - 1, py - 1) - 2 * lum(y, w, h, px, py - 1) - lum(y, w, h, px + 1, py - 1);
            double g = Math.sqrt(gx * gx + gy * gy);
            return g < strength ? 0 : clamp(g);
        });
    }

    @Implementation
    protected static long nativeProcessMedian(long image, int width) {
        return onLuma(image, false, (y, w, h, px, py) -> {
            int[] win = new int[width * width];
            int k = 0;
            for (int j = -(width - 1) / 2; j <= width / 2; j++) {
                for (int i = -(width - 1) / 2; i <= width / 2; i++) {
                    win[k++] = lum(y, w, h, px + i, py + j);
                }
            }
            Arrays.sort(win);
            return win[win.length / 2];
        });
    }

    // ---- matrices ----

    @Implementation
    protected static long nativeCreateSMMarixf(int w, int h) {
        return w <= 0 || h <= 0 ? 0 : add(new Mat(w, h));
    }

    @Implementation
    protected static synchronized void nativeDeleteSMMatrixf(long matrix) {
        objects.remove(matrix);
    }

    @Implementation
    protected static void nativeSetSMMatrixf(long matrix, float[] data) {
        Mat t = mat(matrix);
        if (t != null) {
            System.arraycopy(data, 0, t.v, 0, Math.min(data.length, t.v.length));
        }
    }

    @Implementation
    protected static float[] nativeGetSMMatrixf(long matrix) {
        Mat t = mat(matrix);
        return t == null ? null : t.v.clone();
    }

    @Implementation
    protected static void nativeSetSMMatrixfAt(long matrix, int x, int y, float value) {
        Mat t = mat(matrix);
        if (t != null) {
            t.v[y * t.w + x] = value;
        }
    }

    @Implementation
    protected static float nativeGetSMMatrixfAt(long matrix, int x, int y) {
        Mat t = mat(matrix);
        return t == null ? 0 : t.v[y * t.w + x];
    }
}
