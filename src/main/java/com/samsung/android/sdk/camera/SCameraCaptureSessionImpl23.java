package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

/**
 * API 23 (M) and later: pre-allocation goes to the platform session. Reprocessing stays refused as
 * in SCameraCaptureSessionImpl21, since no reprocessable session can be made.
 *
 * @hide
 */
class SCameraCaptureSessionImpl23 extends SCameraCaptureSessionImpl21 {

    SCameraCaptureSessionImpl23(SCameraDevice device, CameraCaptureSession googleSession) {
        super(device, googleSession);
    }

    @Override
    public void prepare(Surface surface) throws CameraAccessException {
        // A closed session throws here, before the platform is reached, so prepare after close
        // fails the same way as every other SDK call that checks.
        checkIfClosed();
        mCameraCaptureSession.prepare(surface);
    }
}
