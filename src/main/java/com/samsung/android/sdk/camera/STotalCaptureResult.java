package com.samsung.android.sdk.camera;

import android.hardware.camera2.TotalCaptureResult;

import java.util.Collections;
import java.util.List;

/**
 * The complete result of one capture, with the partial results that preceded it.
 */
public final class STotalCaptureResult extends SCaptureResult {

    private final List<SCaptureResult> mPartialResults;

    /**
     * partials is null when the frame had no partial results.
     */
    STotalCaptureResult(TotalCaptureResult result, List<SCaptureResult> partials, SCaptureRequest request) {
        super(result, request);
        // null becomes an empty list, so getPartialResults never returns null. Otherwise it is a
        // read-only view, so later changes to the caller's list show through.
        mPartialResults = (partials == null)
                ? Collections.<SCaptureResult>emptyList() : Collections.unmodifiableList(partials);
    }

    public List<SCaptureResult> getPartialResults() {
        return mPartialResults;
    }
}
