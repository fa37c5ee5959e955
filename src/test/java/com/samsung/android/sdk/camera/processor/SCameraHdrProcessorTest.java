/*
 * Feeds camera images taken with StandInCamera into the still processors and checks that each
 * result reaches its event callback. Each processor follows the same order: getParameters, set
 * STILL_SIZE, setParameters, initialize, setEventCallback, then a request, and finally close. The
 * shoot helper captures a YUV_420_888 burst into an ImageReader and returns the acquired images.
 * initialize sizes that burst from the lower bound of MULTI_INPUT_COUNT_RANGE.
 */
package com.samsung.android.sdk.camera.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.processor.CameraProcessorManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ProcessorDevice;

/** The still processors: HDR, and depth of field, low light and haze removal. */
@RunWith(RobolectricTestRunner.class)
public class SCameraHdrProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared result slot; the anonymous callbacks write into it and the depth-of-field test resets
     * it between processors.
     */
    private final Image[] mResult = new Image[1];

    @Test
    public void requestOfCameraImagesCompletesWithImageOfInputSize() throws Exception {
        ProcessorDevice.install(app);
        SCameraHdrProcessor hdr = new CameraProcessorManagerImpl(app)
                .createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_HDR);
        SCameraProcessorParameter params = hdr.getParameters();
        params.set(SCameraProcessor.STILL_SIZE, new Size(640, 480));
        hdr.setParameters(params);
        // The range is read back after setParameters, so its lower bound is the count that
        // processor accepts for 640x480 stills.
        Range<Integer> count = hdr.getParameters().get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
        hdr.initialize();
        hdr.setEventCallback(new SCameraHdrProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(Image image) {
                mResult[0] = image;
            }

            @Override
            public void onError(int code) {
                fail("error " + code);
            }
        }, null);

        // The burst holds exactly the minimum count, so it is accepted while a single image below
        // is refused.
        List<Image> shots = shoot(640, 480, count.getLower());
        try {
            // One image is below the minimum, so the request must throw IllegalArgumentException;
            // this only holds while the range's lower bound is above 1.
            hdr.requestMultiProcess(shots.subList(0, 1));
            fail("too few images taken");
        } catch (IllegalArgumentException expected) {
        }
        hdr.requestMultiProcess(shots);
        // After this returns the result must be in mResult, so the callback has to run before it
        // is cleared.
        StandInCamera.clearWhenQueued(() -> hdr.setEventCallback(null, null));

        Image result = mResult[0];
        assertNotNull(result);
        assertEquals(640, result.getWidth());
        assertEquals(480, result.getHeight());
        // The result keeps the YUV_420_888 format of the input images as well as their 640x480
        // size.
        assertEquals(ImageFormat.YUV_420_888, result.getFormat());
        // The result is closed before the processor to hand its buffer back.
        result.close();
        hdr.close();
    }

    @Test
    public void depthOfFieldLowLightAndHazeResultsReachTheCallbackSetWhenTheyCame() throws Exception {
        ProcessorDevice.install(app);
        CameraProcessorManagerImpl manager = new CameraProcessorManagerImpl(app);

        SCameraDepthOfFieldProcessor dof = manager.createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_DEPTH_OF_FIELD);
        List<Image> shots = initialize(dof);
        // This callback also receives an int alongside the image; the test ignores it.
        dof.setEventCallback(new SCameraDepthOfFieldProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(Image image, int info) {
                mResult[0] = image;
            }

            @Override
            public void onError(int code) {
                fail("error " + code);
            }
        }, null);
        dof.requestMultiProcess(shots);
        StandInCamera.clearWhenQueued(() -> dof.setEventCallback(null, null));
        assertNotNull(mResult[0]);
        // Cleared so the next assertNotNull proves the next processor delivered its own image.
        mResult[0] = null;
        dof.close();

        SCameraLowLightProcessor lls = manager.createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_LOW_LIGHT);
        shots = initialize(lls);
        lls.setEventCallback(new SCameraLowLightProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(Image image) {
                mResult[0] = image;
            }

            @Override
            public void onError(int code) {
                fail("error " + code);
            }
        }, null);
        lls.requestMultiProcess(shots);
        StandInCamera.clearWhenQueued(() -> lls.setEventCallback(null, null));
        assertNotNull(mResult[0]);
        mResult[0] = null;
        lls.close();

        // Haze removal is set up by hand because it takes a single image through requestProcess
        // rather than a burst, so the initialize helper's MULTI_INPUT_COUNT_RANGE read is not
        // used.
        SCameraHazeRemoveProcessor haze = manager.createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_HAZE_REMOVE);
        SCameraProcessorParameter params = haze.getParameters();
        params.set(SCameraProcessor.STILL_SIZE, new Size(640, 480));
        haze.setParameters(params);
        haze.initialize();
        haze.setEventCallback(new SCameraHazeRemoveProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(Image image) {
                mResult[0] = image;
            }

            @Override
            public void onError(int code) {
                fail("error " + code);
            }
        }, null);
        haze.requestProcess(shoot(640, 480, 1).get(0));
        StandInCamera.clearWhenQueued(() -> haze.setEventCallback(null, null));
        assertNotNull(mResult[0]);
        haze.close();
    }

    /** Initializes processor for stills of 640x480 and takes as many as it asks for. */
    private List<Image> initialize(SCameraProcessor processor) throws Exception {
        SCameraProcessorParameter params = processor.getParameters();
        params.set(SCameraProcessor.STILL_SIZE, new Size(640, 480));
        processor.setParameters(params);
        processor.initialize();
        return shoot(640, 480, processor.getParameters().get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE).getLower());
    }

    /** Still images of the camera stand-in, taken in one burst. */
    private List<Image> shoot(int width, int height, int count) throws Exception {
        // maxImages equals count so every image of the burst can be held at once; fewer would make
        // acquireNextImage fail before the loop ends.
        ImageReader reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, count);
        Handler handler = new Handler(Looper.getMainLooper());
        CameraCaptureSession session = StandInCamera.session(app, reader.getSurface(), handler);
        CaptureRequest.Builder builder = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        builder.addTarget(reader.getSurface());
        // One request per image, captured as a single burst on the main-looper handler.
        session.captureBurst(Collections.nCopies(count, builder.build()), null, handler);
        // Idling the main looper runs the queued capture work so the images are in the reader
        // before they are acquired.
        shadowOf(Looper.getMainLooper()).idle();
        List<Image> images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            images.add(reader.acquireNextImage());
        }
        // The camera device is closed once the images are acquired, and the looper idled again so
        // the close runs before returning.
        session.getDevice().close();
        shadowOf(Looper.getMainLooper()).idle();
        return images;
    }
}
