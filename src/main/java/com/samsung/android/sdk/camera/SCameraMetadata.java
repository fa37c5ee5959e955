package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraMetadata;

import com.samsung.android.sdk.camera.internal.PublicKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the SDK metadata classes (characteristics, requests, results). Each subclass reads its
 * values from the platform metadata object it wraps, through its own Key type.
 */
public abstract class SCameraMetadata<TKey> {

    private final CameraMetadata<?> mGoogleMetadata;

    protected SCameraMetadata(CameraMetadata<?> googleMetadata) {
        mGoogleMetadata = googleMetadata;
    }

    /**
     * The value for key, or null when the key has no platform key or the platform has no value.
     */
    protected abstract <T> T getProtected(TKey key);

    protected abstract Class<TKey> getKeyClass();

    /**
     * The Key constants of this class whose value is present in the wrapped platform metadata.
     */
    public List<TKey> getKeys() {
        // A new read-only list is built on each call, since which keys are present depends on the
        // wrapped metadata.
        return Collections.unmodifiableList(
                getKeysStatic(getClass(), getKeyClass(), this, mGoogleMetadata.getKeys()));
    }

    /**
     * Collects the public static @PublicKey constants of keyClass declared on type whose platform
     * key is in googleKeys. With an instance, only keys whose value is present in it are kept.
     */
    static <TKey> List<TKey> getKeysStatic(Class<?> type, Class<TKey> keyClass,
            SCameraMetadata<TKey> instance, List<?> googleKeys) {
        List<TKey> keyList = new ArrayList<TKey>();
        // getDeclaredFields sees only the fields declared on type itself, not those of its
        // superclasses.
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // The field's type must be the key class or a supertype of it. Fields that are not
            // public static, or lack @PublicKey, are never listed.
            if (!field.getType().isAssignableFrom(keyClass) || !Modifier.isStatic(modifiers)
                    || !Modifier.isPublic(modifiers) || !field.isAnnotationPresent(PublicKey.class)) {
                continue;
            }
            TKey key;
            try {
                key = keyClass.cast(field.get(null));
            } catch (IllegalAccessException e) {
                // Only public fields get this far, so reading them is not expected to fail.
                throw new AssertionError("Can't get key " + field.getName(), e);
            }
            Object googleKey = getGoogleKey(key);
            // Keys with no platform key, or whose platform key the wrapped metadata does not list,
            // are left out.
            if (googleKey == null || !googleKeys.contains(googleKey)) {
                continue;
            }
            // A null value counts as absent.
            if (instance != null && instance.getProtected(key) == null) {
                continue;
            }
            keyList.add(key);
        }
        return keyList;
    }

    /**
     * The platform key that an SDK key wraps; null when the platform has none for it.
     */
    private static Object getGoogleKey(Object key) {
        if (key instanceof SCameraCharacteristics.Key) {
            return ((SCameraCharacteristics.Key<?>) key).mKey;
        } else if (key instanceof SCaptureRequest.Key) {
            return ((SCaptureRequest.Key<?>) key).mKey;
        }
        // Anything that is not a characteristics or request key is cast as a result key; any other
        // type throws ClassCastException.
        return ((SCaptureResult.Key<?>) key).mKey;
    }
}
