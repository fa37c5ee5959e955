/*
 * Collects one format's output sizes into a new list, with standard sizes first and then
 * high-resolution sizes. Either group is skipped when the map returns null for it.
 * getHighResolutionOutputSizes needs API 23.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class GetOutputSizeImpl23 {
    public static List<Size> getOutputSizes(StreamConfigurationMap map, int format) {
        List<Size> sizeList = new ArrayList<>();

        if (map.getOutputSizes(format) != null) {
            sizeList.addAll(Arrays.asList(map.getOutputSizes(format)));
        }
        if (map.getHighResolutionOutputSizes(format) != null) {
            sizeList.addAll(Arrays.asList(map.getHighResolutionOutputSizes(format)));
        }

        return sizeList;
    }
}
