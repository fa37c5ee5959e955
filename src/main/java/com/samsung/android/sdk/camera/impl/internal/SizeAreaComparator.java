package com.samsung.android.sdk.camera.impl.internal;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by area; sizes of equal area are ordered by width, so only equal sizes compare
 * as equal (1920x1080 and 1440x1440 have the same area and are both kept in a sorted set).
 */
public class SizeAreaComparator implements Comparator<Size> {
    @Override
    public int compare(Size lhs, Size rhs) {
        // Products are taken in long, since width times height can overflow int, e.g. 50000x50000
        // is 2.5e9.
        long lhsArea = (long) lhs.getWidth() * lhs.getHeight();
        long rhsArea = (long) rhs.getWidth() * rhs.getHeight();
        if (lhsArea != rhsArea) {
            return Long.compare(lhsArea, rhsArea);
        }
        // Equal area and equal width imply equal height, so 0 is returned only for equal sizes.
        return Integer.compare(lhs.getWidth(), rhs.getWidth());
    }
}
