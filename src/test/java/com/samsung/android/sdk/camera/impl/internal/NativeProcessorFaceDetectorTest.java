package com.samsung.android.sdk.camera.impl.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NativeProcessorFaceDetectorTest {
    @Test
    public void reportsTheImageSizeAndNoFace() throws Exception {
        NativeProcessorFaceDetector detector = new NativeProcessorFaceDetector();
        detector.initialize();
        detector.initialize();
        NativeProcessorFaceDetector.FaceInfo info =
                detector.processImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertEquals(40, info.mWidth);
        assertEquals(30, info.mHeight);
        assertEquals(0, info.mFaceNum);

        File jpeg = File.createTempFile("face", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        info = detector.processImage(jpeg.getPath());
        assertEquals(64, info.mWidth);
        assertEquals(48, info.mHeight);
        jpeg.delete();

        detector.close();
        try {
            detector.processImage(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
            fail("closed detector answered");
        } catch (IllegalStateException expected) {
        }
    }
}
