/*
 * Builds the registry of image processors this device can run, and creates one processor at a time
 * on request. The constructor first gathers still sizes from a fixed list and from each camera's
 * JPEG and YUV_420_888 outputs. It then registers, by reflection, each processor whose
 * system-feature and native-library checks pass. createProcessor closes the processor it made
 * before and builds the new one from mMap, passing it the gathered sizes.
 * getAvailableProcessorTypeList and isProcessorAvailable both read the same mMap, so they report
 * exactly what createProcessor can build.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.SizeAreaComparator;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Camera processor manager implementation
 */
public class CameraProcessorManagerImpl extends SCameraProcessorManager {
    private static final String TAG = "SEC_SDK/" + CameraProcessorManagerImpl.class.getSimpleName();

    /**
     * Chosen once, by SDK level: API 23 and up also reports high-resolution sizes, API 21–22
     * reports only standard sizes, and below that it is null, so no camera sizes are added.
     */
    private static final GetOutputSizeHelperBase HELPER_IMPL;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            HELPER_IMPL = new GetOutputSizeHelperImpl23();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HELPER_IMPL = new GetOutputSizeHelperImpl21();
        } else {
            HELPER_IMPL = null;
        }
    }

    /**
     * Pairs a public ProcessorType key with the class that implements it. createProcessor calls
     * that class's (Context, Size[]) constructor by reflection. Any failure is logged and gives
     * null, which the manager's createProcessor then returns.
     */
    private static class ProcessorInfo {
        private SCameraProcessorManager.ProcessorType<?> mKey;
        private Class<? extends SCameraProcessor> mProcessorClass;

        protected ProcessorInfo(SCameraProcessorManager.ProcessorType<? extends SCameraProcessor> key,
                                Class<? extends SCameraProcessor> processor) {
            mKey = key;
            mProcessorClass = processor;
        }

        public SCameraProcessorManager.ProcessorType<?> getKey() {
            return mKey;
        }

        SCameraProcessor createProcessor(Context context, Size[] sizeList) {
            SCameraProcessor instance = null;

            try {
                instance = mProcessorClass.getConstructor(
                        new Class<?>[] { Context.class, Size[].class }).newInstance(
                        context, sizeList
                );
            } catch (Exception e) {
                SDKUtil.Log.e(TAG, "Unable to create instance for " + getKey().getName(), e);
            }

            return instance;
        }
    }

    /**
     * Candidate still sizes, kept in the reverse of SizeAreaComparator's order. Entries the
     * comparator treats as equal, such as the repeated 1920x1080, are stored once.
     */
    private final SortedSet<Size> mSupportedSizeSet;
    /**
     * Keyed by the system-feature string in column 0 of processorList. LinkedHashMap keeps
     * registration order, so the list of available types follows processorList order.
     */
    private final Map<String, ProcessorInfo> mMap;

    /**
     * The single processor this manager created last. Creating another closes this one first.
     */
    private SCameraProcessor mProcessorInstance;

    public CameraProcessorManagerImpl(Context context) {
        super(context);
        mProcessorInstance = null;

        CameraManager cm = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);

        mSupportedSizeSet = new TreeSet<>(Collections.reverseOrder(new SizeAreaComparator()));

        mSupportedSizeSet.addAll(Arrays.asList(
                new Size(1440, 1440),
                new Size(720, 720),
                new Size(1920, 1080),
                new Size(1440, 1080),
                new Size(1088, 1088),
                new Size(1280, 720),
                new Size(1056, 704),
                new Size(1024, 768),
                new Size(960, 720),
                new Size(800, 450),
                new Size(720, 720),
                new Size(720, 480),
                new Size(640, 480),
                new Size(352, 288),
                new Size(320, 240),
                new Size(256, 144),
                new Size(176, 144),
                new Size(5312, 2988),
                new Size(3984, 2988),
                new Size(3264, 2448),
                new Size(3264, 1836),
                new Size(2976, 2976),
                new Size(2048, 1152),
                new Size(1920, 1080),
                new Size(1280, 720),
                new Size(960, 720),
                new Size(640, 480),
                new Size(1920, 1080),
                new Size(1280, 720),
                new Size(640, 480),
                new Size(320, 240)
        ));

        // Any exception here ends the scan and keeps only the sizes collected so far. Construction
        // still goes on to register processors.
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);

                StreamConfigurationMap scMap =
                        cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (HELPER_IMPL != null) {
                    mSupportedSizeSet.addAll(HELPER_IMPL.getOutputSizes(scMap, ImageFormat.JPEG)); // JPEG
                    mSupportedSizeSet.addAll(HELPER_IMPL.getOutputSizes(scMap, ImageFormat.YUV_420_888)); // YUV 420
                }
            }
        } catch (CameraAccessException cae) {
            SDKUtil.Log.v(TAG, "Fail to access camera.", cae);
        } catch (Throwable et) {
            SDKUtil.Log.v(TAG, "Unknown error.", et);
        }

        mMap = new LinkedHashMap<>();

        // Each row holds three things: the system-feature name, which is also the map key; the
        // implementation class name; and the name of the static ProcessorType field on
        // SCameraProcessorManager.
        String[][] processorList = new String[][]
        {
                {
                        "com.samsung.android.sdk.camera.processor.panorama",
                        "com.samsung.android.sdk.camera.impl.processor.PanoramaProcessorImpl",
                        "PROCESSOR_TYPE_PANORAMA"
                },
                {
                        "com.samsung.android.sdk.camera.processor.lls",
                        "com.samsung.android.sdk.camera.impl.processor.LowLightProcessorImpl",
                        "PROCESSOR_TYPE_LOW_LIGHT"
                },
                {
                        "com.samsung.android.sdk.camera.processor.effect",
                        "com.samsung.android.sdk.camera.impl.processor.EffectProcessorImpl",
                        "PROCESSOR_TYPE_EFFECT"
                },
                {
                        "com.samsung.android.sdk.camera.processor.hdr",
                        "com.samsung.android.sdk.camera.impl.processor.HdrProcessorImpl",
                        "PROCESSOR_TYPE_HDR"
                },
                {
                        "com.samsung.android.sdk.camera.processor.dof",
                        "com.samsung.android.sdk.camera.impl.processor.DepthOfFieldProcessorImpl",
                        "PROCESSOR_TYPE_DEPTH_OF_FIELD"
                },
                {
                        "com.samsung.android.sdk.camera.processor.haze",
                        "com.samsung.android.sdk.camera.impl.processor.HazeRemoveProcessorImpl",
                        "PROCESSOR_TYPE_HAZE_REMOVE"
                },
                {
                        "com.samsung.android.sdk.camera.processor.gif",
                        "com.samsung.android.sdk.camera.impl.processor.GifProcessorImpl",
                        "PROCESSOR_TYPE_GIF"
                },
        };

        // Two checks must both pass for a row to be registered. Example: effect needs its system
        // feature but skips the native check. Haze and GIF need no feature but do need
        // NativeProcessor.checkCoreBaseLoaded(). Panorama needs both.
        for (String[] item : processorList) {
            // Haze and GIF are registered even without the system feature
            if (!(mContext.getPackageManager().hasSystemFeature(item[0]) ||
                    "com.samsung.android.sdk.camera.processor.haze".equals(item[0]) ||
                    "com.samsung.android.sdk.camera.processor.gif".equals(item[0])
            )) {
                continue;
            }
            // All processors except effect need the native core library
            if (!("com.samsung.android.sdk.camera.processor.effect".equals(item[0]) ||
                  NativeProcessor.checkCoreBaseLoaded()
            )) {
                continue;
            }

            // Class.forName is called with initialize=true, so the class's static initializers run
            // here. The key is read from a static field, hence get(null). Any listed failure is
            // logged and only that row is skipped.
            try {
                // Get Processor implementation first.
                Class<? extends SCameraProcessor> processorclass = (Class<? extends SCameraProcessor>)Class.forName(
                        item[1],
                        true,
                        CameraProcessorManagerImpl.class.getClassLoader()
                );
                // Get its Key
                @SuppressWarnings("unchecked")
                SCameraProcessorManager.ProcessorType<?> key = (SCameraProcessorManager.ProcessorType<?>)
                        SCameraProcessorManager.class.getDeclaredField(item[2]).get(null);
                // Store them!
                mMap.put(item[0], new ProcessorInfo(key, processorclass));
            } catch (ClassNotFoundException e) {
                SDKUtil.Log.e(TAG, "Unable to find implementation Class for (" + item[0] + ")", e);
            } catch (IllegalAccessException e) {
                SDKUtil.Log.e(TAG, "Unable to find implementation Class for (" + item[0] + ")", e);
            } catch (IllegalArgumentException e) {
                SDKUtil.Log.e(TAG, "Unable to find implementation Class for (" + item[0] + ")", e);
            } catch (NoSuchFieldException e) {
                SDKUtil.Log.e(TAG, "Unable to find implementation Class for (" + item[0] + ")", e);
            } catch (SecurityException e) {
                SDKUtil.Log.e(TAG, "Unable to find implementation Class for (" + item[0] + ")", e);
            }
        }
    }

    /**
     * simpleName must match a feature-string key in mMap. Exceptions from closing the old
     * processor are swallowed, and the old instance is dropped before the lookup. An unknown name
     * therefore returns null and leaves no processor open. Each creation receives a new array of
     * the sizes, in the set's order.
     */
    @Override
    protected SCameraProcessor createProcessor(String simpleName) {
        if (mProcessorInstance != null) {
            SDKUtil.Log.v(TAG, "Processor " + mProcessorInstance + " is alread created. Close it.");
            try {
                mProcessorInstance.close();
            } catch (Exception e) {
            }

            mProcessorInstance = null;
        }

        if (mMap.containsKey(simpleName)) {
            mProcessorInstance =
                mMap.get(simpleName).createProcessor(mContext, mSupportedSizeSet.toArray(new Size[0]));
        }

        return mProcessorInstance;
    }

    /**
     * Returns the registered keys in registration order, wrapped so callers cannot modify the
     * list.
     */
    @Override
    public List<ProcessorType<?>> getAvailableProcessorTypeList() {
        List<ProcessorType<?>> ret = new ArrayList<>();

        for (String key : mMap.keySet()) {
            ret.add(mMap.get(key).getKey());
        }

        return Collections.unmodifiableList(ret);
    }

    /**
     * Matches type.getName() against the feature-string keys in mMap. A null type becomes "",
     * which no key in processorList equals, so the result is false.
     */
    @Override
    public boolean isProcessorAvailable(ProcessorType<?> type) {
        String key = (type == null) ? "" : type.getName();
        return getAvailableProcessorNameList().contains(key);
    }

    private List<String> getAvailableProcessorNameList() {
        return Collections.unmodifiableList(new ArrayList<>(mMap.keySet()));
    }

    /**
     * Lets the static block pick a size lookup per SDK level. This keeps the call to
     * getHighResolutionOutputSizes, which was added in API 23, in a class used only when that
     * level is present.
     */
    private interface GetOutputSizeHelperBase {
        public List<Size> getOutputSizes(StreamConfigurationMap map, int format);
    }

    private static class GetOutputSizeHelperImpl23 implements GetOutputSizeHelperBase {
        @Override
        public List<Size> getOutputSizes(StreamConfigurationMap map, int format) {
            return GetOutputSizeImpl23.getOutputSizes(map, format);
        }
    }

    private static class GetOutputSizeHelperImpl21 implements GetOutputSizeHelperBase {
        @Override
        public List<Size> getOutputSizes(StreamConfigurationMap map, int format) {
            return GetOutputSizeImpl21.getOutputSizes(map, format);
        }
    }
}
