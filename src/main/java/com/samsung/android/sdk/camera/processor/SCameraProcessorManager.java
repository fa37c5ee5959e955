package com.samsung.android.sdk.camera.processor;

import android.content.Context;

import com.samsung.android.sdk.camera.impl.internal.Precondition;

import java.util.List;

/**
 * Lists the processors the device offers and creates them. Only one processor is alive at a
 * time: creating a processor closes the one created before.
 */
public abstract class SCameraProcessorManager {
    /**
     * Each name is the device feature string; createProcessor passes it on unchanged.
     */
    public static final ProcessorType<SCameraPanoramaProcessor> PROCESSOR_TYPE_PANORAMA =
            new ProcessorType<>("com.samsung.android.sdk.camera.processor.panorama");
    public static final ProcessorType<SCameraLowLightProcessor> PROCESSOR_TYPE_LOW_LIGHT =
            new ProcessorType<>("com.samsung.android.sdk.camera.processor.lls");
    public static final ProcessorType<SCameraEffectProcessor> PROCESSOR_TYPE_EFFECT =
            new ProcessorType<>("com.samsung.android.sdk.camera.processor.effect");
    public static final ProcessorType<SCameraHdrProcessor> PROCESSOR_TYPE_HDR =
            new ProcessorType<>("com.samsung.android.sdk.camera.processor.hdr");
    public static final ProcessorType<SCameraDepthOfFieldProcessor> PROCESSOR_TYPE_DEPTH_OF_FIELD =
            new ProcessorType<>("com.samsung.android.sdk.camera.processor.dof");
    public static final ProcessorType<SCameraHazeRemoveProcessor> PROCESSOR_TYPE_HAZE_REMOVE =
            new ProcessorType<>("com.samsung.android.sdk.camera.processor.haze");
    public static final ProcessorType<SCameraGifProcessor> PROCESSOR_TYPE_GIF =
            new ProcessorType<>("com.samsung.android.sdk.camera.processor.gif");

    protected Context mContext;

    protected SCameraProcessorManager(Context context) {
        mContext = context;
    }

    /**
     * Returns null when the type is not available on the device.
     */
    @SuppressWarnings("unchecked")
    public <T extends SCameraProcessor> T createProcessor(ProcessorType<T> type) {
        // A null type fails here rather than inside the implementation.
        Precondition.checkNotNull(type, "type must not null");
        // The cast is unchecked: it holds only while the implementation maps each name to an
        // instance of the type's class.
        return (T) createProcessor(type.getName());
    }

    /**
     * Receives the full feature name from ProcessorType.getName.
     */
    protected abstract SCameraProcessor createProcessor(String simpleName);

    public abstract List<ProcessorType<?>> getAvailableProcessorTypeList();

    public abstract boolean isProcessorAvailable(ProcessorType<?> type);

    /**
     * Names one kind of processor; the name is the device feature string of that processor.
     */
    public static final class ProcessorType<T extends SCameraProcessor> {
        private final String mName;

        /**
         * Private, so the constants above are the only processor types there are.
         */
        private ProcessorType(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}
