/*
 * Maps a parameter's type to a stateless converter between its value and its text in the flattened
 * native parameters. getMarshaler compares the type held by a TypeReferenceForSDK with a fixed set
 * of types: Integer or int, int[], String[], Size, Size[] and Range<Integer>. It returns one
 * shared converter per type, and the unchecked cast holds because each branch returns the
 * converter built for the type it matched. The list forms share the comma splitter, so an empty
 * string and an empty array map to each other.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.util.Range;
import android.util.Size;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Converts parameter values to and from the strings of the flattened native parameters.
 * Lists are comma separated: sizes "640x480,320x240", ints "17,256", a range "[2,4]".
 */
class MarshalerRegistry {
    interface StringMarshaler<T> {
        T unmarshal(String value);

        String marshal(T value);
    }

    private MarshalerRegistry() {
    }

    /**
     * Returns null for a type no marshaler handles.
     */
    @SuppressWarnings("unchecked")
    static <T> StringMarshaler<T> getMarshaler(TypeReferenceForSDK<T> typeReference) {
        // The checks compare exact types, so a subclass or an array such as Integer[] matches
        // nothing and yields null.
        Type type = typeReference.getType();
        if (type == Integer.class || type == int.class) {
            return (StringMarshaler<T>) INTEGER;
        } else if (type == int[].class) {
            return (StringMarshaler<T>) INT_ARRAY;
        } else if (type == String[].class) {
            return (StringMarshaler<T>) STRING_ARRAY;
        } else if (type == Size.class) {
            return (StringMarshaler<T>) SIZE;
        } else if (type == Size[].class) {
            return (StringMarshaler<T>) SIZE_ARRAY;
        } else if (type instanceof ParameterizedType
                && ((ParameterizedType) type).getRawType() == Range.class
                && ((ParameterizedType) type).getActualTypeArguments()[0] == Integer.class) {
            return (StringMarshaler<T>) INTEGER_RANGE;
        }
        return null;
    }

    /** An empty string is an empty list. */
    private static String[] split(String value) {
        // The empty check is needed because "".split(",") gives one empty item, which a parse
        // would reject; split also drops trailing empty pieces, so "1,2," gives two items.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private static final StringMarshaler<Integer> INTEGER = new StringMarshaler<Integer>() {
        @Override
        public Integer unmarshal(String value) {
            // Throws NumberFormatException for text that is not a decimal int, such as "1.5" or
            // "".
            return Integer.parseInt(value);
        }

        @Override
        public String marshal(Integer value) {
            return value.toString();
        }
    };

    private static final StringMarshaler<int[]> INT_ARRAY = new StringMarshaler<int[]>() {
        @Override
        public int[] unmarshal(String value) {
            String[] items = split(value);
            int[] result = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                result[i] = Integer.parseInt(items[i]);
            }
            return result;
        }

        @Override
        public String marshal(int[] value) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < value.length; i++) {
                // The comma goes before every item but the first, so {17, 256} becomes "17,256",
                // and an empty array becomes "", which split turns back into an empty array.
                sb.append(i == 0 ? "" : ",").append(value[i]);
            }
            return sb.toString();
        }
    };

    private static final StringMarshaler<String[]> STRING_ARRAY = new StringMarshaler<String[]>() {
        @Override
        public String[] unmarshal(String value) {
            return split(value);
        }

        @Override
        public String marshal(String[] value) {
            return String.join(",", value);
        }
    };

    private static final StringMarshaler<Size> SIZE = new StringMarshaler<Size>() {
        @Override
        public Size unmarshal(String value) {
            // Size.parseSize reads "WxH", the form Size.toString writes, so 640x480 round-trips.
            return Size.parseSize(value);
        }

        @Override
        public String marshal(Size value) {
            return value.toString();
        }
    };

    private static final StringMarshaler<Size[]> SIZE_ARRAY = new StringMarshaler<Size[]>() {
        @Override
        public Size[] unmarshal(String value) {
            String[] items = split(value);
            Size[] result = new Size[items.length];
            for (int i = 0; i < items.length; i++) {
                // Each item is parsed on its own, and one malformed item ends the call with an
                // exception and no array.
                result[i] = Size.parseSize(items[i]);
            }
            return result;
        }

        @Override
        public String marshal(Size[] value) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < value.length; i++) {
                sb.append(i == 0 ? "" : ",").append(value[i]);
            }
            return sb.toString();
        }
    };

    private static final StringMarshaler<Range<Integer>> INTEGER_RANGE = new StringMarshaler<Range<Integer>>() {
        @Override
        public Range<Integer> unmarshal(String value) {
            // Drops the first and last characters (the brackets), so "[2,4]" becomes "2,4" and
            // then bounds {"2", "4"}; "[]" leaves no bounds for bounds[0] to read.
            String[] bounds = split(value.substring(1, value.length() - 1));
            // Range refuses a lower bound above the upper one, so "[4,2]" ends in
            // IllegalArgumentException.
            return new Range<>(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]));
        }

        @Override
        public String marshal(Range<Integer> value) {
            // Writes the bracketed form without spaces, as unmarshal reads it.
            return "[" + value.getLower() + "," + value.getUpper() + "]";
        }
    };
}
