/*
 * Checks how camera metadata reaches the app through SDK keys. Camera "0" is read as back-facing
 * with flash through SCameraCharacteristics, and SCameraMetadata.getKeysStatic narrows a list of
 * platform keys to those with SDK counterparts.
 */
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraMetadataNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SCameraCharacteristicsTest {

    /**
     * Each call builds and initializes a new SCamera.
     */
    private static SCameraManager manager() throws Exception {
        SCamera sCamera = new SCamera();
        sCamera.initialize(RuntimeEnvironment.getApplication());
        return sCamera.getSCameraManager();
    }

    @Test
    public void backCameraIsDescribedThroughSdkKeys() throws Exception {
        SCameraCharacteristics characteristics = manager().getCameraCharacteristics("0");
        assertEquals(CameraMetadata.LENS_FACING_BACK, (int) characteristics.get(SCameraCharacteristics.LENS_FACING));
        assertTrue(characteristics.get(SCameraCharacteristics.FLASH_INFO_AVAILABLE));
        assertTrue(characteristics.getKeys().contains(SCameraCharacteristics.FLASH_INFO_AVAILABLE));
        assertTrue(characteristics.getAvailableCaptureRequestKeys().contains(SCaptureRequest.FLASH_MODE));
        assertTrue(characteristics.getAvailableCaptureResultKeys().contains(SCaptureResult.FLASH_MODE));
        try {
            characteristics.get(null);
            fail("null key accepted");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void keyListsHoldListedKeysAndWithAnInstanceOnlyThoseWithValues() throws Exception {
        // The class literal goes through Object because Class<SCaptureRequest.Key> cannot be cast
        // directly to Class<SCaptureRequest.Key<?>>.
        Object keyClass = SCaptureRequest.Key.class;
        @SuppressWarnings("unchecked")
        Class<SCaptureRequest.Key<?>> typedKeyClass = (Class<SCaptureRequest.Key<?>>) keyClass;
        List<CaptureRequest.Key<?>> listed = Arrays.<CaptureRequest.Key<?>>asList(
                CaptureRequest.FLASH_MODE, CaptureRequest.CONTROL_AF_MODE, CaptureRequest.JPEG_QUALITY);
        // JPEG_QUALITY is listed but absent from the result, and the result order differs from the
        // listed order, so the order follows the SDK side; the null instance means no check for
        // values.
        assertEquals(Arrays.asList(SCaptureRequest.CONTROL_AF_MODE, SCaptureRequest.FLASH_MODE),
                SCameraMetadata.getKeysStatic(SCaptureRequest.class, typedKeyClass, null, listed));

        // The builder wraps empty native metadata, so after setting one key, only that key has a
        // value and getKeys reports just it.
        SCaptureRequest.Builder builder = new SCaptureRequest.Builder(
                new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, "0", null));
        builder.set(SCaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
        assertEquals(Collections.singletonList(SCaptureRequest.FLASH_MODE), builder.build().getKeys());
    }
}
