package com.samsung.android.sdk.camera;

import android.hardware.camera2.CaptureFailure;

/**
 * A failed capture.
 */
public final class SCaptureFailure {

    SCaptureFailure(CaptureFailure failure, SCaptureRequest request) {
    }
}
