package com.samsung.android.sdk.camera;

import android.hardware.camera2.CaptureFailure;

/**
 * A failed capture: the platform failure together with the SCaptureRequest it belongs to.
 */
public final class SCaptureFailure {

    private final CaptureFailure mFailure;
    private final SCaptureRequest mRequest;

    /**
     * getRequest returns the request stored here, not one rebuilt from the failure.
     */
    SCaptureFailure(CaptureFailure failure, SCaptureRequest request) {
        mFailure = failure;
        mRequest = request;
    }

    public SCaptureRequest getRequest() {
        return mRequest;
    }

    /**
     * One of the platform's CaptureFailure.REASON_ values.
     */
    public int getReason() {
        return mFailure.getReason();
    }
}
