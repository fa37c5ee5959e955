/*
 * Tests the parameter layer under the processors. The first test round-trips a value of each
 * supported type through NativeProcessorParameters.flatten and unflatten. The second test checks
 * that ProcessorParameterImpl stores YUV_420_888 as NV21 in the native store it wraps and maps it
 * back on reads. The third test checks which key names an HDR processor from
 * CameraProcessorManagerImpl offers.
 */
package com.samsung.android.sdk.camera.impl.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.ImageFormat;
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;
import com.samsung.android.sdk.camera.processor.SCameraHdrProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorManager;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.ProcessorDevice;

@RunWith(RobolectricTestRunner.class)
public class ProcessorParameterImplTest {
    /**
     * The key is built here with a generic Range type, captured through an anonymous
     * TypeReferenceForSDK subclass, so the round trip also covers a parameterised value type.
     */
    private static final NativeProcessorParameters.Key<Range<Integer>> RANGE =
            new NativeProcessorParameters.Key<>("multi-input-count-range", new TypeReferenceForSDK<Range<Integer>>() {});

    @Test
    public void valuesOfEveryTypeSurviveFlattenAndUnflatten() {
        NativeProcessorParameters params = new NativeProcessorParameters();
        params.set(NativeProcessorParameters.CAMERA_ID, 1);
        params.set(NativeProcessorParameters.STILL_SIZE, new Size(640, 480));
        params.set(NativeProcessorParameters.STILL_SIZE_LIST, new Size[] {new Size(640, 480), new Size(320, 240)});
        params.set(NativeProcessorParameters.STILL_INPUT_FORMAT_LIST, new int[] {ImageFormat.NV21, ImageFormat.JPEG});
        params.set(NativeProcessorParameters.AVAILABLE_KEY_LIST, new String[] {"camera-id", "still-size"});
        // The empty array covers the zero-length case; below, it must come back as an array of
        // length 0.
        params.set(NativeProcessorParameters.STREAM_SIZE_LIST, new Size[0]);
        params.set(RANGE, new Range<>(2, 4));

        NativeProcessorParameters copy = new NativeProcessorParameters();
        copy.unflatten(params.flatten());
        // Flattening the copy must give the same text as the source, before the per-key checks
        // confirm each typed value, so unflatten loses nothing that flatten wrote.
        assertEquals(params.flatten(), copy.flatten());
        assertEquals(1, (int) copy.get(NativeProcessorParameters.CAMERA_ID));
        assertEquals(new Size(640, 480), copy.get(NativeProcessorParameters.STILL_SIZE));
        assertArrayEquals(new Size[] {new Size(640, 480), new Size(320, 240)},
                copy.get(NativeProcessorParameters.STILL_SIZE_LIST));
        assertArrayEquals(new int[] {ImageFormat.NV21, ImageFormat.JPEG},
                copy.get(NativeProcessorParameters.STILL_INPUT_FORMAT_LIST));
        assertArrayEquals(new String[] {"camera-id", "still-size"},
                copy.get(NativeProcessorParameters.AVAILABLE_KEY_LIST));
        assertEquals(0, copy.get(NativeProcessorParameters.STREAM_SIZE_LIST).length);
        assertEquals(new Range<>(2, 4), copy.get(RANGE));
        // Setting a key to null clears it, so the following get returns null.
        copy.set(NativeProcessorParameters.CAMERA_ID, null);
        assertNull(copy.get(NativeProcessorParameters.CAMERA_ID));
    }

    @Test
    public void formatsReadAsYuvAndAreStoredAsNv21() {
        ProcessorParameterImpl params = new ProcessorParameterImpl(SCameraHdrProcessor.class);
        // The wrapper writes into this store, so reading it directly shows what was stored rather
        // than what the wrapper reports.
        NativeProcessorParameters store = params.getNativeParameter();
        // On the public side the input format is YUV_420_888; the store is expected to hold NV21
        // instead, while JPEG for the output passes through unchanged.
        params.set(SCameraProcessor.STILL_INPUT_FORMAT, ImageFormat.YUV_420_888);
        params.set(SCameraProcessor.STILL_OUTPUT_FORMAT, ImageFormat.JPEG);
        assertEquals(ImageFormat.NV21, (int) store.get(NativeProcessorParameters.STILL_INPUT_FORMAT));
        assertEquals(ImageFormat.JPEG, (int) store.get(NativeProcessorParameters.STILL_OUTPUT_FORMAT));
        // Reading back through the wrapper turns NV21 into YUV_420_888 again, so callers see the
        // value they set.
        assertEquals(ImageFormat.YUV_420_888, (int) params.get(SCameraProcessor.STILL_INPUT_FORMAT));

        // Writing the list straight into the store shows the mapping also works per element on
        // read: NV21 at index 0 comes back as YUV_420_888, and JPEG at index 1 is kept.
        store.set(NativeProcessorParameters.STILL_OUTPUT_FORMAT_LIST, new int[] {ImageFormat.NV21, ImageFormat.JPEG});
        assertArrayEquals(new int[] {ImageFormat.YUV_420_888, ImageFormat.JPEG},
                params.get(SCameraProcessor.STILL_OUTPUT_FORMAT_LIST));
        // A list key that was never set reads as null, not as an empty array.
        assertNull(params.get(SCameraProcessor.STILL_INPUT_FORMAT_LIST));
    }

    @Test
    public void availableKeysAreTheProcessorKeysTheEngineNames() {
        // HDR needs ProcessorDevice.install first; without it the manager test shows
        // createProcessor returning null for HDR.
        ProcessorDevice.install(RuntimeEnvironment.getApplication());
        SCameraHdrProcessor hdr = new CameraProcessorManagerImpl(RuntimeEnvironment.getApplication())
                .createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_HDR);
        List<SCameraProcessorParameter.Key<?>> keys = ((ProcessorParameterImpl) hdr.getParameters()).getAllAvailableKeys();
        Set<String> names = new HashSet<>();
        for (SCameraProcessorParameter.Key<?> key : keys) {
            names.add(key.getName());
        }
        // Equal sizes mean no key name occurs twice in the list.
        assertEquals(keys.size(), names.size());
        // The set comparison ignores order but requires exactly these four names and no others.
        assertEquals(new HashSet<>(List.of(SCameraProcessor.CAMERA_ID.getName(), SCameraProcessor.STILL_SIZE.getName(),
                SCameraProcessor.STILL_INPUT_FORMAT.getName(), SCameraProcessor.STILL_OUTPUT_FORMAT.getName())), names);
        hdr.close();
    }
}
