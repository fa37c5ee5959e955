package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraCaptureSession;

/**
 * API 23 (M) and later; no call of the session needs more than SCameraCaptureSessionImpl21.
 *
 * @hide
 */
class SCameraCaptureSessionImpl23 extends SCameraCaptureSessionImpl21 {

    SCameraCaptureSessionImpl23(SCameraDevice device, CameraCaptureSession googleSession) {
        super(device, googleSession);
    }
}
