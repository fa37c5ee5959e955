// Stand-in for the device's camera engine, the native side of NativeUtil: the engine's heap (buffers
// it hands out and takes back), NV21 conversion, and direct access to surfaces, which here are
// ImageReader surfaces: a frame produced to one is drawn on it and reaches the reader.
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil.BufferQueueAbandonedException;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = NativeUtil.class, isInAndroidSdk = false)
public class ShadowNativeUtil {
    private static final Set<ByteBuffer> sHeap = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<ByteBuffer, Boolean>()));
    /** Buffer format set on a surface, and whether the engine is connected to it. */
    private static final Map<Surface, Integer> sFormats = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Surface, Boolean> sConnected = Collections.synchronizedMap(new WeakHashMap<>());

    @Resetter
    public static void reset() {
        sHeap.clear();
        sFormats.clear();
        sConnected.clear();
    }

    /** A buffer of the engine's heap. */
    static ByteBuffer allocate(int size) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        sHeap.add(buffer);
        return buffer;
    }

    @Implementation
    protected static void releaseNativeHeap(ByteBuffer buffer) {
        if (!sHeap.remove(buffer)) {
            throw new IllegalArgumentException("Not a buffer of the engine's heap (or released twice)");
        }
    }

    /** This engine has no face alignment. */
    @Implementation
    protected static boolean isFaceAlignmentSupported(Context context) {
        return false;
    }

    /** Version 2: private surfaces, connect and disconnect. */
    @Implementation
    protected static int getNativeUtilVersion() {
        return 2;
    }

    @Implementation
    protected static void convertFlexibleToNV21(Image image, ByteBuffer out) {
        ByteBuffer nv21 = new ByteBufferHelper().getByteBuffer(image);
        out.clear();
        out.put(nv21);
        out.rewind();
    }

    @Implementation
    protected static Size getSurfaceSize(Surface surface) throws BufferQueueAbandonedException {
        ImageReader reader = readerOf(surface);
        return new Size(reader.getWidth(), reader.getHeight());
    }

    @Implementation
    protected static int detectSurfaceType(Surface surface) throws BufferQueueAbandonedException {
        ImageReader reader = readerOf(surface);
        Integer format = sFormats.get(surface);
        return format != null ? format : reader.getImageFormat();
    }

    @Implementation
    protected static void setSurfaceFormat(Surface surface, int format) throws BufferQueueAbandonedException {
        readerOf(surface);
        sFormats.put(surface, format);
    }

    /** The reader's surface writes to the reader itself, so it serves as its own private surface. */
    @Implementation
    protected static Surface createPrivateSurface(Surface surface) throws BufferQueueAbandonedException {
        readerOf(surface);
        return surface;
    }

    @Implementation
    protected static void connectSurface(Surface surface) throws BufferQueueAbandonedException {
        readerOf(surface);
        sConnected.put(surface, true);
    }

    @Implementation
    protected static void disconnectSurface(Surface surface) throws BufferQueueAbandonedException {
        readerOf(surface);
        sConnected.remove(surface);
    }

    /** The reader keeps its size; only the format is taken. */
    @Implementation
    protected static void configureSurface(Surface surface, int width, int height, int format,
                                           boolean setDefault) throws BufferQueueAbandonedException {
        readerOf(surface);
        sFormats.put(surface, format);
    }

    /** Frames are drawn unrotated and uncropped, so there is no transform to keep. */
    @Implementation
    protected static void setTransformImage(Surface surface, Image image, boolean flip)
            throws BufferQueueAbandonedException {
        readerOf(surface);
    }

    @Implementation
    protected static void produceFrame(Surface surface, ByteBuffer buffer, int width, int height,
                                       int format) throws BufferQueueAbandonedException {
        readerOf(surface);
        if (!sConnected.containsKey(surface)) {
            throw new BufferQueueAbandonedException("Surface is not connected");
        }
        Bitmap frame = Bitmap.createBitmap(nv21ToArgb(buffer, width, height), width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(frame, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
    }

    /** BT.601 colours of an NV21 frame. */
    static int[] nv21ToArgb(ByteBuffer nv21, int width, int height) {
        int[] argb = new int[width * height];
        int chroma = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21.get(y * width + x) & 0xff;
                int uv = chroma + (y / 2) * width + (x / 2) * 2;
                int v = (nv21.get(uv) & 0xff) - 128;
                int u = (nv21.get(uv + 1) & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * The ImageReader behind a surface; a released surface or reader has lost its consumer.
     */
    private static ImageReader readerOf(Surface surface) throws BufferQueueAbandonedException {
        if (!surface.isValid()) {
            throw new BufferQueueAbandonedException("Surface is released");
        }
        try {
            // Robolectric's reader surface is an inner class of the reader's shadow.
            Field outer = surface.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            Object readerShadow = outer.get(surface);
            Field reader = findField(readerShadow.getClass(), "imageReader");
            return (ImageReader) reader.get(readerShadow);
        } catch (ReflectiveOperationException e) {
            throw new BufferQueueAbandonedException("Not an ImageReader surface");
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
