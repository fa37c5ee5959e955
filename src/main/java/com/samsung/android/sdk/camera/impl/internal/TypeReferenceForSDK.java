package com.samsung.android.sdk.camera.impl.internal;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Carries a full generic type, such as Range&lt;Integer&gt;, which a Class object cannot express.
 * An anonymous subclass captures the type argument it is declared with; a plain class goes
 * through createSpecializedTypeReference. Two references of the same type have the same hash.
 */
public abstract class TypeReferenceForSDK<T> {

    private final Type mType;
    private final int mHash;

    protected TypeReferenceForSDK() {
        // Holds only for a direct subclass that names the type argument. Extending the raw class
        // throws ClassCastException here. Passing a type variable on gives a TypeVariable, which
        // getRawType rejects.
        ParameterizedType thisType = (ParameterizedType) getClass().getGenericSuperclass();
        mType = thisType.getActualTypeArguments()[0];
        mHash = mType.hashCode();
    }

    /**
     * Takes the Type as given, so SpecializedTypeReference skips the reflection on the superclass.
     */
    private TypeReferenceForSDK(Type type) {
        mType = type;
        mHash = type.hashCode();
    }

    private static final class SpecializedTypeReference<T> extends TypeReferenceForSDK<T> {
        SpecializedTypeReference(Class<T> klass) {
            super(klass);
        }
    }

    public static <T> TypeReferenceForSDK<T> createSpecializedTypeReference(Class<T> klass) {
        return new SpecializedTypeReference<T>(klass);
    }

    public Type getType() {
        return mType;
    }

    /**
     * The erased class: Range for Range&lt;Integer&gt;, Range[] for Range&lt;Integer&gt;[].
     */
    @SuppressWarnings("unchecked")
    public final Class<? super T> getRawType() {
        return (Class<? super T>) getRawType(mType);
    }

    private static Class<?> getRawType(Type type) {
        if (type instanceof Class<?>) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        } else if (type instanceof GenericArrayType) {
            Class<?> component = getRawType(((GenericArrayType) type).getGenericComponentType());
            // A zero-length array is made only to get its class, e.g. Range[] from Range.
            return Array.newInstance(component, 0).getClass();
        }
        // A TypeVariable or WildcardType has no single class.
        throw new IllegalArgumentException("Type " + type + " has no raw class");
    }

    @Override
    public int hashCode() {
        return mHash;
    }
}
