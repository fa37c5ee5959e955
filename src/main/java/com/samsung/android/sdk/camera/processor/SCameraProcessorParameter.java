package com.samsung.android.sdk.camera.processor;

import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;

/**
 * Parameters of a {@link SCameraProcessor}. Values are read and written with the Key constants
 * declared on the processor classes (the key holder).
 */
public abstract class SCameraProcessorParameter {
    /**
     * Names of the keys the processor accepts.
     */
    public static final Key<String[]> AVAILABLE_KEY_LIST = new Key<>("available-key-list", String[].class);

    /**
     * Only checks keyHolderType for null; subclasses report the holder through getKeyHolderClass.
     */
    protected SCameraProcessorParameter(Class<?> keyHolderType) {
        Precondition.checkNotNull(keyHolderType, "keyHolderType must not null");
    }

    protected abstract Class<?> getKeyHolderClass();

    public abstract <T> T getBase(Key<T> key, TypeReferenceForSDK<T> type);

    public abstract <T> void setBase(Key<T> key, TypeReferenceForSDK<T> type, T value);

    /**
     * Returns null when the value is not set.
     */
    public <T> T get(Key<T> key) {
        Precondition.checkNotNull(key, "key must not null");
        // The key's own type reference goes along, so generic types such as Range<Integer> survive
        // erasure.
        return getBase(key, key.getTypeReference());
    }

    public <T> void set(Key<T> key, T value) {
        Precondition.checkNotNull(key, "key must not null");
        // A null value is passed on to setBase as it is.
        setBase(key, key.getTypeReference(), value);
    }

    /**
     * A typed parameter key: a name plus the type of its value.
     */
    public static final class Key<T> {
        private final String mName;
        private final TypeReferenceForSDK<T> mTypeReference;

        /**
         * Package-private, so keys can be declared only in this package, on the processor classes.
         */
        Key(String name, Class<T> type) {
            this(name, TypeReferenceForSDK.createSpecializedTypeReference(type));
        }

        Key(String name, TypeReferenceForSDK<T> typeReference) {
            mName = name;
            mTypeReference = typeReference;
        }

        public String getName() {
            return mName;
        }

        TypeReferenceForSDK<T> getTypeReference() {
            return mTypeReference;
        }
    }
}
