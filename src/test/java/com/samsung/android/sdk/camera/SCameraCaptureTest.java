/*
 * Drives the SDK capture path end to end under Robolectric, checking frames, callback order and
 * result values. openSession initializes SCamera, picks the back-facing camera, opens it and
 * configures a normal or constrained high-speed session. It advances the paused main looper after
 * each asynchronous step so the callback has filled its holder before the value is read. Every
 * callback in this class posts to the one main-looper Handler, so nothing is delivered until idle
 * lets virtual time pass. mPrepared is filled by the session callback inside openSession and read
 * later by a test.
 */
package com.samsung.android.sdk.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SCameraCaptureTest {

    /**
     * The main looper is paused under Robolectric, so work posted here runs only when idle
     * advances it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Each onSurfacePrepared call as its session and surface. */
    private final List<Object> mPrepared = new ArrayList<Object>();

    private static void idle(long millis) {
        // idleFor runs every task due within the given virtual time, so idle(0) runs only what is
        // already due and delayed frames stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the back camera through SCamera and configures a session with these outputs. */
    private SCameraCaptureSession openSession(List<Surface> outputs, boolean highSpeed) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SCamera sCamera = new SCamera();
        sCamera.initialize(context);
        SCameraManager manager = sCamera.getSCameraManager();
        // If more than one camera faces back, the last one listed wins; if none does, backId stays
        // null and null is passed to openCamera.
        String backId = null;
        for (String id : manager.getCameraIdList()) {
            if (manager.getCameraCharacteristics(id).get(SCameraCharacteristics.LENS_FACING)
                    == CameraMetadata.LENS_FACING_BACK) {
                backId = id;
            }
        }
        // One-element arrays let the anonymous callbacks hand a value out, because locals captured
        // by them must be effectively final.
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
        // Without this step onOpened is still queued and device[0] is null on the next line.
        idle(0);
        final SCameraCaptureSession[] session = new SCameraCaptureSession[1];
        SCameraCaptureSession.StateCallback callback = new SCameraCaptureSession.StateCallback() {
            public void onConfigured(SCameraCaptureSession s) {
                session[0] = s;
            }

            public void onConfigureFailed(SCameraCaptureSession s) {
            }

            public void onSurfacePrepared(SCameraCaptureSession s, Surface surface) {
                // Stored as a flat session, surface pair so a test can compare the list directly
                // against Arrays.asList(session, surface).
                mPrepared.add(s);
                mPrepared.add(surface);
            }
        };
        if (highSpeed) {
            device[0].createConstrainedHighSpeedCaptureSession(outputs, callback, mHandler);
        } else {
            device[0].createCaptureSession(outputs, callback, mHandler);
        }
        // session[0] stays null if configuration fails, because onConfigureFailed records nothing.
        idle(0);
        return session[0];
    }

    @Test
    public void repeatingRequestDeliversFramesOfThePicture() throws Exception {
        // Left half black, right half white.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[40 * 20];
        for (int i = 0; i < pixels.length; i++) {
            // i % 40 is the column, so columns 0 to 19 are opaque black and 20 to 39 opaque white.
            pixels[i] = (i % 40 < 20) ? 0xFF000000 : 0xFFFFFFFF;
        }
        picture.setPixels(pixels, 0, 40, 0, 0, 40, 20);
        CameraStandIn.setScene(picture);

        // The reader is 64x32 while the picture is 40x20, and the later assertions expect the
        // picture stretched over the whole frame.
        ImageReader reader = ImageReader.newInstance(64, 32, ImageFormat.YUV_420_888, 2);
        final List<byte[]> lumas = new ArrayList<byte[]>();
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            public void onImageAvailable(ImageReader r) {
                Image image = r.acquireLatestImage();
                ByteBuffer y = image.getPlanes()[0].getBuffer();
                byte[] luma = new byte[y.remaining()];
                y.get(luma);
                lumas.add(luma);
                // Closing returns the buffer to the reader; with at most two images, unclosed ones
                // would stop further deliveries.
                image.close();
            }
        }, mHandler);
        SCameraCaptureSession session = openSession(Collections.singletonList(reader.getSurface()), false);
        SCaptureRequest.Builder builder = session.getDevice().createCaptureRequest(SCameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(reader.getSurface());
        session.setRepeatingRequest(builder.build(), null, mHandler);

        // The frame count depends on how much virtual time passes here, so changing 250 changes
        // the expected 3.
        idle(250);
        assertEquals(3, lumas.size());
        byte[] luma = lumas.get(2);
        assertEquals(64 * 32, luma.length);
        // Y plane index is row * 64 + column: row 10, column 5 gives 645 in the black half and
        // column 60 gives 700 in the white half; 255 is cast because Java bytes are signed.
        assertEquals(0, luma[10 * 64 + 5]);
        assertEquals((byte) 255, luma[10 * 64 + 60]);
    }

    /** Writes each callback as "event request-index frame" into the events list. */
    private static SCameraCaptureSession.CaptureCallback recorder(final List<SCaptureRequest> requests,
            final List<String> events) {
        // Each event names the request by its position in the list, which is -1 for a request not
        // in it.
        return new SCameraCaptureSession.CaptureCallback() {
            public void onCaptureStarted(SCameraCaptureSession session, SCaptureRequest request, long timestamp,
                    long frameNumber) {
                events.add("started " + requests.indexOf(request) + " " + frameNumber);
            }

            public void onCaptureCompleted(SCameraCaptureSession session, SCaptureRequest request,
                    STotalCaptureResult result) {
                // A completed result must point at the very request object submitted and carry no
                // partial results.
                assertSame(request, result.getRequest());
                assertTrue(result.getPartialResults().isEmpty());
                events.add("completed " + requests.indexOf(request) + " flash " + result.get(SCaptureResult.FLASH_MODE)
                        + " af " + result.get(SCaptureResult.CONTROL_AF_MODE));
            }

            public void onCaptureSequenceCompleted(SCameraCaptureSession session, int sequenceId, long frameNumber) {
                events.add("sequence " + sequenceId + " " + frameNumber);
            }
        };
    }

    @Test
    public void requestsReachTheCallbacksInOrderUntilTheSessionCloses() throws Exception {
        ImageReader reader = ImageReader.newInstance(32, 16, ImageFormat.JPEG, 2);
        SCameraCaptureSession session = openSession(Collections.singletonList(reader.getSurface()), false);
        // onSurfacePrepared is posted, so the idle below is needed before mPrepared holds the
        // pair.
        session.prepare(reader.getSurface());
        idle(0);
        assertEquals(Arrays.asList(session, reader.getSurface()), mPrepared);
        SCaptureRequest.Builder builder = session.getDevice().createCaptureRequest(SCameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(reader.getSurface());
        builder.set(SCaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
        builder.set(SCaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        // The built request keeps TORCH even though the builder is set to OFF afterwards, which is
        // why request 0 reports flash 2 and request 1 flash 0.
        SCaptureRequest torch = builder.build();
        builder.set(SCaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        List<SCaptureRequest> requests = Arrays.asList(torch, builder.build());
        List<String> events = new ArrayList<String>();

        // captureBurst returns the sequence id that onCaptureSequenceCompleted later reports
        // together with the sequence's last frame number.
        int burst = session.captureBurst(requests, recorder(requests, events), mHandler);
        idle(0);
        // Frame numbers count from 0 in this session, so the two burst requests get frames 0 and 1
        // and the sequence ends on frame 1.
        assertEquals(Arrays.asList("started 0 0", "completed 0 flash 2 af 1", "started 1 1", "completed 1 flash 0 af 1",
                "sequence " + burst + " 1"), events);
        // A JPEG begins with the start-of-image marker bytes FF D8.
        Image jpeg = reader.acquireNextImage();
        ByteBuffer data = jpeg.getPlanes()[0].getBuffer();
        assertEquals((byte) 0xFF, data.get(0));
        assertEquals((byte) 0xD8, data.get(1));

        events.clear();
        // Frame numbers continue after the burst, so the repeating request's frames are 2 and 3.
        int repeating = session.setRepeatingRequest(torch, recorder(requests, events), mHandler);
        idle(150);
        session.stopRepeating();
        // The long idle after stopRepeating shows no frame follows; the sequence closes on the
        // last delivered frame, 3.
        idle(500);
        assertEquals(Arrays.asList("started 0 2", "completed 0 flash 2 af 1", "started 0 3", "completed 0 flash 2 af 1",
                "sequence " + repeating + " 3"), events);

        session.close();
        try {
            // Any request on a closed session must throw IllegalStateException.
            session.capture(torch, null, mHandler);
            fail("a closed session took a request");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void highSpeedRequestListMapsBackToSdkRequests() throws Exception {
        ImageReader reader = ImageReader.newInstance(32, 16, ImageFormat.YUV_420_888, 4);
        SCameraConstrainedHighSpeedCaptureSession session = (SCameraConstrainedHighSpeedCaptureSession)
                openSession(Collections.singletonList(reader.getSurface()), true);
        SCaptureRequest.Builder builder = session.getDevice().createCaptureRequest(SCameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(reader.getSurface());
        builder.set(SCaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(120, 120));
        SCaptureRequest request = builder.build();

        // The list length follows the target rate: 120 gives 4 here and 240 gives 8 below, rate /
        // 30 in both cases.
        List<SCaptureRequest> requests = session.createHighSpeedRequestList(request);
        assertEquals(4, requests.size());
        // The first listed request shares the settings object of the input request rather than
        // holding its own.
        assertSame(request.mSettings, requests.get(0).mSettings);
        assertEquals(new Range<Integer>(120, 120), requests.get(3).mSettings.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        List<String> events = new ArrayList<String>();
        int burst = session.captureBurst(requests, recorder(requests, events), mHandler);
        idle(0);
        // Each request logs a started and a completed event, so index 6 is the start of the fourth
        // request (index 3), and index 8 is the sequence event after all four pairs.
        assertEquals("started 3 3", events.get(6));
        assertEquals("sequence " + burst + " 3", events.get(8));
        builder.set(SCaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(240, 240));
        assertEquals(8, session.createHighSpeedRequestList(builder.build()).size());
    }
}
