package com.samsung.android.sdk.camera.impl.internal;

import com.samsung.android.sdk.camera.impl.processor.ProcessorParameterImpl;

/**
 * Reads one processor parameter in place of the plain read from the native store.
 */
public interface GetCommand {
    <T> T getValue(ProcessorParameterImpl outer, NativeProcessorParameters metadata,
                   NativeProcessorParameters.Key<T> key);
}
