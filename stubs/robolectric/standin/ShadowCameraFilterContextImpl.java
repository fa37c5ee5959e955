// Stand-in for the device's filter engine, reached through CameraFilterContextImpl's native
// calls. It knows the one filter this device has, "No Effect" (identifier internal://400),
// which hands the image back unchanged.
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.samsung.android.sdk.camera.impl.filter.CameraFilterContextImpl", isInAndroidSdk = false)
public class ShadowCameraFilterContextImpl {
    static final String NO_EFFECT = "internal://400";

    /** Selected filter identifier of each context; null until setFilter succeeds. */
    private static final Map<Long, String> contexts = new HashMap<>();
    private static long nextContext = 1;

    private static synchronized String filterOf(long context) {
        return contexts.get(context);
    }

    /** Runs the selected filter; "No Effect" returns its input. */
    private static Bitmap apply(long context, Bitmap input) {
        return NO_EFFECT.equals(filterOf(context)) ? input : null;
    }

    @Implementation
    protected static synchronized long native_create() {
        contexts.put(nextContext, null);
        return nextContext++;
    }

    @Implementation
    protected static synchronized void native_destroy(long context) {
        contexts.remove(context);
    }

    @Implementation
    protected static synchronized int native_setFilter(long context, String identifier, String params) {
        if (!contexts.containsKey(context) || !NO_EFFECT.equals(identifier)) {
            return -1;
        }
        contexts.put(context, identifier);
        return 0;
    }

    /** The result as the engine's RGBA buffer: "RGBA", width, height, rotation, then the pixels in
     * the bitmap's own memory order. */
    @Implementation
    protected static ByteBuffer native_processBitmap(long context, Bitmap input) {
        Bitmap out = apply(context, input);
        if (out == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(16 + out.getWidth() * out.getHeight() * 4);
        buffer.put(new byte[] {'R', 'G', 'B', 'A'}).putInt(out.getWidth()).putInt(out.getHeight()).putInt(0);
        out.copy(Bitmap.Config.ARGB_8888, false).copyPixelsToBuffer(buffer.slice());
        return buffer;
    }

    /** Reads a JPEG file (it starts with the SOI marker FF D8) and writes the result as JPEG. */
    @Implementation
    protected static int native_processFile(long context, String inputFile, String outputFile) {
        try {
            byte[] jpeg = Files.readAllBytes(Paths.get(inputFile));
            if (jpeg.length < 4 || (jpeg[0] & 255) != 0xff || (jpeg[1] & 255) != 0xd8) {
                return -1;
            }
            Bitmap out = apply(context, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            if (out == null) {
                return -1;
            }
            try (OutputStream stream = new FileOutputStream(outputFile)) {
                return out.compress(Bitmap.CompressFormat.JPEG, 95, stream) ? 0 : -1;
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /** Image buffers: "No Effect" gives back a copy of the input bytes in the engine's heap. */
    @Implementation
    protected static ByteBuffer native_processBuffer(long context, ByteBuffer input, int format, int width, int height) {
        if (!NO_EFFECT.equals(filterOf(context)) || input == null) {
            return null;
        }
        ByteBuffer copy = ShadowNativeUtil.allocate(input.remaining());
        copy.put(input.duplicate()).rewind();
        return copy;
    }
}
