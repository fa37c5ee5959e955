/*
 * Checks what SCameraProcessorManager offers depending on the device. After
 * ProcessorDevice.install and the CAMERA permission, SCamera reports the processor feature, the
 * manager lists one type per ProcessorDevice.FEATURES entry after the first, and creating a second
 * processor closes the first one. Without install, only haze removal and GIF are offered and HDR
 * cannot be created.
 */
package com.samsung.android.sdk.camera.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.samsung.android.sdk.camera.SCamera;
import com.samsung.android.sdk.camera.impl.processor.CameraProcessorManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.ProcessorDevice;

@RunWith(RobolectricTestRunner.class)
public class SCameraProcessorManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceWithFeaturesListsAllTypesAndKeepsOneProcessorAlive() throws Exception {
        ProcessorDevice.install(app);
        // SCamera.initialize is given the CAMERA permission so isFeatureEnabled can report the
        // processor feature.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SCamera camera = new SCamera();
        camera.initialize(app);
        assertTrue(camera.isFeatureEnabled(SCamera.SCAMERA_PROCESSOR));
        SCameraProcessorManager manager = camera.getSCameraProcessorManager();

        List<String> names = new ArrayList<>();
        for (SCameraProcessorManager.ProcessorType<?> type : manager.getAvailableProcessorTypeList()) {
            names.add(type.getName());
        }
        // FEATURES has one more entry than there are types; entry 0 is not a type name.
        assertEquals(ProcessorDevice.FEATURES.length - 1, names.size());
        for (int i = 1; i < ProcessorDevice.FEATURES.length; i++) {
            // Types come back in FEATURES order offset by one: type i - 1 is named FEATURES[i].
            assertEquals(ProcessorDevice.FEATURES[i], names.get(i - 1));
        }
        assertTrue(manager.isProcessorAvailable(SCameraProcessorManager.PROCESSOR_TYPE_HDR));
        // A null type is answered with false rather than an exception.
        assertFalse(manager.isProcessorAvailable(null));

        SCameraHdrProcessor hdr = manager.createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_HDR);
        hdr.initialize();
        SCameraEffectProcessor effect = manager.createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_EFFECT);
        // Creating the effect processor closed the HDR one.
        try {
            hdr.getParameters();
            fail("closed processor answered");
        } catch (IllegalStateException expected) {
        }
        // A newly created effect processor reports CAMERA_ID 0 before any parameters are set.
        assertEquals(0, (int) effect.getParameters().get(SCameraProcessor.CAMERA_ID));
        effect.close();
        // A second close on the same processor must not throw.
        effect.close();
    }

    @Test
    public void plainDeviceOffersOnlyHazeAndGif() {
        // No ProcessorDevice.install here, so the manager sees no processor features.
        CameraProcessorManagerImpl manager = new CameraProcessorManagerImpl(app);
        assertEquals(2, manager.getAvailableProcessorTypeList().size());
        assertTrue(manager.isProcessorAvailable(SCameraProcessorManager.PROCESSOR_TYPE_HAZE_REMOVE));
        assertTrue(manager.isProcessorAvailable(SCameraProcessorManager.PROCESSOR_TYPE_GIF));
        // A type that is not available yields null from createProcessor rather than an exception.
        assertNull(manager.createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_HDR));
    }
}
