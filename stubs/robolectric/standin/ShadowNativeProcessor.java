// Stand-in for the device's camera engine, the native side of NativeProcessor. Each processor keeps
// its parameters, with plain defaults taken from what it is given: the first size of each size
// list, NV21 in and out, a small multi-input count range. A still request (message 64) is answered
// with event 64 carrying its input (the last input of a multi-image request, once the count is in:
// the lower bound of the range, or for low light the count announced by command 1000). Panorama
// keeps the last stream frame (message 16) between start (1000) and stop (1001) and answers stop
// with that frame as JPEG. The face detector finds no face and reports the image's size.
// Calls into one processor are serialized, as the engine locks each processor.
package standin;

import android.graphics.ImageFormat;
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters.Key;
import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = NativeProcessor.class, isInAndroidSdk = false)
public class ShadowNativeProcessor {
    private static final int MSG_ERROR = 1;
    private static final int MSG_STREAM = 16;
    private static final int MSG_STILL = 64;
    private static final int CMD_START = 1000;
    private static final int CMD_STOP = 1001;
    private static final int CMD_CANCEL = 1002;

    private static final Key<Range<Integer>> MULTI_INPUT_COUNT_RANGE =
            new Key<>("multi-input-count-range", new TypeReferenceForSDK<Range<Integer>>() {});
    /** The keys a caller may set, by name. */
    private static final Map<String, Key<?>> SETTABLE = new LinkedHashMap<>();

    static {
        for (Key<?> key : Arrays.asList(NativeProcessorParameters.CAMERA_ID,
                NativeProcessorParameters.STILL_SIZE, NativeProcessorParameters.STILL_INPUT_FORMAT,
                NativeProcessorParameters.STILL_OUTPUT_FORMAT, NativeProcessorParameters.STREAM_SIZE,
                NativeProcessorParameters.STREAM_FORMAT, new Key<>("lens-facing", int.class),
                new Key<>("sensor-orientation", int.class), new Key<>("sensor-view-angle", int[].class))) {
            SETTABLE.put(key.getName(), key);
        }
    }

    private static final AtomicLong sHandles = new AtomicLong();

    @RealObject
    private NativeProcessor mReal;

    private String mName;
    private NativeProcessorParameters mParams;
    private boolean mInitialized;
    private final List<ByteBuffer> mInputs = new ArrayList<>();
    private int mAnnounced;
    private boolean mStarted;
    private ByteBuffer mLastFrame;

    /** The engine library is always there. */
    @Implementation
    protected static boolean native_isCoreBaseLoaded() {
        return true;
    }

    /** Every processor of this engine is at its first version. */
    @Implementation
    protected static int native_getVersion(String name) {
        return 1;
    }

    @Implementation
    protected synchronized long native_setup(String name, String flattenedParams) {
        mName = name;
        mParams = new NativeProcessorParameters();
        mParams.unflatten(flattenedParams);
        List<String> settable = new ArrayList<>();
        settable.add(NativeProcessorParameters.CAMERA_ID.getName());
        mParams.set(NativeProcessorParameters.CAMERA_ID, 0);

        Size[] still = mParams.get(NativeProcessorParameters.STILL_SIZE_LIST);
        if (still != null && still.length > 0) {
            int[] formats = {ImageFormat.NV21};
            mParams.set(NativeProcessorParameters.STILL_SIZE, still[0]);
            mParams.set(NativeProcessorParameters.STILL_INPUT_FORMAT_LIST, formats);
            mParams.set(NativeProcessorParameters.STILL_OUTPUT_FORMAT_LIST, formats);
            mParams.set(NativeProcessorParameters.STILL_INPUT_FORMAT, ImageFormat.NV21);
            mParams.set(NativeProcessorParameters.STILL_OUTPUT_FORMAT, ImageFormat.NV21);
            settable.addAll(Arrays.asList("still-size", "still-input-format", "still-output-format"));
        }
        Size[] stream = mParams.get(NativeProcessorParameters.STREAM_SIZE_LIST);
        if (stream != null && stream.length > 0) {
            mParams.set(NativeProcessorParameters.STREAM_SIZE, stream[0]);
            mParams.set(NativeProcessorParameters.STREAM_FORMAT, ImageFormat.NV21);
            settable.addAll(Arrays.asList("stream-size", "stream-format"));
        }
        if (name.endsWith(".hdr")) {
            mParams.set(MULTI_INPUT_COUNT_RANGE, new Range<>(3, 3));
        } else if (name.endsWith(".dof")) {
            mParams.set(MULTI_INPUT_COUNT_RANGE, new Range<>(2, 2));
        } else if (name.endsWith(".lls")) {
            mParams.set(MULTI_INPUT_COUNT_RANGE, new Range<>(2, 4));
        } else if (name.endsWith(".panorama")) {
            settable.addAll(Arrays.asList("lens-facing", "sensor-orientation", "sensor-view-angle"));
        } else if (name.endsWith(".effect")) {
            // Kept by the Java side, but a key of this processor.
            settable.add("filter-effect");
        }
        mParams.set(NativeProcessorParameters.AVAILABLE_KEY_LIST, settable.toArray(new String[0]));
        return sHandles.incrementAndGet();
    }

    @Implementation
    protected synchronized void native_release() {
        mInitialized = false;
        dropInputs();
        mParams = null;
    }

    /** Gives the held inputs and frame back to the heap. */
    private void dropInputs() {
        for (ByteBuffer input : mInputs) {
            ShadowNativeUtil.releaseNativeHeap(input);
        }
        mInputs.clear();
        if (mLastFrame != null) {
            ShadowNativeUtil.releaseNativeHeap(mLastFrame);
            mLastFrame = null;
        }
    }

    @Implementation
    protected synchronized String native_getParameters() {
        return mParams.flatten();
    }

    /**
     * Takes the settable values; a size or format outside its list is not taken.
     */
    @Implementation
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected synchronized void native_setParameters(String flattenedParams) {
        NativeProcessorParameters given = new NativeProcessorParameters();
        given.unflatten(flattenedParams);
        for (String name : mParams.get(NativeProcessorParameters.AVAILABLE_KEY_LIST)) {
            Key key = SETTABLE.get(name);
            Object value = key == null ? null : given.get(key);
            if (value == null
                    || (name.equals("still-size") && !contains(NativeProcessorParameters.STILL_SIZE_LIST, value))
                    || (name.equals("stream-size") && !contains(NativeProcessorParameters.STREAM_SIZE_LIST, value))
                    || (name.equals("still-input-format") && !contains(NativeProcessorParameters.STILL_INPUT_FORMAT_LIST, value))
                    || (name.equals("still-output-format") && !contains(NativeProcessorParameters.STILL_OUTPUT_FORMAT_LIST, value))) {
                continue;
            }
            mParams.set(key, value);
        }
    }

    private boolean contains(Key<?> listKey, Object value) {
        Object list = mParams.get(listKey);
        if (list instanceof int[]) {
            return Arrays.stream((int[]) list).anyMatch(v -> v == (Integer) value);
        }
        return list != null && Arrays.asList((Object[]) list).contains(value);
    }

    @Implementation
    protected synchronized void native_initialize() {
        mInitialized = true;
        mAnnounced = 0;
        mStarted = false;
        dropInputs();
    }

    @Implementation
    protected synchronized void native_deinitialize() {
        mInitialized = false;
        dropInputs();
    }

    /** 0 when taken; -1 when not initialized or the message is unknown. */
    @Implementation
    protected synchronized int native_sendMessage(int what, ByteBuffer data) {
        if (!mInitialized) {
            return -1;
        }
        if (what == MSG_STREAM) {
            // A processed frame is the frame itself; panorama keeps the latest one while started.
            if (mName.endsWith(".panorama") && mStarted) {
                dropInputs();
                mLastFrame = copy(data);
            }
            return 0;
        } else if (what != MSG_STILL) {
            return -1;
        }
        Range<Integer> range = mParams.get(MULTI_INPUT_COUNT_RANGE);
        if (range == null) {
            post(MSG_STILL, 0, 0, copy(data));
            return 0;
        }
        mInputs.add(copy(data));
        int expected = mName.endsWith(".lls") ? mAnnounced : range.getLower();
        if (mInputs.size() >= expected) {
            ByteBuffer result = mInputs.remove(mInputs.size() - 1);
            dropInputs();
            post(MSG_STILL, 0, 0, result);
        }
        return 0;
    }

    @Implementation
    protected synchronized int native_sendCommand(int cmd, int arg1, int arg2) {
        if (!mInitialized) {
            return -1;
        }
        if (cmd == CMD_START && mName.endsWith(".lls")) {
            mAnnounced = arg1;
            dropInputs();
        } else if (cmd == CMD_START && mName.endsWith(".panorama")) {
            mStarted = true;
            dropInputs();
        } else if (cmd == CMD_STOP && mName.endsWith(".panorama")) {
            mStarted = false;
            Size size = mParams.get(NativeProcessorParameters.STREAM_SIZE);
            if (mLastFrame == null) {
                post(MSG_ERROR, MSG_ERROR, 0, null);
            } else {
                post(MSG_STILL, size.getWidth(), size.getHeight(), toJpeg(mLastFrame, size));
            }
            mLastFrame = null;
        } else if (cmd == CMD_CANCEL && mName.endsWith(".panorama")) {
            mStarted = false;
            dropInputs();
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Face detection: nine ints (width, height, number of faces, face rectangle, skin tone range)
     * in the engine's heap. A JPEG without a given size is measured from its frame header.
     */
    @Implementation
    protected synchronized ByteBuffer native_sendData(int what, ByteBuffer in, int width, int height, int format) {
        if (format == ImageFormat.JPEG && (width == 0 || height == 0)) {
            int[] size = jpegSize(in);
            width = size[0];
            height = size[1];
        }
        ByteBuffer out = ShadowNativeUtil.allocate(9 * 4).order(ByteOrder.nativeOrder());
        out.putInt(width).putInt(height);
        out.rewind();
        return out;
    }

    /** Width and height from the first start-of-frame segment. */
    private static int[] jpegSize(ByteBuffer jpeg) {
        int pos = 2;
        while (pos + 9 < jpeg.limit()) {
            int marker = jpeg.get(pos + 1) & 0xff;
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                return new int[] {jpeg.getShort(pos + 7) & 0xffff, jpeg.getShort(pos + 5) & 0xffff};
            }
            pos += 2 + (jpeg.getShort(pos + 2) & 0xffff);
        }
        return new int[] {0, 0};
    }

    private static ByteBuffer copy(ByteBuffer data) {
        ByteBuffer source = data.duplicate();
        source.rewind();
        ByteBuffer out = ShadowNativeUtil.allocate(source.remaining());
        out.put(source);
        out.rewind();
        return out;
    }

    private static ByteBuffer toJpeg(ByteBuffer nv21, Size size) {
        BufferedImage image = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, size.getWidth(), size.getHeight(),
                ShadowNativeUtil.nv21ToArgb(nv21, size.getWidth(), size.getHeight()), 0, size.getWidth());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException("JPEG encoding failed", e);
        }
        ShadowNativeUtil.releaseNativeHeap(nv21);
        ByteBuffer out = ShadowNativeUtil.allocate(jpeg.size());
        out.put(jpeg.toByteArray());
        out.rewind();
        return out;
    }

    private void post(int what, int arg1, int arg2, ByteBuffer data) {
        ReflectionHelpers.callInstanceMethod(mReal, "postEventFromNative",
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, arg2), ClassParameter.from(ByteBuffer.class, data));
    }
}
