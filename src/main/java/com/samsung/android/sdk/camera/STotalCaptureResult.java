package com.samsung.android.sdk.camera;

import android.hardware.camera2.TotalCaptureResult;

import java.util.List;

/**
 * The complete result of one capture.
 */
public final class STotalCaptureResult extends SCaptureResult {

    STotalCaptureResult(TotalCaptureResult result, List<SCaptureResult> partials, SCaptureRequest request) {
        super(result, request);
    }
}
