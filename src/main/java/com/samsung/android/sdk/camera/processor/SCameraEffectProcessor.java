/*
 * Abstract filter processor whose only addition to SCameraProcessor is the FILTER_EFFECT key,
 * typed to SCameraFilter, so parameter get and set return that type without a cast.
 */
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.util.Size;

import com.samsung.android.sdk.camera.filter.SCameraFilter;

/**
 * Applies a camera filter, chosen with {@link #FILTER_EFFECT}.
 */
public abstract class SCameraEffectProcessor extends SCameraProcessor {
    public static final SCameraProcessorParameter.Key<SCameraFilter> FILTER_EFFECT =
            new SCameraProcessorParameter.Key<>("filter-effect", SCameraFilter.class);

    protected SCameraEffectProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }
}
