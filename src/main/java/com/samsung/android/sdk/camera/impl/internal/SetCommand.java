package com.samsung.android.sdk.camera.impl.internal;

import com.samsung.android.sdk.camera.impl.processor.ProcessorParameterImpl;

/**
 * Writes one processor parameter in place of the plain write to the native store.
 */
public interface SetCommand {
    <T> void setValue(ProcessorParameterImpl outer, NativeProcessorParameters metadata,
                      NativeProcessorParameters.Key<T> key, T value);
}
