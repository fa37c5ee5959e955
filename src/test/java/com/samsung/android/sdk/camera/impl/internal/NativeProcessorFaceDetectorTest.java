/*
 * Checks that NativeProcessorFaceDetector returns a non-null result for a Bitmap and for a JPEG
 * file path, and that it rejects images with IllegalStateException once closed.
 */
package com.samsung.android.sdk.camera.impl.internal;

import static org.junit.Assert.assertNotNull;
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
    public void answersForABitmapAndAFileUntilClosed() throws Exception {
        NativeProcessorFaceDetector detector = new NativeProcessorFaceDetector();
        detector.initialize();
        // A second initialize on the same detector is expected not to throw, so callers may repeat
        // it.
        detector.initialize();
        assertNotNull(detector.processImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));

        File jpeg = File.createTempFile("face", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The path overload reads the image from disk, so the temporary JPEG must be written
        // before this call and deleted only after it.
        assertNotNull(detector.processImage(jpeg.getPath()));
        jpeg.delete();

        detector.close();
        // After close, processImage must throw IllegalStateException; returning a result or null
        // would reach fail.
        try {
            detector.processImage(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
            fail("closed detector answered");
        } catch (IllegalStateException expected) {
        }
    }
}
