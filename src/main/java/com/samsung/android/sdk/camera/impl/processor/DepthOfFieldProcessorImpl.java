/*
 * Runs depth-of-field processing in native code on a batch of still images and hands the result to
 * a user callback. The constructor creates the native processor with the supported sizes, sets
 * camera id 0, and reads back the parameters and the allowed image count. initialize must come
 * before requestMultiProcess and setEventCallback. It captures the input size and formats and
 * starts the background thread that the native side uses. requestMultiProcess validates every
 * image and then sends each one to native code. Native events return through mNativeEventCallback
 * and are posted to the user's handler. deinitialize stops native work, then the thread.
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
import com.samsung.android.sdk.camera.processor.SCameraDepthOfFieldProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;
import java.util.List;

public final class DepthOfFieldProcessorImpl extends SCameraDepthOfFieldProcessor {
    private static final String TAG = "SEC_SDK/" + DepthOfFieldProcessorImpl.class.getSimpleName();

    private final NativeProcessor mProcessor;

    private ProcessorParameterImpl mParameters;
    /**
     * Allowed number of images per request. It is read from the native parameters and re-read in
     * setParameters.
     */
    private Range<Integer> mMaxCount;

    /**
     * The size and two formats are captured only in initialize. Parameters set later are not
     * checked against or used for output until the processor is deinitialized and initialized
     * again.
     */
    private Size mInputSize;
    private int mInputFormat;
    private int mOutputFormat;

    private Handler mUserHandler;
    private EventCallback mUserCallback;
    private ByteBufferHelper mBufferHelper;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    public DepthOfFieldProcessorImpl(Context context, Size[] sizeList) {
        super(context, sizeList);

        NativeProcessorParameters parameter = new NativeProcessorParameters();
        parameter.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);

        mProcessor = new NativeProcessor(
                "com.samsung.android.sdk.camera.processor.dof",
                parameter
        );
        mProcessor.setNativeEventCallback(mNativeEventCallback);

        // getClass().getSuperclass() is SCameraDepthOfFieldProcessor, because this class is final.
        // Camera id 0 is written into this wrapper and pushed to native code, and the parameters
        // are then read back, so mParameters holds what the native side accepted.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        mParameters.set(SCameraProcessor.CAMERA_ID, 0);
        mProcessor.setParameters(mParameters.getNativeParameter());

        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());

        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        // Read from the parameters current at initialize. requestMultiProcess checks images
        // against these values, and output images are built from them.
        mInputSize = mParameters.get(SCameraProcessor.STILL_SIZE);
        mInputFormat = mParameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        mOutputFormat = mParameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);
        mBufferHelper = new ByteBufferHelper();

        // The thread must exist before native initialize, because its handler is passed in.
        startBackgroundThread();
        mProcessor.initialize(mBackgroundHandler);

        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // Native processing is stopped before its handler thread is quit. Clearing mBufferHelper
        // is harmless, because requestMultiProcess requires the initialized state.
        mProcessor.deinitialize();
        stopBackgroundThread();

        mBufferHelper = null;

        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();

        // Wraps the current native parameter in a new ProcessorParameterImpl each call.
        return new ProcessorParameterImpl(
                mParameters.getNativeParameter(),
                getClass().getSuperclass()
        );
    }

    @Override
    public void setParameters(SCameraProcessorParameter params) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(params, "SCameraProcessorParameter must not null");

        // Only ProcessorParameterImpl carries the native parameter object that is pushed below.
        if (!(params instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }

        ProcessorParameterImpl param = (ProcessorParameterImpl)params;
        mProcessor.setParameters(param.getNativeParameter());
        // Parameters are re-read after pushing, so mParameters and mMaxCount reflect what the
        // native side accepted.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public synchronized void requestMultiProcess(List<Image> data) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(data, "data must not null");
        // Example: if the range is 3 to 5, a list of 2 images throws before anything is sent.
        Precondition.checkArgumentInRange(
                data.size(),
                mMaxCount.getLower(),
                mMaxCount.getUpper(),
                "List<Image> Size"
        );
        Precondition.checkCollectionElementsNotNull(data, "data");

        // Every image is checked before any is sent, so one bad image rejects the whole batch.
        for (Image i : data) {
            Size imageSize = new Size(i.getWidth(), i.getHeight());

            if (!((i.getFormat() == mInputFormat) && (imageSize.equals(mInputSize)))) {
                String reason;

                // When the size is wrong the size is reported, even if the format is wrong as
                // well.
                if (imageSize.equals(mInputSize)) {
                    reason = "format is invalid.";
                } else {
                    reason = "size is invalid";
                }

                SDKUtil.Log.e(
                        TAG,
                        String.format(
                                "Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                                imageSize.getWidth(),
                                imageSize.getHeight(),
                                i.getFormat(),
                                reason
                        )
                );
                throw new IllegalArgumentException(
                        String.format(
                                "Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                                imageSize.getWidth(),
                                imageSize.getHeight(),
                                i.getFormat(),
                                reason
                        )
                );
            }
        }

        // Images go to native code in list order. If one send fails, the earlier ones have already
        // been sent and the exception is rethrown.
        for (Image i : data) {
            try {
                // 64: input image command
                mProcessor.sendToNative(64, mBufferHelper.getByteBuffer(i));
            } catch (RuntimeException e) {
                SDKUtil.Log.e(TAG, "Process image fail");
                throw e;
            }
        }
    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();

        // A null callback clears both the handler and the callback, whatever handler is passed.
        Handler checkedHandler = checkHandler(handler, callback);

        if (callback != null) {
            mUserHandler = checkedHandler;
            mUserCallback = callback;
        } else {
            mUserHandler = null;
            mUserCallback = null;
        }
    }

    @Override
    protected void performClose() {
        mProcessor.close();
    }

    private NativeProcessor.NativeEventCallback mNativeEventCallback = new NativeProcessor.NativeEventCallback() {
        @Override
        public void onEvent(final int what, final int arg1, final int arg2, final ByteBuffer data) {
            // Events arriving with no callback set are dropped. The callback and handler set now
            // are the ones used, even if they are changed before the posted task runs.
            final EventCallback callback = mUserCallback;
            final Handler handler = mUserHandler;
            if (callback != null) {
                // 64: processing completed, 1: native error
                if (what == 64) {
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Built on the user's handler thread from the native output. It uses
                            // the output format and input size captured at initialize, and arg1 is
                            // passed with it to onProcessCompleted.
                            Image image = ProcessorImageUtil.createInstance(
                                    data,
                                    mOutputFormat,
                                    mInputSize.getWidth(),
                                    mInputSize.getHeight()
                            );

                            callback.onProcessCompleted(image, arg1);
                        }
                    };
                    handler.post(runnable);
                } else if (what == 1) {
                    SDKUtil.Log.v(TAG, "Native error arg1:" + arg1 + " arg2:" + arg2);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(arg1);
                        }
                    };
                    handler.post(runnable);
                }
            }
        }
    };

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("DOF_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets already-queued messages finish, and join waits for the thread to end. If the
     * join is interrupted, the thread and handler references are kept.
     */
    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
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
