/*
 * Drives the two stream processors with repeating preview frames from StandInCamera. Haze removal
 * needs an output surface of STREAM_SIZE before startStreamProcessing, passes frames to it, and
 * may be started again after deinitialize and initialize. Panorama allows start, stop and cancel
 * only from the matching state, reports an error when stopped with no frames, and otherwise
 * delivers a JPEG through its callback. stream opens the session and pumps the main and processor
 * loopers, and waitFor keeps idling the main looper until a condition holds.
 */
package com.samsung.android.sdk.camera.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.processor.CameraProcessorManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.ProcessorDevice;

/** The processors fed by a camera stream: haze removal and panorama. */
@RunWith(RobolectricTestRunner.class)
public class SCameraStreamProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * The camera and session are set by stream and closed by the tests, which is what stops the
     * repeating frames.
     */
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;

    @Test
    public void hazeStreamFramesReachTheOutputSurface() throws Exception {
        ProcessorDevice.install(app);
        SCameraHazeRemoveProcessor haze = new CameraProcessorManagerImpl(app)
                .createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_HAZE_REMOVE);
        SCameraProcessorParameter params = haze.getParameters();
        params.set(SCameraProcessor.STREAM_SIZE, new Size(640, 480));
        haze.setParameters(params);
        haze.initialize();

        try {
            // With no output surface set, startStreamProcessing throws NullPointerException.
            haze.startStreamProcessing();
            fail("streaming without an output");
        } catch (NullPointerException expected) {
        }
        try {
            // A 320x240 output does not match the 640x480 STREAM_SIZE, so it is refused with
            // IllegalArgumentException.
            haze.setOutputSurface(ImageReader.newInstance(320, 240, ImageFormat.YUV_420_888, 2).getSurface());
            fail("output of another size taken");
        } catch (IllegalArgumentException expected) {
        }
        ImageReader output = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2);
        AtomicInteger frames = new AtomicInteger();
        output.setOnImageAvailableListener(reader -> {
            // Each image is closed as soon as it is counted so the two-image reader never fills up
            // and keeps taking frames.
            reader.acquireNextImage().close();
            frames.incrementAndGet();
        }, mMain);
        haze.setOutputSurface(output.getSurface());
        haze.startStreamProcessing();

        stream(haze.getInputSurface());
        // Three frames at the output prove the stream flowed from input to output more than once.
        waitFor(() -> frames.get() >= 3);
        haze.stopStreamProcessing();
        try {
            // A second stop throws IllegalStateException, since streaming is no longer running.
            haze.stopStreamProcessing();
            fail("stopped twice");
        } catch (IllegalStateException expected) {
        }
        // The output is given back at deinitialize and can be set again; the input is released.
        Surface input = haze.getInputSurface();
        haze.deinitialize();
        // After deinitialize the input surface from before is no longer valid, so a new input
        // surface would be needed for a new stream.
        assertFalse(input.isValid());
        haze.initialize();
        haze.setOutputSurface(output.getSurface());
        haze.startStreamProcessing();
        // Closing the camera ends the repeating request before the processor is closed.
        mCamera.close();
        haze.close();
    }

    @Test
    public void panoramaStartsStopsAndCancelsOnlyFromTheRightState() throws Exception {
        ProcessorDevice.install(app);
        SCameraPanoramaProcessor panorama = new CameraProcessorManagerImpl(app)
                .createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_PANORAMA);
        SCameraProcessorParameter params = panorama.getParameters();
        params.set(SCameraProcessor.STREAM_SIZE, new Size(640, 480));
        panorama.setParameters(params);
        panorama.initialize();
        Image[] result = new Image[1];
        int[] error = {0};
        PanoramaCallback callback = new PanoramaCallback() {
            @Override
            public void onProcessCompleted(Image image) {
                result[0] = image;
            }

            @Override
            public void onError(int code) {
                error[0] = code;
            }
        };
        panorama.setEventCallback(callback, mMain);

        // From the initialized state neither stop nor cancel is allowed; only start is.
        refused(panorama::stop);
        refused(panorama::cancel);
        panorama.start();
        // Once started, a second start is refused, and after cancel the processor is back in a
        // state where cancel is refused.
        refused(panorama::start);
        panorama.cancel();
        refused(panorama::cancel);

        // Stopped without a frame: an error, after which a new start is allowed. Cleared once the
        // error waits on the main thread, the callback still gets it.
        panorama.start();
        // Stopping without frames reports an error through the callback instead of a result, and
        // the processor again accepts start.
        panorama.stop();
        StandInCamera.clearWhenQueued(() -> panorama.setEventCallback(null, null));
        assertTrue(error[0] != 0);
        // The callback is set again because the cleared one would drop the result of the next run.
        panorama.setEventCallback(callback, mMain);

        panorama.start();
        stream(panorama.getInputSurface());
        // Repeating frames are stopped before stop, so no frame arrives while the panorama is
        // finished.
        mSession.stopRepeating();
        panorama.stop();
        // Once stopped with frames, neither stop nor cancel is allowed.
        refused(panorama::stop);
        refused(panorama::cancel);
        waitFor(() -> result[0] != null);
        assertEquals(ImageFormat.JPEG, result[0].getFormat());
        // The single plane holds JPEG bytes; decoding them must give the 640-pixel stream width.
        assertEquals(640, ImageIO.read(new ByteBufferInput(result[0].getPlanes()[0])).getWidth());
        result[0].close();
        // A new start is accepted once the result has been delivered; deinitialize then follows
        // from the started state.
        panorama.start();
        mCamera.close();
        Surface input = panorama.getInputSurface();
        panorama.deinitialize();
        assertFalse(input.isValid());
        panorama.close();
    }

    /**
     * Fails the test unless call throws IllegalStateException.
     */
    private static void refused(Runnable call) {
        try {
            call.run();
            fail("call taken");
        } catch (IllegalStateException expected) {
        }
    }

    /** Lets the camera stand-in send frames to target, until some have been taken. */
    private void stream(Surface target) throws Exception {
        // Opens a session on target and sends it a repeating preview request, handled on the main
        // looper.
        mSession = StandInCamera.session(app, target, mMain);
        mCamera = mSession.getDevice();
        CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(target);
        mSession.setRepeatingRequest(builder.build(), null, mMain);
        // Five rounds of 100 ms on the main looper, each followed by running the processors' own
        // loopers, give frames time to reach them.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The processors take the frames on their own threads.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers of finished threads are skipped so idling never waits on a thread that
                // cannot run.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, sleeping 10 ms and idling the main looper for 100 ms each time,
        // then asserts the condition so a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static class ByteBufferInput extends java.io.ByteArrayInputStream {
        ByteBufferInput(Image.Plane plane) {
            // Copies the plane's remaining bytes into buf through a duplicate, so the plane
            // buffer's own position is left unchanged.
            super(new byte[plane.getBuffer().remaining()]);
            plane.getBuffer().duplicate().get(buf);
        }
    }

    /**
     * Empty bodies for the panorama events the tests ignore, so each test only implements
     * completion and error.
     */
    private abstract static class PanoramaCallback extends SCameraPanoramaProcessor.EventCallback {
        @Override
        public void onRectChanged(int x, int y) {
        }

        @Override
        public void onStitchingProgressed(int progress) {
        }

        @Override
        public void onDirectionChanged(int direction) {
        }

        @Override
        public void onLivePreviewDataStitched(android.graphics.Bitmap data) {
        }

        @Override
        public void onMaxFramesCaptured() {
        }

        @Override
        public void onMovingTooFast() {
        }
    }
}
