/*
 * Static argument checks that throw on bad input and otherwise return the checked value, so a call
 * can wrap an argument inline, in an assignment or a constructor call.
 */
package com.samsung.android.sdk.camera.impl.internal;

import java.util.Collection;

/**
 * Argument checks shared by the SDK classes. Each returns its argument when the check passes.
 */
public class Precondition {

    private Precondition() {
    }

    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    /**
     * Both bounds are inclusive.
     */
    public static int checkArgumentInRange(int value, int lower, int upper, String valueName) {
        // Example: value 5 with bounds 0 and 4 fails with "x is out of range of [0, 4] (was 5)"
        // when valueName is x.
        if (value < lower || value > upper) {
            throw new IllegalArgumentException(String.format(
                    "%s is out of range of [%d, %d] (was %d)", valueName, lower, upper, value));
        }
        return value;
    }

    public static <C extends Collection<T>, T> C checkCollectionElementsNotNull(C collection, String valueName) {
        checkNotNull(collection, valueName + " must not be null");
        // Counts the iterations so the message names the position of the first null in iteration
        // order, such as list[2].
        int index = 0;
        for (T element : collection) {
            if (element == null) {
                throw new NullPointerException(String.format("%s[%d] must not be null", valueName, index));
            }
            index++;
        }
        return collection;
    }
}
