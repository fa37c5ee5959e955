/*
 * Exercises the filter manager on a device prepared by ProcessorDevice.install and a package
 * manager that reports the imaging system feature. setUp builds a fresh manager before each test,
 * so tests share no filter state. The tests cover the single "No Effect" filter, its pass-through
 * of bitmaps, files and YUV images, and the parameter rules SCameraFilter applies to subclasses
 * that declare parameters.
 */
package com.samsung.android.sdk.camera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Range;

import com.samsung.android.sdk.camera.SCamera;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ProcessorDevice;

@RunWith(RobolectricTestRunner.class)
public class SCameraFilterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SCameraFilterManager manager;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ProcessorDevice.install(app);
        // Without this feature getSCameraFilterManager returns null, as SCameraTest shows on a
        // plain device.
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.android.secimaging", true);
        SCamera camera = new SCamera();
        camera.initialize(app);
        manager = camera.getSCameraFilterManager();
    }

    /**
     * Requires the exact exception class, not a subclass, and an equal message, which may be null.
     */
    private static void assertThrows(Class<? extends RuntimeException> type, String message, Runnable r) {
        try {
            r.run();
            fail("expected: " + message);
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void theOnlyFilterIsNoEffect() {
        List<SCameraFilterInfo> all = manager.getAvailableFilters();
        assertEquals(1, all.size());
        SCameraFilterInfo info = all.get(0);
        assertEquals("No Effect", info.getName());
        assertEquals(CameraFilterManagerImpl.PACKAGE_FILTER_PROVIDER, info.getPackageName());
        assertEquals(SCameraFilterInfo.FILTER_TYPE_EFFECT, info.getType());
        assertEquals(1, manager.getAvailableFilters(SCameraFilterInfo.FILTER_TYPE_EFFECT).size());
        assertTrue(manager.getAvailableFilters(SCameraFilterInfo.FILTER_TYPE_FACE_AR).isEmpty());
        assertTrue(manager.getAvailableFilters("com.example.filters").isEmpty());
        // An unknown package gives null instead of an exception.
        assertNull(manager.createFilter("com.example.filters", "No Effect"));
        assertEquals("No Effect", manager.createFilter(info).getInfo().getName());
        // The returned list cannot be modified; clear throws UnsupportedOperationException with a
        // null message.
        assertThrows(UnsupportedOperationException.class, null, () -> all.clear());
    }

    @Test
    public void noEffectHandsBackTheBitmapAndFile() throws Exception {
        SCameraFilter filter = manager.createFilter(CameraFilterManagerImpl.PACKAGE_FILTER_PROVIDER, "No Effect");
        assertTrue(filter.getAvailableParameters().isEmpty());
        assertNull(filter.getParameters());
        Bitmap in = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        in.setPixel(2, 1, Color.rgb(10, 20, 30));
        // A half-transparent pixel checks that alpha passes through unchanged.
        in.setPixel(0, 0, Color.argb(128, 255, 0, 0));
        Bitmap out = filter.processImage(in);
        assertEquals(3, out.getWidth());
        assertEquals(2, out.getHeight());
        int[] expected = new int[6];
        int[] actual = new int[6];
        in.getPixels(expected, 0, 3, 0, 0, 3, 2);
        out.getPixels(actual, 0, 3, 0, 0, 3, 2);
        // Comparing strings gives a readable failure message showing all six pixels.
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));

        File jpeg = tmp.newFile("in.jpg");
        try (FileOutputStream stream = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        File result = new File(tmp.getRoot(), "out.jpg");
        filter.processImage(jpeg.getPath(), result.getPath());
        // The 30 comes from the 40x30 source bitmap written above.
        assertEquals(30, BitmapFactory.decodeFile(result.getPath()).getHeight());
        assertThrows(IllegalArgumentException.class, "can not process /no/such.jpg",
                () -> filter.processImage("/no/such.jpg", result.getPath()));
        // NV21 needs width * height * 3 / 2 bytes, here 4 * 2 * 3 / 2 = 12; byte i holds i * 20,
        // wrapping past 127.
        ByteBuffer nv21 = ByteBuffer.allocateDirect(4 * 2 * 3 / 2);
        for (int i = 0; i < nv21.capacity(); i++) {
            nv21.put(i, (byte) (i * 20));
        }
        Image image = filter.processImage(ProcessorImageUtil.createInstance(nv21, ImageFormat.YUV_420_888, 4, 2));
        assertEquals(4, image.getWidth());
        assertEquals(ImageFormat.YUV_420_888, image.getFormat());
        // Y byte 2 is 2 * 20 = 40.
        assertEquals(40, image.getPlanes()[0].getBuffer().get(2));
        // NV21 of 4 x 2: Y at 0..7, then V, U, V, U.
        assertEquals((byte) 180, image.getPlanes()[1].getBuffer().get(0));
        // Plane 1 is U, so its first byte is NV21 offset 9, 9 * 20 = 180; plane 2 is V, and one
        // pixel stride in is offset 10, 10 * 20 = 200.
        assertEquals((byte) 200, image.getPlanes()[2].getBuffer().get(image.getPlanes()[2].getPixelStride()));
        image.close();
        // The shared static filter has no context, so nothing is processed.
        assertNull(CameraFilterManagerImpl.NO_EFFECT_FILTER.processImage(in));
    }

    @Test
    public void parametersAreIntegersInRangeWithKnownKeys() {
        SCameraFilter noEffect = manager.createFilter(CameraFilterManagerImpl.PACKAGE_FILTER_PROVIDER, "No Effect");
        assertThrows(IllegalArgumentException.class, "invalid key", () -> noEffect.setParameter("intensity", 1));

        // The instance initializer fills mFilterParameterInfoList, and the parameter checks below
        // follow that list.
        SCameraFilter filter = new SCameraFilter(manager.getAvailableFilters().get(0)) {
            {
                mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<>(-100, 100), 0));
                mFilterParameterInfoList.add(new FilterParameterInfo("shadow", new Range<>(0, 4), 0));
            }
        };
        // A declared parameter that was never set reads as null.
        assertNull(filter.getParameter("intensity"));
        filter.setParameter("intensity", 100);
        filter.setParameter("shadow", 0);
        assertEquals(100, filter.getParameter("intensity"));
        String params = filter.getParameters();
        // The order of entries in getParameters is not fixed, so both orders are accepted.
        assertTrue(params, params.equals("intensity=100,shadow=0") || params.equals("shadow=0,intensity=100"));
        // The rejected value leaves the earlier 100 in place; these messages end with a space.
        assertThrows(IllegalArgumentException.class, "invalid range of value ", () -> filter.setParameter("intensity", 101));
        assertEquals(100, filter.getParameter("intensity"));
        // Only Integer values are accepted, so a Long of the same size fails.
        assertThrows(IllegalArgumentException.class, "invalid data type of value ", () -> filter.setParameter("shadow", 1L));
        assertThrows(IllegalArgumentException.class, "invalid key", () -> filter.setParameter("light", 1));
        assertThrows(IllegalArgumentException.class, "invalid key", () -> filter.getParameter("light"));
        assertThrows(NullPointerException.class, "value must not be null", () -> filter.setParameter("shadow", null));
        // This subclass does no processing and returns null.
        assertNull(filter.processImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }
}
