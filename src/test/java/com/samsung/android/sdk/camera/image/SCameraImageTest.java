/*
 * Tests SCameraImage and SCameraImageCore: format conversion, buffer validation, pixel access,
 * filters, affine helpers and JPEG and raw round trips. Helpers paint ARGB bitmaps pixel by pixel
 * from a lambda and wrap them. Pictures are grey, so green alone gives the brightness. assertClose
 * allows small per-channel differences because conversion through YUV rounds values.
 */
package com.samsung.android.sdk.camera.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SCameraImageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A w x h picture whose pixels come from colour(x, y). */
    interface Paint {
        /**
         * Returns the ARGB colour, or for grey, the 0 to 255 level, at one pixel.
         */
        int colour(int x, int y);
    }

    private static SCameraImage picture(int w, int h, Paint p) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setPixel(x, y, p.colour(x, y));
            }
        }
        return new SCameraImage(b);
    }

    private static SCameraImage grey(int w, int h, Paint level) {
        // The same level in red, green and blue keeps the pixel grey, which luma relies on.
        return picture(w, h, (x, y) -> Color.rgb(level.colour(x, y), level.colour(x, y), level.colour(x, y)));
    }

    private static int luma(SCameraImage image, int x, int y) {
        return Color.green(image.getBitmap().getPixel(x, y));
    }

    private static void assertClose(int expected, int actual) {
        // Checks each of the four bytes of the ARGB value separately, allowing a difference of up
        // to 3 in each.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                    expected >> shift & 255, actual >> shift & 255, 3);
        }
    }

    private static void assertThrows(String message, Runnable r) {
        try {
            r.run();
            fail("expected: " + message);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void bitmapConvertsToEachFormatAndBack() {
        int[] colours = {Color.RED, Color.rgb(20, 200, 90), Color.BLUE, Color.rgb(250, 240, 10)};
        // y / 2 * 2 + x / 2 picks the 2x2 quadrant, e.g. (3, 1) gives 0 + 1 = 1; solid 2x2 blocks
        // match NV21's shared chroma, so colours survive conversion.
        SCameraImage image = picture(4, 4, (x, y) -> colours[y / 2 * 2 + x / 2]);
        assertEquals(32, image.getBpp());
        int[] formats = {SCameraImage.FORMAT_RGB24, SCameraImage.FORMAT_NV21, SCameraImage.FORMAT_YUYV};
        int[] bpps = {24, 12, 16};
        for (int i = 0; i < formats.length; i++) {
            SCameraImage converted = SCameraImageCore.convertImageFormat(image, formats[i]);
            assertEquals(formats[i], converted.getFormat());
            assertEquals(bpps[i], converted.getBpp());
            // For 16 pixels: 24 bpp gives 48 bytes, 12 gives 24 and 16 gives 32.
            assertEquals(4 * 4 * bpps[i] / 8, converted.getPixels().length);
            Bitmap back = converted.getBitmap();
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    assertClose(colours[y / 2 * 2 + x / 2], back.getPixel(x, y));
                    assertClose(colours[y / 2 * 2 + x / 2], converted.getPixel(x, y));
                }
            }
        }
    }

    @Test
    public void bufferSizesMustFitTheFormat() {
        byte[] raw = new byte[4 * 2 * 3];
        raw[3] = 10;
        // RGB24 stores three bytes per pixel, so raw[3] is the red byte of pixel (1, 0), read back
        // as rgb(10, 0, 0).
        SCameraImage image = new SCameraImage(4, 2, SCameraImage.FORMAT_RGB24, raw);
        assertEquals(Color.rgb(10, 0, 0), image.getPixel(1, 0));
        // RGB24 at 4x2 needs exactly 24 bytes and NV21 exactly 12, so 25 and 11 are refused.
        assertThrows("yuvbuffer size is not fit for given format",
                () -> new SCameraImage(4, 2, SCameraImage.FORMAT_RGB24, new byte[25]));
        assertThrows("yuvbuffer size is not fit for given format",
                () -> new SCameraImage(4, 2, SCameraImage.FORMAT_NV21, new byte[11]));
        // setPixels accepts only a buffer of exactly the image's size.
        assertThrows("too short buffer", () -> image.setPixels(new byte[23]));
        assertThrows("too long buffer", () -> image.setPixels(new byte[25]));
        raw[3] = 77;
        image.setPixels(raw);
        assertArrayEquals(raw, image.getPixels());
        // A format value outside the supported constants is refused, and the message lists all
        // three arguments.
        assertThrows("error while create SCameraImage width : 4, height : 2, format : 2",
                () -> new SCameraImage(4, 2, 2));
    }

    @Test
    public void pixelsAreBoundedAndWrittenOnlyInRgb24() {
        SCameraImage image = new SCameraImage(3, 2, SCameraImage.FORMAT_RGB24);
        // A new RGB24 image starts black.
        assertEquals(Color.BLACK, image.getPixel(2, 1));
        image.setPixel(2, 1, Color.rgb(1, 2, 3));
        assertEquals(Color.rgb(1, 2, 3), image.getPixel(2, 1));
        // Coordinates must lie within 0 to width - 1 and 0 to height - 1.
        assertThrows("wrong point", () -> image.getPixel(3, 0));
        assertThrows("wrong point", () -> image.setPixel(0, -1, 0));
        SCameraImage nv21 = SCameraImageCore.convertImageFormat(image, SCameraImage.FORMAT_NV21);
        assertThrows("Format is not supported", () -> nv21.setPixel(0, 0, 0));

        image.release();
        // release sets width, height and format to -1, and the second release below must not
        // throw.
        assertEquals(-1, image.getWidth());
        assertEquals(-1, image.getHeight());
        assertEquals(-1, image.getFormat());
        assertThrows("Null image.", () -> image.getPixel(0, 0));
        assertThrows("Format is not supported", () -> image.setPixel(0, 0, 0));
        assertThrows("Input data is null", () -> SCameraImageCore.processSobel(image, 1));
        image.release();
    }

    @Test
    public void filtersGiveAnNv21ImageOfTheInputSizeAndRefuseBadArguments() {
        // Left half at level 20, right half at 220, giving one vertical edge.
        SCameraImage image = grey(16, 8, (x, y) -> x < 8 ? 20 : 220);
        SCameraImageMatrix box = new SCameraImageMatrix(3, 3);
        // Each filter returns NV21 at the input size, whatever the input format.
        SCameraImage[] results = {SCameraImageCore.processSobel(image, 100),
                SCameraImageCore.processMedian(image, 3), SCameraImageCore.filterSpatial(image, box),
                SCameraImageCore.equalizeHistogram(image), SCameraImageCore.enhanceContrast(image, 108, 1f)};
        for (SCameraImage result : results) {
            assertEquals(SCameraImage.FORMAT_NV21, result.getFormat());
            assertEquals(16, result.getWidth());
            assertEquals(8, result.getHeight());
        }
        // These messages join the value without a space, as in "size0".
        assertThrows("Does not support threshold -1", () -> SCameraImageCore.processSobel(image, -1));
        assertThrows("Does not support size0", () -> SCameraImageCore.processMedian(image, 0));
        assertThrows("Does not support parameter", () -> SCameraImageCore.enhanceContrast(image, 0, 1.5f));
        box.release();
        // A released matrix counts as missing input.
        assertThrows("Input data is null", () -> SCameraImageCore.filterSpatial(image, box));
    }

    @Test
    public void affineHelpersComposeLikeMatrixAndWarpMovesADot() {
        // Each calculate call applies after the transform already in m, so the result matches a
        // Matrix built with the same post calls in the same order.
        SCameraImageMatrix m = SCameraImageCore.getDefaultAffineMatrix();
        SCameraImageCore.calculateAffineScale(m, 2, 3);
        SCameraImageCore.calculateAffineRotation(m, 30, 1, 2);
        SCameraImageCore.calculateAffineSkew(m, 0.5f, 0);
        SCameraImageCore.calculateAffineTranslation(m, 4, 5);
        Matrix expected = new Matrix();
        expected.postScale(2, 3);
        expected.postRotate(30, 1, 2);
        expected.postSkew(0.5f, 0);
        expected.postTranslate(4, 5);
        float[] values = new float[9];
        expected.getValues(values);
        assertArrayEquals(values, m.getValues(), 1e-5f);

        // One white dot at (2, 2); translating by (3, 1) should move it to (5, 3) and leave every
        // other pixel dark.
        SCameraImage image = picture(8, 8, (x, y) -> x == 2 && y == 2 ? Color.WHITE : Color.BLACK);
        SCameraImageMatrix shift = SCameraImageCore.getDefaultAffineMatrix();
        SCameraImageCore.calculateAffineTranslation(shift, 3, 1);
        SCameraImage moved = SCameraImageCore.warpAffine(image, shift);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                assertEquals(x + "," + y, x == 5 && y == 3, luma(moved, x, y) > 200);
            }
        }
        // Only a 3x3 matrix is accepted.
        assertThrows("Illegal dimension of transform matrix. must be 3*3.",
                () -> SCameraImageCore.warpAffine(image, new SCameraImageMatrix(2, 3)));
    }

    @Test
    public void jpegSavedAndReloadedKeepsItsSize() throws Exception {
        // A ramp where level equals x, so the pixel at x = 120 should read about 120.
        SCameraImage image = grey(202, 120, (x, y) -> x);
        File file = new File(tmp.getRoot(), "a.jpg");
        image.saveAsJpeg(file.getPath(), 90);
        SCameraImage loaded = new SCameraImage(file.getPath());
        assertEquals(202, loaded.getWidth());
        assertEquals(120, loaded.getHeight());
        assertEquals(SCameraImage.FORMAT_NV21, loaded.getFormat());
        // JPEG compression shifts levels a little, hence the tolerance of 6.
        assertEquals(120, luma(loaded, 120, 60), 6);

        // The bytes from getJpegStream decode again, here into RGB24.
        SCameraImage fromStream = new SCameraImage(SCameraImage.FORMAT_RGB24, loaded.getJpegStream());
        assertEquals(202, fromStream.getWidth());
        assertEquals(SCameraImage.FORMAT_RGB24, fromStream.getFormat());
        // The engine keeps NV21 sizes even, and the resized bitmap takes the engine's size.
        Bitmap small = new SCameraImage(file.getPath(), SCameraImage.FORMAT_YUYV).getBitmap(101, 100);
        // The requested 101 becomes 100.
        assertEquals(100, small.getWidth());
        assertEquals(100, small.getHeight());
        assertEquals(120, Color.green(small.getPixel(60, 50)), 8);
        // A width of 99 is refused as too small.
        assertThrows("Too small to resize.", () -> loaded.getBitmap(99, 100));

        File raw = new File(tmp.getRoot(), "a.raw");
        loaded.saveAsRaw(raw.getPath());
        // The raw file is bare NV21: 202 * 120 * 3 / 2 = 36360 bytes with nothing added.
        assertEquals(202 * 120 * 3 / 2, Files.size(raw.toPath()));
        byte[] rawBytes = Files.readAllBytes(raw.toPath());
        // The raw bytes do not form a JPEG, so both loading from memory and loading from the file
        // are refused.
        assertThrows("Buffer is not Jpeg format", () -> new SCameraImage(SCameraImage.FORMAT_NV21, rawBytes));
        assertThrows("file is invalid", () -> new SCameraImage(raw.getPath()));
    }
}
