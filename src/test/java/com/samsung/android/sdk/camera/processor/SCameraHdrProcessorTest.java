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

@RunWith(RobolectricTestRunner.class)
public class SCameraHdrProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Image[] mResult = new Image[1];

    @Test
    public void requestOfCameraImagesCompletesWithImageOfInputSize() throws Exception {
        ProcessorDevice.install(app);
        SCameraHdrProcessor hdr = new CameraProcessorManagerImpl(app)
                .createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_HDR);
        SCameraProcessorParameter params = hdr.getParameters();
        params.set(SCameraProcessor.STILL_SIZE, new Size(640, 480));
        hdr.setParameters(params);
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

        List<Image> shots = shoot(640, 480, count.getLower());
        try {
            hdr.requestMultiProcess(shots.subList(0, 1));
            fail("too few images taken");
        } catch (IllegalArgumentException expected) {
        }
        hdr.requestMultiProcess(shots);
        for (int i = 0; i < 500 && mResult[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Image result = mResult[0];
        assertNotNull(result);
        assertEquals(640, result.getWidth());
        assertEquals(480, result.getHeight());
        assertEquals(ImageFormat.YUV_420_888, result.getFormat());
        result.close();
        hdr.close();
    }

    /** Still images of the camera stand-in, taken in one burst. */
    private List<Image> shoot(int width, int height, int count) throws Exception {
        ImageReader reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, count);
        Handler handler = new Handler(Looper.getMainLooper());
        CameraCaptureSession session = StandInCamera.session(app, reader.getSurface(), handler);
        CaptureRequest.Builder builder = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        builder.addTarget(reader.getSurface());
        session.captureBurst(Collections.nCopies(count, builder.build()), null, handler);
        shadowOf(Looper.getMainLooper()).idle();
        List<Image> images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            images.add(reader.acquireNextImage());
        }
        session.getDevice().close();
        return images;
    }
}
