/*
 * Runs SCameraGifProcessor end to end: three 64x48 bitmaps go in through requestMultiProcess, the
 * encoded bytes come back through the event callback, and ImageIO decodes them to check frame
 * count, frame size and pixel colours. A second test checks that setParameters refuses
 * out-of-range values without changing the stored ones. It also checks that requestMultiProcess
 * refuses a frame whose size differs from STILL_SIZE.
 */
package com.samsung.android.sdk.camera.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.processor.CameraProcessorManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class SCameraGifProcessorTest {
    /**
     * A one-element array lets the anonymous callback store the result where the test reads it
     * afterwards.
     */
    private final byte[][] mGif = new byte[1][];

    @Test
    public void threeBitmapsMakeAGifOfThreeFrames() throws Exception {
        SCameraGifProcessor gif = new CameraProcessorManagerImpl(RuntimeEnvironment.getApplication())
                .createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_GIF);
        SCameraProcessorParameter params = gif.getParameters();
        // The size is set before initialize and must match the 64x48 bitmaps that frame builds, or
        // the request would be refused as in the second test.
        params.set(SCameraProcessor.STILL_SIZE, new Size(64, 48));
        gif.setParameters(params);
        gif.initialize();
        gif.setEventCallback(new SCameraGifProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(byte[] data) {
                mGif[0] = data;
            }

            @Override
            public void onError(int code) {
                fail("error " + code);
            }
        }, null);

        List<Bitmap> frames = Arrays.asList(frame(Color.RED), frame(Color.GREEN), frame(Color.BLUE));
        gif.requestMultiProcess(frames);
        // Once this returns, the test expects the bytes in mGif, so the callback has to run before
        // it is cleared.
        StandInCamera.clearWhenQueued(() -> gif.setEventCallback(null, null));
        gif.close();
        assertNotNull(mGif[0]);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(mGif[0]))) {
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream for the count, so there must be
            // exactly one frame per bitmap.
            assertEquals(3, reader.getNumImages(true));
            // One expected centre colour per frame, in the order the bitmaps were passed, compared
            // with the alpha byte masked off.
            int[] expected = {0xff0000, 0x00ff00, 0x0000ff};
            for (int i = 0; i < 3; i++) {
                BufferedImage image = reader.read(i);
                assertEquals(64, image.getWidth());
                assertEquals(48, image.getHeight());
                // The square in the middle keeps its colour, the frame around it is grey.
                assertEquals(expected[i], image.getRGB(32, 24) & 0xffffff);
                assertEquals(0x888888, image.getRGB(2, 2) & 0xffffff);
            }
        }
    }

    @Test
    public void refusesParametersOutOfRangeAndFramesOfAnotherSize() {
        SCameraGifProcessor gif = new CameraProcessorManagerImpl(RuntimeEnvironment.getApplication())
                .createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_GIF);
        SCameraProcessorParameter params = gif.getParameters();
        // A duration of 5 and one of 60001 are each expected to make setParameters throw
        // IllegalArgumentException.
        params.set(SCameraGifProcessor.GIF_FRAME_DURATION, 5);
        assertRefused(gif, params);
        params.set(SCameraGifProcessor.GIF_FRAME_DURATION, 60001);
        assertRefused(gif, params);
        // Fresh parameters are fetched so the refused duration does not ride along with the size
        // check.
        params = gif.getParameters();
        params.set(SCameraProcessor.STILL_SIZE, new Size(1025, 10));
        assertRefused(gif, params);
        // The refusals left the processor's own values alone: STILL_SIZE still reads 320x240.
        assertEquals(new Size(320, 240), gif.getParameters().get(SCameraProcessor.STILL_SIZE));

        gif.initialize();
        try {
            // STILL_SIZE is still 320x240, so a 64x48 frame does not match and requestMultiProcess
            // throws.
            gif.requestMultiProcess(Arrays.asList(frame(Color.RED)));
            fail("frame of another size taken");
        } catch (IllegalArgumentException expected) {
        }
        gif.close();
    }

    /**
     * Fails the test unless setParameters throws IllegalArgumentException for these params.
     */
    private static void assertRefused(SCameraGifProcessor gif, SCameraProcessorParameter params) {
        try {
            gif.setParameters(params);
            fail("parameters taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Grey, with a square of the colour in the middle. */
    private static Bitmap frame(int color) {
        // Pixels x 16 to 47 and y 12 to 35 form a 32x24 square centred on (32, 24), the point the
        // decoder check samples, while (2, 2) lies in the grey border.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        for (int y = 12; y < 36; y++) {
            for (int x = 16; x < 48; x++) {
                bitmap.setPixel(x, y, color);
            }
        }
        return bitmap;
    }
}
