package com.samsung.android.sdk.camera;

import android.hardware.camera2.CaptureResult;

/**
 * A (partial) result of one capture, wrapping the platform CaptureResult.
 */
public class SCaptureResult extends SCameraMetadata<SCaptureResult.Key<?>> {

    private final CaptureResult mResult;

    SCaptureResult(CaptureResult result, SCaptureRequest request) {
        super(result);
        mResult = result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getProtected(Key<?> key) {
        return (T) mResult.get(key.mKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<Key<?>> getKeyClass() {
        Object thisClass = Key.class;
        return (Class<Key<?>>) thisClass;
    }

    /**
     * A result key; it wraps the platform key.
     */
    public static final class Key<T> {

        final CaptureResult.Key<T> mKey;

        private Key(CaptureResult.Key<T> key) {
            mKey = key;
        }
    }
}
