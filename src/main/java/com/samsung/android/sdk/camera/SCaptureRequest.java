package com.samsung.android.sdk.camera;

import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.internal.PublicKey;

/**
 * The settings of one capture, wrapping the platform CaptureRequest that a session submits.
 * Built with {@link Builder}, obtained from {@link SCameraDevice#createCaptureRequest(int)}.
 */
public final class SCaptureRequest extends SCameraMetadata<SCaptureRequest.Key<?>> {

    @PublicKey
    public static final Key<Integer> CONTROL_MODE = new Key<Integer>(CaptureRequest.CONTROL_MODE);
    @PublicKey
    public static final Key<Integer> CONTROL_AE_MODE = new Key<Integer>(CaptureRequest.CONTROL_AE_MODE);
    @PublicKey
    public static final Key<Range<Integer>> CONTROL_AE_TARGET_FPS_RANGE = new Key<Range<Integer>>(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
    @PublicKey
    public static final Key<Integer> CONTROL_AF_MODE = new Key<Integer>(CaptureRequest.CONTROL_AF_MODE);
    @PublicKey
    public static final Key<Integer> FLASH_MODE = new Key<Integer>(CaptureRequest.FLASH_MODE);

    /**
     * The platform request that the sessions submit, and that their callbacks map back to this
     * object.
     */
    final CaptureRequest mSettings;

    SCaptureRequest(CaptureRequest settings) {
        // The base class gets the same platform request, so getKeys checks presence in the
        // metadata that getProtected reads.
        super(settings);
        mSettings = settings;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getProtected(Key<?> key) {
        return (T) mSettings.get(key.mKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<Key<?>> getKeyClass() {
        // Key.class has the raw type. Going through Object allows the unchecked cast to
        // Class<Key<?>>, which erasure makes the same object.
        Object thisClass = Key.class;
        return (Class<Key<?>>) thisClass;
    }

    /**
     * Collects settings and output targets for a request, through the platform builder.
     */
    public static final class Builder {

        private final CaptureRequest.Builder mBuilder;

        Builder(CaptureRequest.Builder builder) {
            mBuilder = builder;
        }

        public <T> void set(Key<T> key, T value) {
            // A null key is rejected here; a null value is passed on to the platform builder.
            Precondition.checkNotNull(key, "key must not be null");
            mBuilder.set(key.mKey, value);
        }

        public void addTarget(Surface outputTarget) {
            mBuilder.addTarget(outputTarget);
        }

        public SCaptureRequest build() {
            // Each call wraps a new platform request built from the current settings.
            return new SCaptureRequest(mBuilder.build());
        }
    }

    /**
     * A request key; it wraps the platform key.
     */
    public static final class Key<T> {

        final CaptureRequest.Key<T> mKey;

        private Key(CaptureRequest.Key<T> key) {
            mKey = key;
        }
    }
}
