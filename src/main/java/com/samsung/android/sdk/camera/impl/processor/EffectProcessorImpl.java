/*
 * Runs the public effect processor API on one processor of the native effect engine. The
 * constructor creates that processor, giving the supported sizes as both the still and the stream
 * size list. mParameters mirrors the engine's values and is rebuilt from the engine after each
 * write. FILTER_EFFECT is carried over by hand on each rebuild, since the engine values do not
 * hold it.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.processor.SCameraEffectProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

/**
 * Effect processor over the native effect engine. The chosen filter is kept on the Java side,
 * in the parameters (FILTER_EFFECT); everything else goes to the engine.
 */
public final class EffectProcessorImpl extends SCameraEffectProcessor {
    /**
     * The feature string that names the engine processor, used both to create it and to ask its
     * version.
     */
    private static final String NAME = "com.samsung.android.sdk.camera.processor.effect";

    private final NativeProcessor mProcessor;
    private ProcessorParameterImpl mParameters;

    public EffectProcessorImpl(Context context, Size[] sizeList) {
        super(context, sizeList);

        NativeProcessorParameters parameter = new NativeProcessorParameters();
        parameter.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
        parameter.set(NativeProcessorParameters.STREAM_SIZE_LIST, mSupportedSizes);
        mProcessor = new NativeProcessor(NAME, parameter);

        // Reads the engine's defaults, sets camera id 0, writes them back and reads them again, so
        // that mParameters holds what the engine kept rather than what was asked for.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        mParameters.set(SCameraProcessor.CAMERA_ID, 0);
        mProcessor.setParameters(mParameters.getNativeParameter());
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
    }

    /**
     * The engine's effect version; face AR filters need 2 or later.
     */
    public static int getEffectProcessorVersion() {
        return NativeProcessor.getProcessorVersion(NAME);
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();
        // No request reports back, so the engine gets no event handler.
        mProcessor.initialize(null);
        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();
        mProcessor.deinitialize();
        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();
        // Builds a fresh wrapper over the engine values and copies FILTER_EFFECT in, since the
        // engine values do not carry it.
        ProcessorParameterImpl param = new ProcessorParameterImpl(mParameters.getNativeParameter(),
                getClass().getSuperclass());
        param.set(FILTER_EFFECT, mParameters.get(FILTER_EFFECT));
        return param;
    }

    @Override
    public void setParameters(SCameraProcessorParameter params) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(params, "SCameraProcessorParameter must not null");
        // Only this implementation's parameter type holds the native values passed on below, so
        // any other SCameraProcessorParameter is refused.
        if (!(params instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }

        ProcessorParameterImpl param = (ProcessorParameterImpl) params;
        mProcessor.setParameters(param.getNativeParameter());
        // Re-reads the engine so that refused values show the engine's own, then takes
        // FILTER_EFFECT from the caller, as the engine never sees it.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        mParameters.set(FILTER_EFFECT, param.get(FILTER_EFFECT));
    }

    @Override
    protected void performClose() {
        // Releases the engine processor; NativeProcessor.close returns at once if it was already
        // released.
        mProcessor.close();
    }
}
