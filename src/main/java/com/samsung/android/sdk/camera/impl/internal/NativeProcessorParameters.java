/*
 * Stores processor parameters as an insertion-ordered map of string names to string values, with
 * typed access through Key objects. get and set look up a MarshalerRegistry marshaler from the
 * key's type reference to convert between typed values and strings. flatten joins the entries into
 * one name=value;name=value string, and unflatten rebuilds the map from such a string. The private
 * set refuses any name or value containing =, ; or NUL, so stored entries survive that round trip.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.text.TextUtils;
import android.util.Size;

import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class NativeProcessorParameters {
    private static final String TAG = "SEC_SDK/" + NativeProcessorParameters.class.getSimpleName();
    public static final Key<Size[]> STREAM_SIZE_LIST = new Key("stream-size-list", Size[].class);
    public static final Key<Size[]> STILL_SIZE_LIST = new Key("still-size-list", Size[].class);
    public static final Key<int[]> STILL_OUTPUT_FORMAT_LIST = new Key("still-output-format-list", int[].class);
    public static final Key<int[]> STILL_INPUT_FORMAT_LIST = new Key("still-input-format-list", int[].class);
    public static final Key<String[]> AVAILABLE_KEY_LIST = new Key("available-key-list", String[].class);
    public static final Key<Integer> CAMERA_ID = new Key("camera-id", int.class);
    public static final Key<Integer> STREAM_FORMAT = new Key("stream-format", int.class);
    public static final Key<Integer> BEAUTY_LEVEL = new Key("beauty-level", int.class);
    public static final Key<Integer> STILL_INPUT_FORMAT = new Key("still-input-format", int.class);
    public static final Key<Integer> STILL_OUTPUT_FORMAT = new Key("still-output-format", int.class);
    public static final Key<Size> STILL_SIZE = new Key("still-size", Size.class);
    public static final Key<Size> STREAM_SIZE = new Key("stream-size", Size.class);
    /**
     * A LinkedHashMap keeps insertion order, which fixes the order of entries in the flatten and
     * dump output.
     */
    private final Map<String, String> mMap = new LinkedHashMap<>();

    /**
     * Returns null for an absent entry. A stored string whose key type has no marshaler raises
     * UnsupportedOperationException.
     */
    public <T> T get(Key<T> key) {
        Precondition.checkNotNull(key, "key must not null");
        String name = key.getName();
        String value = this.mMap.get(name);
        SDKUtil.Log.v(TAG, "Key: " + name + " Value: " + value);
        if (value == null) {
            return null;
        } else {
            MarshalerRegistry.StringMarshaler<T> marshaler = MarshalerRegistry.getMarshaler(key.getTypeReference());
            SDKUtil.Log.v(TAG, "Marshaler: " + marshaler);
            if (marshaler == null) {
                throw new UnsupportedOperationException("Could not find marshaler that matches the requested type reference " + key.getTypeReference());
            } else {
                return marshaler.unmarshal(value);
            }
        }
    }

    /**
     * A null value deletes the entry. Any other value is marshaled to a string and then checked;
     * an invalid one is logged and dropped, which leaves any previous entry unchanged.
     */
    public <T> void set(Key<T> key, T value) {
        Precondition.checkNotNull(key, "key must not null");
        if (value == null) {
            this.remove(key.getName());
        } else {
            MarshalerRegistry.StringMarshaler<T> marshaler = MarshalerRegistry.getMarshaler(key.getTypeReference());
            this.set(key.getName(), marshaler.marshal(value));
        }
    }

    /**
     * For example, entries camera-id=1 then beauty-level=3 give camera-id=1;beauty-level=3 once
     * the trailing separator is cut. An empty map gives an empty string.
     */
    public String flatten() {
        StringBuilder str = new StringBuilder(128);
        Iterator keyIterator = this.mMap.keySet().iterator();

        while(keyIterator.hasNext()) {
            String k = (String)keyIterator.next();
            str.append(k);
            str.append("=");
            str.append(this.mMap.get(k));
            str.append(";");
        }

        if (!this.mMap.isEmpty()) {
            str.deleteCharAt(str.length() - 1);
        }

        return str.toString();
    }

    /**
     * Clears the existing entries first. Each ;-separated piece is split at the first character
     * 61, the separator flatten writes after the name. Pieces without that separator are skipped,
     * and a repeated name overwrites the earlier value at its original position.
     */
    public void unflatten(String flattened) {
        this.mMap.clear();
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
        splitter.setString(flattened);
        Iterator pairIterator = splitter.iterator();

        while(pairIterator.hasNext()) {
            String kv = (String)pairIterator.next();
            int pos = kv.indexOf(61);
            if (pos != -1) {
                String k = kv.substring(0, pos);
                String v = kv.substring(pos + 1);
                this.mMap.put(k, v);
            }
        }

    }

    /**
     * Logs the entry count and then each entry at error level, in insertion order.
     */
    public void dump() {
        SDKUtil.Log.e(TAG, "dump: size=" + this.mMap.size());
        Iterator keyIterator = this.mMap.keySet().iterator();

        while(keyIterator.hasNext()) {
            String k = (String)keyIterator.next();
            SDKUtil.Log.e(TAG, "dump: " + k + "=" + this.mMap.get(k));
        }

    }

    private void remove(String key) {
        this.mMap.remove(key);
    }

    private void set(String key, String value) {
        // A separator inside a name or value would split differently when read back. For example,
        // the value a;b flattens to k=a;b, which unflatten reads back as k=a plus a piece b that
        // it discards.
        if (key.indexOf(61) == -1 && key.indexOf(59) == -1 && key.indexOf(0) == -1) {
            if (value.indexOf(61) == -1 && value.indexOf(59) == -1 && value.indexOf(0) == -1) {
                this.put(key, value);
            } else {
                SDKUtil.Log.e(TAG, "Value \"" + value + "\" contains invalid character (= or ; or \\0)");
            }
        } else {
            SDKUtil.Log.e(TAG, "Key \"" + key + "\" contains invalid character (= or ; or \\0)");
        }

    }

    /**
     * Removing before putting moves a re-set name to the end of the order. Starting from a=1;b=2,
     * setting a to 3 flattens as b=2;a=3.
     */
    private void put(String key, String value) {
        this.mMap.remove(key);
        this.mMap.put(key, value);
    }

    /**
     * Typed parameter name. Its type reference selects the marshaler, and two keys are equal only
     * when both name and raw class match.
     */
    public static final class Key<T> {
        private final String mName;
        private final Class<T> mType;
        private final TypeReferenceForSDK<T> mTypeReference;
        private final int mHash;

        public Key(String name, Class<T> type) {
            this.mType = type;
            this.mTypeReference = TypeReferenceForSDK.createSpecializedTypeReference(type);
            this.mName = name;
            // The hash is computed once from the name and the type reference. equals uses it as a
            // quick reject before comparing name and class.
            this.mHash = this.mName.hashCode() ^ this.mTypeReference.hashCode();
        }

        public Key(String name, TypeReferenceForSDK<T> typeReference) {
            this.mName = name;
            this.mType = (Class<T>) typeReference.getRawType();
            this.mTypeReference = typeReference;
            this.mHash = this.mName.hashCode() ^ this.mTypeReference.hashCode();
        }

        public final String getName() {
            return this.mName;
        }

        public final int hashCode() {
            return this.mHash;
        }

        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.hashCode() == o.hashCode()) {
                if (!(o instanceof Key)) {
                    return false;
                } else {
                    Key<?> lhs = (Key)o;
                    return this.mName.equals(lhs.mName) && this.mType.equals(lhs.mType);
                }
            } else {
                return false;
            }
        }


        /**
         * Although private, it is readable from the enclosing class, which uses it to pick a
         * marshaler.
         */
        private TypeReferenceForSDK<T> getTypeReference() {
            return this.mTypeReference;
        }
    }
}
