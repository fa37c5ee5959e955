/*
 * Checks SCamera's lifecycle on a device that declares no SDK features. Accessors require
 * initialize with a non-null context, feature checks reject unknown ids, the camera manager is
 * shared between instances, and the processor manager needs the CAMERA permission.
 */
package com.samsung.android.sdk.camera;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SCameraTest {

    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Test
    public void initializeRefusesNullContextAndAccessorsNeedIt() throws Exception {
        SCamera sCamera = new SCamera();
        try {
            // A null context is refused at once, and the instance stays uninitialized, so the
            // accessor below throws IllegalStateException.
            sCamera.initialize(null);
            fail("null context accepted");
        } catch (NullPointerException expected) {
        }
        try {
            sCamera.getSCameraManager();
            fail("manager before initialize");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void plainDeviceHasNoFeaturesAndOneSharedCameraManager() throws Exception {
        SCamera first = new SCamera();
        first.initialize(mApplication);
        assertFalse(first.isFeatureEnabled(SCamera.SCAMERA_FILTER));
        assertFalse(first.isFeatureEnabled(SCamera.SCAMERA_PROCESSOR));
        assertFalse(first.isFeatureEnabled(SCamera.SCAMERA_IMAGE));
        try {
            // 0 is not one of the feature constants, so it is rejected rather than reported as
            // disabled.
            first.isFeatureEnabled(0);
            fail("unknown feature accepted");
        } catch (IllegalArgumentException expected) {
        }
        SCamera second = new SCamera();
        second.initialize(mApplication);
        // Two separately initialized SCamera objects return the same manager instance.
        assertSame(first.getSCameraManager(), second.getSCameraManager());
        assertNull(first.getSCameraFilterManager());
    }

    @Test
    public void processorManagerNeedsCameraPermission() throws Exception {
        SCamera sCamera = new SCamera();
        sCamera.initialize(mApplication);
        try {
            sCamera.getSCameraProcessorManager();
            fail("processor manager without the camera permission");
        } catch (SecurityException expected) {
        }
        shadowOf(mApplication).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted the call no longer throws but returns null, as no
        // processor feature is declared here.
        assertNull(sCamera.getSCameraProcessorManager());
    }
}
