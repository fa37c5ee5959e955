package com.samsung.android.sdk.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SCameraCaptureTest {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the back camera through SCamera and configures a session with these outputs. */
    private SCameraCaptureSession openSession(List<Surface> outputs) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SCamera sCamera = new SCamera();
        sCamera.initialize(context);
        SCameraManager manager = sCamera.getSCameraManager();
        String backId = null;
        for (String id : manager.getCameraIdList()) {
            if (manager.getCameraCharacteristics(id).get(SCameraCharacteristics.LENS_FACING)
                    == CameraMetadata.LENS_FACING_BACK) {
                backId = id;
            }
        }
        final SCameraDevice[] device = new SCameraDevice[1];
        manager.openCamera(backId, new SCameraDevice.StateCallback() {
            public void onOpened(SCameraDevice camera) {
                device[0] = camera;
            }

            public void onDisconnected(SCameraDevice camera) {
            }

            public void onError(SCameraDevice camera, int error) {
            }
        }, mHandler);
        idle(0);
        final SCameraCaptureSession[] session = new SCameraCaptureSession[1];
        device[0].createCaptureSession(outputs, new SCameraCaptureSession.StateCallback() {
            public void onConfigured(SCameraCaptureSession s) {
                session[0] = s;
            }

            public void onConfigureFailed(SCameraCaptureSession s) {
            }
        }, mHandler);
        idle(0);
        return session[0];
    }

    @Test
    public void repeatingRequestDeliversFramesOfThePicture() throws Exception {
        // Left half black, right half white.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[40 * 20];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % 40 < 20) ? 0xFF000000 : 0xFFFFFFFF;
        }
        picture.setPixels(pixels, 0, 40, 0, 0, 40, 20);
        CameraStandIn.setScene(picture);

        ImageReader reader = ImageReader.newInstance(64, 32, ImageFormat.YUV_420_888, 2);
        final List<byte[]> lumas = new ArrayList<byte[]>();
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            public void onImageAvailable(ImageReader r) {
                Image image = r.acquireLatestImage();
                ByteBuffer y = image.getPlanes()[0].getBuffer();
                byte[] luma = new byte[y.remaining()];
                y.get(luma);
                lumas.add(luma);
                image.close();
            }
        }, mHandler);
        SCameraCaptureSession session = openSession(Collections.singletonList(reader.getSurface()));
        SCaptureRequest.Builder builder = session.getDevice().createCaptureRequest(SCameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(reader.getSurface());
        session.setRepeatingRequest(builder.build(), null, mHandler);

        idle(250);
        assertEquals(3, lumas.size());
        byte[] luma = lumas.get(2);
        assertEquals(64 * 32, luma.length);
        assertEquals(0, luma[10 * 64 + 5]);
        assertEquals((byte) 255, luma[10 * 64 + 60]);
    }
}
