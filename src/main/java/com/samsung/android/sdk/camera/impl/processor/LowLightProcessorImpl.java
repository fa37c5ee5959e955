/*
 * Wraps a native low-light multi-image processor behind the SCameraLowLightProcessor API.
 * Parameters live in the native side, and each change is read back into mParameters. initialize()
 * fixes the input size and formats, starts a background thread and hands its handler to the native
 * processor. requestMultiProcess() checks a batch of images against those values and streams them
 * to native code. Native events come back through mNativeEventCallback and are posted to the
 * caller's handler as completed images or errors. deinitialize() reverses initialize(), and
 * close() releases the native processor.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraLowLightProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;
import java.util.List;

public final class LowLightProcessorImpl extends SCameraLowLightProcessor {
    private static final String TAG = "SEC_SDK/" + LowLightProcessorImpl.class.getSimpleName();
    private final NativeProcessor mProcessor;
    private ProcessorParameterImpl mParameters;
    /**
     * Allowed batch sizes for requestMultiProcess, refreshed whenever parameters are read back
     * from native code.
     */
    private Range<Integer> mMaxCount;
    /**
     * Captured in initialize(), so images are checked against the size and formats in effect at
     * that time, not against later parameter changes.
     */
    private Size mInputSize;
    private int mInputFormat, mOutputFormat;
    private Handler mUserHandler, mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private EventCallback mUserCallback;
    private ByteBufferHelper mBufferHelper;
    public LowLightProcessorImpl(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
        NativeProcessorParameters parameter = new NativeProcessorParameters();
        parameter.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
        mProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.lls", parameter);
        mProcessor.setNativeEventCallback(mNativeEventCallback);

        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), this.getClass().getSuperclass());
        // Camera id 0 is written, and the parameters are then read back, because native code may
        // adjust values when they are set; the count range is taken from that read-back copy.
        mParameters.set(SCameraProcessor.CAMERA_ID, 0);
        mProcessor.setParameters(mParameters.getNativeParameter());
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), this.getClass().getSuperclass());
        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        mInputSize = mParameters.get(SCameraProcessor.STILL_SIZE);
        mInputFormat = mParameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        mOutputFormat = mParameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);
        // The thread must exist before the native initialize call, because its handler is passed
        // in.
        startBackgroundThread();
        mProcessor.initialize(mBackgroundHandler);
        mBufferHelper = new ByteBufferHelper();
        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // Native processing stops before its handler thread is torn down.
        mProcessor.deinitialize();
        stopBackgroundThread();
        mBufferHelper = null;
        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();
        // Each call returns a new wrapper around the current native parameter set.
        return new ProcessorParameterImpl(mParameters.getNativeParameter(), this.getClass().getSuperclass());
    }

    @Override
    public void setParameters(SCameraProcessorParameter params) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(params, "SCameraProcessorParameter must not null");
        // Only this SDK's implementation carries a native parameter set, so any other
        // implementation is rejected.
        if(!(params instanceof ProcessorParameterImpl))
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");

        ProcessorParameterImpl param = (ProcessorParameterImpl)params;
        mProcessor.setParameters(param.getNativeParameter());
        // Parameters are read back so mParameters and mMaxCount match what native code accepted.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), this.getClass().getSuperclass());
        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public synchronized void requestMultiProcess(List<Image> data) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(data, "data must not null");
        // For example, with a range of [3, 5], a list of 2 or 6 images is rejected before anything
        // reaches native code.
        Precondition.checkArgumentInRange(data.size(), mMaxCount.getLower(), mMaxCount.getUpper(), "List<Image> Size");
        Precondition.checkCollectionElementsNotNull(data, "data");

        // Every image is validated before any is sent, so a bad image never leaves a batch half
        // delivered.
        for(Image i : data) {
            Size imageSize = new Size(i.getWidth(), i.getHeight());
            if (i.getFormat() != mInputFormat || !imageSize.equals(mInputSize)) {
                String reason;
                // When the size matches, the format must be the problem; when both are wrong, the
                // size is reported.
                if(imageSize.equals(mInputSize)) {
                    reason = "format is invalid.";
                } else {
                    reason = "size is invalid";
                }
                SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                        imageSize.getWidth(), imageSize.getHeight(), i.getFormat(), reason));
                throw new IllegalArgumentException(String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                        imageSize.getWidth(), imageSize.getHeight(), i.getFormat(), reason));
            }
        }
        try {
            // Announce the number of images before sending them
            mProcessor.sendCommand(1000, data.size(), 0);
            for(Image i : data) {
                // Images go out in list order after the count has been announced.
                mProcessor.sendToNative(64, mBufferHelper.getByteBuffer(i));
            }
        } catch (RuntimeException e) {
            SDKUtil.Log.e(TAG, "Process image fail");
            // The failure is logged and rethrown unchanged to the caller.
            throw e;
        }
    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();
        // The handler returned by checkHandler is stored with the callback; a null callback clears
        // both so that later events are dropped.
        Handler currentHandler = checkHandler(handler, callback);
        if (callback != null) {
            mUserHandler = currentHandler;
            mUserCallback = callback;
        } else {
            mUserHandler = null;
            mUserCallback = null;
        }
    }

    @Override
    protected void performClose() {
        // The native processor is released here; the background thread is stopped only by
        // deinitialize().
        mProcessor.close();
    }

    private NativeProcessor.NativeEventCallback mNativeEventCallback = new NativeProcessor.NativeEventCallback() {
        @Override
        public void onEvent(int event, int arg1, int arg2, ByteBuffer data) {
            // Events that arrive while no callback is registered are dropped. The callback and
            // handler registered now are the ones used, even if they change before the task runs.
            final EventCallback callback = mUserCallback;
            final Handler handler = mUserHandler;
            if(callback != null) {
                // 64: processed image ready, 1: native error
                if (event == 64) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The output image takes the input's width and height with the output
                            // format, and it is built on the user's handler thread.
                            Image image = ProcessorImageUtil.createInstance(data, mOutputFormat,
                                    mInputSize.getWidth(), mInputSize.getHeight());
                            callback.onProcessCompleted(image);
                        }
                    };
                    handler.post(runnable);
                } else if (event == 1) {
                    SDKUtil.Log.v(TAG, "Native error arg1:" + arg1 + " arg2:" + arg2);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Only the first argument reaches the user; the second is only logged.
                            callback.onError(arg1);
                        }
                    };
                    handler.post(runnable);
                }
            }
        }
    };

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("LLS_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if(mBackgroundThread != null) {
            // quitSafely lets messages already queued finish; join then waits for the thread to
            // end.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
