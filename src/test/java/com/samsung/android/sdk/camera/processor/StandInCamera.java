package com.samsung.android.sdk.camera.processor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.Arrays;

/**
 * Opens the stand-in back camera with a capture session on one surface, and lets a queued result
 * run, for the processor tests.
 */
final class StandInCamera {
    private StandInCamera() {
    }

    static CameraCaptureSession session(Context context, Surface target, Handler handler)
            throws CameraAccessException {
        // The callbacks cannot assign a local variable, so each result goes into a one-element
        // array. device[0] stays null until the main looper is idled below.
        CameraDevice[] device = new CameraDevice[1];
        context.getSystemService(CameraManager.class).openCamera("0", new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                device[0] = camera;
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
            }

            @Override
            public void onError(CameraDevice camera, int error) {
            }
        }, handler);
        // Delivers onOpened. This relies on the handler running on the main looper; otherwise
        // device[0] is still null here and the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        CameraCaptureSession[] session = new CameraCaptureSession[1];
        device[0].createCaptureSession(Arrays.asList(target), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession s) {
                session[0] = s;
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession s) {
            }
        }, handler);
        shadowOf(Looper.getMainLooper()).idle();
        // Null if configuration failed or its callback was never delivered.
        return session[0];
    }

    /**
     * Clears a processor's event callback once its result waits on the main thread, then lets it
     * run: it still reaches the callback that was set when it came.
     */
    static void clearWhenQueued(Runnable clear) throws InterruptedException {
        // Waits up to 500 × 10 ms = 5 s for something to be queued on the main thread. If nothing
        // comes, the callback is cleared anyway.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        clear.run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
