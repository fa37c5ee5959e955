// Stand-in for the phone's camera hardware under Robolectric: what the back camera sees (a picture
// chosen by a run or test), the frames it makes of it for an ImageReader, the result metadata of
// each capture and the camera's fixed description. The shadows beside it (manager, device, image
// reader, metadata, texture view) route the platform camera2 calls here.
package standin;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class CameraStandIn {

    static final String BACK_CAMERA_ID = "0";
    private static final int GREY = 0xFF808080;
    private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {640, 480}};

    // The picture and the last request belong to one application: a new test (a new application)
    // starts again from the grey picture.
    private static Application sApplication;
    private static int[] sScene;
    private static int sSceneWidth;
    private static int sSceneHeight;
    private static CaptureRequest sLastRequest;
    private static final Map<String, Frame> sFrames = new HashMap<String, Frame>();
    // Metadata tags by key name; kept for the whole process, as the platform keys cache them.
    private static final Map<String, Integer> sTags = new HashMap<String, Integer>();

    private CameraStandIn() {
    }

    /** What the camera sees from now on; null gives the plain grey picture again. */
    public static synchronized void setScene(Bitmap picture) {
        checkApplication();
        sFrames.clear();
        if (picture == null) {
            sScene = new int[] {GREY};
            sSceneWidth = 1;
            sSceneHeight = 1;
        } else {
            sSceneWidth = picture.getWidth();
            sSceneHeight = picture.getHeight();
            sScene = new int[sSceneWidth * sSceneHeight];
            picture.getPixels(sScene, 0, sSceneWidth, 0, 0, sSceneWidth, sSceneHeight);
        }
    }

    /** The last platform request submitted to a capture session, or null. */
    public static synchronized CaptureRequest lastRequest() {
        checkApplication();
        return sLastRequest;
    }

    static synchronized void submitted(CaptureRequest request) {
        checkApplication();
        sLastRequest = request;
    }

    private static void checkApplication() {
        Application application = RuntimeEnvironment.getApplication();
        if (application != sApplication) {
            sApplication = application;
            sLastRequest = null;
            setScene(null);
        }
    }

    static synchronized int tag(String keyName) {
        Integer tag = sTags.get(keyName);
        if (tag == null) {
            // Tags are numbered 1, 2, 3 and so on in the order names are first asked for in this
            // process, unlike the platform, whose camera metadata tags are fixed numbers.
            tag = sTags.size() + 1;
            sTags.put(keyName, tag);
        }
        return tag;
    }

    /** The back camera: facing back, with a flash unit, YUV/JPEG/preview streams at three sizes. */
    static CameraCharacteristics backCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new android.util.SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.2f});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        // Stream formats as the hardware lists them: 0x23 YUV_420_888, 0x21 BLOB (JPEG), 0x22 preview.
        int[] formats = {0x23, 0x21, 0x22};
        StreamConfiguration[] configurations = new StreamConfiguration[formats.length * SIZES.length];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[configurations.length];
        for (int i = 0; i < configurations.length; i++) {
            int[] size = SIZES[i % SIZES.length];
            int format = formats[i / SIZES.length];
            configurations[i] = new StreamConfiguration(format, size[0], size[1], false);
            durations[i] = new StreamConfigurationDuration(format, size[0], size[1], 100000000L);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                configurations, durations, new StreamConfigurationDuration[0], null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, false));
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CHARACTERISTICS_KEYS, tags(
                CameraCharacteristics.LENS_FACING, CameraCharacteristics.FLASH_INFO_AVAILABLE,
                CameraCharacteristics.SENSOR_ORIENTATION, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_REQUEST_KEYS, tags(
                CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.FLASH_MODE));
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_RESULT_KEYS, tags(
                CaptureResult.CONTROL_MODE, CaptureResult.CONTROL_AE_MODE, CaptureResult.CONTROL_AF_MODE,
                CaptureResult.FLASH_MODE, CaptureResult.SENSOR_TIMESTAMP));
        return characteristics;
    }

    private static int[] tags(Object... keys) {
        int[] tags = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            tags[i] = tag(keys[i] instanceof CaptureRequest.Key ? ((CaptureRequest.Key<?>) keys[i]).getName()
                    : keys[i] instanceof CaptureResult.Key ? ((CaptureResult.Key<?>) keys[i]).getName()
                    : ((CameraCharacteristics.Key<?>) keys[i]).getName());
        }
        return tags;
    }

    /** The metadata the camera reports for one capture of request. */
    static TotalCaptureResult result(CaptureRequest request, int sequenceId, long frameNumber, long timestamp) {
        TotalCaptureResult result = new TotalCaptureResult(BACK_CAMERA_ID, new CameraMetadataNative(), request,
                sequenceId, frameNumber, null, -1, new PhysicalCaptureResultInfo[0]);
        CameraMetadataNative values = ReflectionHelpers.getField(result, "mResults");
        values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        // The camera reports the modes it used, which are those its request asked for.
        values.set(CaptureResult.CONTROL_MODE, request.get(CaptureRequest.CONTROL_MODE));
        values.set(CaptureResult.CONTROL_AE_MODE, request.get(CaptureRequest.CONTROL_AE_MODE));
        values.set(CaptureResult.CONTROL_AF_MODE, request.get(CaptureRequest.CONTROL_AF_MODE));
        values.set(CaptureResult.FLASH_MODE, request.get(CaptureRequest.FLASH_MODE));
        return result;
    }

    /** A frame of the current picture for an image reader of this size and format. */
    static synchronized Frame frame(int width, int height, int format) {
        checkApplication();
        String key = width + "x" + height + "/" + format;
        Frame frame = sFrames.get(key);
        if (frame == null) {
            int[] argb = scale(width, height);
            if (format == ImageFormat.YUV_420_888) {
                frame = yuv(argb, width, height);
            } else if (format == ImageFormat.JPEG) {
                frame = new Frame(new byte[][] {jpeg(argb, width, height)}, new int[] {0}, new int[] {0});
            } else {
                // Opaque formats (preview, private) have no CPU-readable planes.
                frame = new Frame(new byte[0][], new int[0], new int[0]);
            }
            sFrames.put(key, frame);
        }
        return frame;
    }

    /** The picture scaled to width x height, each pixel taken from the nearest picture pixel. */
    private static int[] scale(int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sy = (int) ((2L * y + 1) * sSceneHeight / (2L * height));
            for (int x = 0; x < width; x++) {
                int sx = (int) ((2L * x + 1) * sSceneWidth / (2L * width));
                argb[y * width + x] = sScene[sy * sSceneWidth + sx];
            }
        }
        return argb;
    }

    /** Full-range BT.601 Y, U and V planes, chroma averaged over each 2x2 block. */
    private static Frame yuv(int[] argb, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[chromaWidth * chromaHeight];
        byte[] v = new byte[chromaWidth * chromaHeight];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            y[i] = clamp(0.299 * red(c) + 0.587 * green(c) + 0.114 * blue(c));
        }
        for (int cy = 0; cy < chromaHeight; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                double r = 0, g = 0, b = 0;
                int n = 0;
                for (int py = 2 * cy; py < Math.min(2 * cy + 2, height); py++) {
                    for (int px = 2 * cx; px < Math.min(2 * cx + 2, width); px++) {
                        int c = argb[py * width + px];
                        r += red(c);
                        g += green(c);
                        b += blue(c);
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                u[cy * chromaWidth + cx] = clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
                v[cy * chromaWidth + cx] = clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
            }
        }
        return new Frame(new byte[][] {y, u, v}, new int[] {width, chromaWidth, chromaWidth}, new int[] {1, 1, 1});
    }

    private static byte[] jpeg(int[] argb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException("JPEG encoding failed", e);
        }
        return out.toByteArray();
    }

    private static int red(int c) {
        return (c >> 16) & 0xFF;
    }

    private static int green(int c) {
        return (c >> 8) & 0xFF;
    }

    private static int blue(int c) {
        return c & 0xFF;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    /** The plane data of one frame; each image gets its own copy of it. */
    static final class Frame {
        private final byte[][] mData;
        private final int[] mRowStrides;
        private final int[] mPixelStrides;

        Frame(byte[][] data, int[] rowStrides, int[] pixelStrides) {
            mData = data;
            mRowStrides = rowStrides;
            mPixelStrides = pixelStrides;
        }

        Image.Plane[] planes() {
            Image.Plane[] planes = new Image.Plane[mData.length];
            for (int i = 0; i < planes.length; i++) {
                planes[i] = new Plane(ByteBuffer.wrap(mData[i].clone()), mRowStrides[i], mPixelStrides[i]);
            }
            return planes;
        }
    }

    /** An image plane over a buffer; the device jar's image stand-in uses it too. */
    public static final class Plane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;
        private final int mPixelStride;

        public Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            mBuffer = buffer;
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}
