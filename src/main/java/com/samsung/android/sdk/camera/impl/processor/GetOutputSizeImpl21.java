/*
 * Returns one format's standard output sizes from the map as a list, or an empty list when the map
 * returns null. It uses only API 21 calls.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class GetOutputSizeImpl21 {
    public static List<Size> getOutputSizes(StreamConfigurationMap map, int format) {
        if (map.getOutputSizes(format) != null) {
            return Arrays.asList(map.getOutputSizes(format));
        } else {
            return new ArrayList<>();
        }
    }
}
