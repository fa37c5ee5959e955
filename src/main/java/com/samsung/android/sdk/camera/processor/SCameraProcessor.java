package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;

/**
 * Base of every processor: the parameter keys they share and the initialize/close life cycle.
 * A processor is created by {@link SCameraProcessorManager}, configured, initialized, used,
 * deinitialized and finally closed; a closed processor refuses every call.
 */
public abstract class SCameraProcessor implements AutoCloseable {
    public static final SCameraProcessorParameter.Key<Integer> CAMERA_ID =
            new SCameraProcessorParameter.Key<>("camera-id", Integer.class);
    public static final SCameraProcessorParameter.Key<Integer> STREAM_FORMAT =
            new SCameraProcessorParameter.Key<>("stream-format", Integer.class);
    public static final SCameraProcessorParameter.Key<Size> STREAM_SIZE =
            new SCameraProcessorParameter.Key<>("stream-size", Size.class);
    public static final SCameraProcessorParameter.Key<Size> STILL_SIZE =
            new SCameraProcessorParameter.Key<>("still-size", Size.class);
    public static final SCameraProcessorParameter.Key<Integer> STILL_INPUT_FORMAT =
            new SCameraProcessorParameter.Key<>("still-input-format", Integer.class);
    public static final SCameraProcessorParameter.Key<Integer> STILL_OUTPUT_FORMAT =
            new SCameraProcessorParameter.Key<>("still-output-format", Integer.class);
    public static final SCameraProcessorParameter.Key<int[]> STILL_INPUT_FORMAT_LIST =
            new SCameraProcessorParameter.Key<>("still-input-format-list", int[].class);
    public static final SCameraProcessorParameter.Key<int[]> STILL_OUTPUT_FORMAT_LIST =
            new SCameraProcessorParameter.Key<>("still-output-format-list", int[].class);
    /**
     * A type reference is needed here because a Class object cannot carry Range's Integer type
     * argument.
     */
    public static final SCameraProcessorParameter.Key<Range<Integer>> MULTI_INPUT_COUNT_RANGE =
            new SCameraProcessorParameter.Key<>("multi-input-count-range",
                    new TypeReferenceForSDK<Range<Integer>>() {});

    protected Context mContext;
    /** Sizes the device offers, largest first. */
    protected Size[] mSupportedSizes;

    /**
     * Only ever turns true; close uses it so performClose runs once.
     */
    private boolean mClosed = false;
    /**
     * Changed only through setInitialized; close reads it to decide whether deinitialize must run
     * first.
     */
    private boolean mInitialized = false;

    protected SCameraProcessor(Context context, Size[] supportedSizes) {
        mContext = context;
        mSupportedSizes = supportedSizes;
    }

    public abstract void initialize();

    public abstract void deinitialize();

    public abstract SCameraProcessorParameter getParameters();

    public abstract void setParameters(SCameraProcessorParameter params);

    /** Releases what the implementation holds; called once, by {@link #close()}. */
    protected abstract void performClose();

    /**
     * Deinitializes an initialized processor, then releases it. Later calls do nothing.
     */
    @Override
    public synchronized void close() {
        // A repeated close returns here, so performClose never runs twice.
        if (mClosed) {
            return;
        }
        // Deinitializing comes first, while what performClose releases still exists.
        if (mInitialized) {
            deinitialize();
        }
        performClose();
        // Set only after performClose returns; if it throws, the processor stays open and close
        // can be tried again.
        mClosed = true;
    }

    protected void throwIfProcessorIsClosed() {
        if (mClosed) {
            throw new IllegalStateException("Processor is closed.");
        }
    }

    protected void checkInitialized() {
        if (!mInitialized) {
            throw new IllegalStateException("Processor is not initialized. Call initialize() first.");
        }
    }

    protected void checkNotInitialized() {
        if (mInitialized) {
            throw new IllegalStateException("Processor is already initialized.");
        }
    }

    /**
     * The base class never changes mInitialized on its own; subclasses set it through this method.
     */
    protected void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }

    /**
     * A callback without a handler is called on the caller's looper; a caller thread without a
     * looper is refused.
     */
    protected static <T> Handler checkHandler(Handler handler, T callback) {
        // With a null callback or a given handler, the handler is returned unchanged, null
        // included.
        if (callback != null && handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalArgumentException("No handler given, and current thread has no looper!");
            }
            // Bound to the caller's looper, so callbacks run on the thread that registered them.
            return new Handler(looper);
        }
        return handler;
    }
}
