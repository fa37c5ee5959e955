/*
 * Wraps a platform capture result so that SDK code reads it through SDK keys, each holding the
 * matching platform key. get looks a value up directly in the platform result. The class also
 * keeps the SDK request that the result answers. It supplies the key type and the per-key lookup
 * that the base metadata class needs to list the keys present.
 */
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.internal.PublicKey;

/**
 * A (partial) result of one capture, wrapping the platform CaptureResult together with the
 * SCaptureRequest it answers.
 */
public class SCaptureResult extends SCameraMetadata<SCaptureResult.Key<?>> {

    @PublicKey
    public static final Key<Integer> CONTROL_MODE = new Key<Integer>(CaptureResult.CONTROL_MODE);
    @PublicKey
    public static final Key<Integer> CONTROL_AE_MODE = new Key<Integer>(CaptureResult.CONTROL_AE_MODE);
    @PublicKey
    public static final Key<Integer> CONTROL_AF_MODE = new Key<Integer>(CaptureResult.CONTROL_AF_MODE);
    @PublicKey
    public static final Key<Integer> FLASH_MODE = new Key<Integer>(CaptureResult.FLASH_MODE);

    private final CaptureResult mResult;
    private final SCaptureRequest mRequest;

    SCaptureResult(CaptureResult result, SCaptureRequest request) {
        super(result);
        mResult = result;
        mRequest = request;
    }

    public <T> T get(Key<T> key) {
        Precondition.checkNotNull(key, "key must not be null");
        // Returns null when the platform result has no value for this key.
        return mResult.get(key.mKey);
    }

    public SCaptureRequest getRequest() {
        return mRequest;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getProtected(Key<?> key) {
        // Same lookup as get, but untyped, for the base class; a null here drops the key from
        // getKeys.
        return (T) mResult.get(key.mKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<Key<?>> getKeyClass() {
        // Key.class has the raw type Class<Key>, which cannot be cast straight to Class<Key<?>>,
        // so it goes through Object first.
        Object thisClass = Key.class;
        return (Class<Key<?>>) thisClass;
    }

    /**
     * A result key; it wraps the platform key.
     */
    public static final class Key<T> {

        final CaptureResult.Key<T> mKey;

        /**
         * Private, so the constants declared in this class are the only result keys.
         */
        private Key(CaptureResult.Key<T> key) {
            mKey = key;
        }
    }
}
