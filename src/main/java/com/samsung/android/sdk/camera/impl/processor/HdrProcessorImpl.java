/*
 * Wraps a native HDR processor that turns a list of still images into one result through the
 * camera processor API. The constructor reads the native parameters, including the allowed input
 * count. initialize snapshots the still size and formats and starts a background thread for the
 * native processor. requestMultiProcess checks every image against the snapshot, then sends them
 * to native one by one. Native events come back through a callback that posts the result Image or
 * an error code to the caller's handler. requestMultiProcess and deinitialize are synchronized on
 * the instance, so a batch is not cut off by deinitialization.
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
import com.samsung.android.sdk.camera.processor.SCameraHdrProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;
import java.util.List;

public final class HdrProcessorImpl extends SCameraHdrProcessor {
    private static final String TAG = "SEC_SDK/" + HdrProcessorImpl.class.getSimpleName();

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Created in initialize and cleared in deinitialize, so it exists only while initialized.
     */
    private ByteBufferHelper mBufferHelper; // use when executing HDR

    private final NativeProcessor mProcessor;
    private ProcessorParameterImpl mParameters;
    private Size mInputSize;
    private int mInputFormat;
    private int mOutputFormat;
    private EventCallback mUserCallback;
    private Handler mUserHandler;
    /**
     * Allowed number of images per request, re-read from native whenever parameters are set. For
     * example, a range of 3 to 5 rejects a list of two images.
     */
    private Range<Integer> mMaxCount;

    public HdrProcessorImpl(Context context, Size[] sizeList){
        super(context, sizeList);

        // creates native processor and sets native processor event listener
        NativeProcessorParameters nativeParameter = new NativeProcessorParameters();
        // Only a still size list is given; this processor has no stream path.
        nativeParameter.set(NativeProcessorParameters.STILL_SIZE_LIST,mSupportedSizes);

        mProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.hdr", nativeParameter);
        mProcessor.setNativeEventCallback(mNativeEventCallback);

        // Default
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        mParameters.set(SCameraProcessor.CAMERA_ID, 0);
        mProcessor.setParameters(mParameters.getNativeParameter());

        // fetch all parameters of initialization
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        // Read here so the count check works even before any setParameters call.
        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    /**
     * @throws IllegalStateException if the processor is closed or the processor is already initialized
     * @see SCameraHdrProcessor#initialize()
     */
    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        // Snapshots taken here. Later setParameters calls change them only at the next initialize.
        mInputSize = mParameters.get(SCameraProcessor.STILL_SIZE);
        mInputFormat = mParameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        mOutputFormat = mParameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);
        mBufferHelper = new ByteBufferHelper();

        startBackgroundThread();
        // The native processor gets the handler of this background thread, which
        // stopBackgroundThread ends after native deinitialization.
        mProcessor.initialize(mBackgroundHandler);

        setInitialized(true);
    }

    /**
     * @see SCameraHdrProcessor#deinitialize()
     * @throws IllegalStateException if the processor is closed or the processor is not initialized
     */
    @Override
    public synchronized void deinitialize(){
        throwIfProcessorIsClosed();
        checkInitialized();

        mProcessor.deinitialize();
        stopBackgroundThread();
        mBufferHelper = null;
        setInitialized(false);
    }

    /**
     * @see SCameraHdrProcessor#getParameters()
     */
    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();
        return new ProcessorParameterImpl(mParameters.getNativeParameter(), getClass().getSuperclass());
    }

    /**
     * @see SCameraHdrProcessor#setParameters(SCameraProcessorParameter)
     * @throws IllegalStateException if the processor is closed
     */
    @Override
    public void setParameters(SCameraProcessorParameter params){
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(params, "SCameraProcessorParameter must not null");

        if (!(params instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }

        ProcessorParameterImpl param = (ProcessorParameterImpl) params;
        mProcessor.setParameters(param.getNativeParameter());

        // fetch all parameters
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        mMaxCount = mParameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    /**
     * @see SCameraHdrProcessor#requestMultiProcess(List)
     * @throws IllegalStateException if the processor is closed or the processor is not initialized
     * @throws IllegalArgumentException if the size is not supported or the Image format is not valid
     */
    @Override
    public synchronized void requestMultiProcess(List<Image> data) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(data, "data must not null");
        // The count is checked before the null check on elements and before any image is
        // inspected.
        Precondition.checkArgumentInRange(data.size(), mMaxCount.getLower(), mMaxCount.getUpper(), "List<Image> Size");
        Precondition.checkCollectionElementsNotNull(data, "data");

        // Check image size and format
        for (Image i : data) {
            // Every image is validated before any is sent, so one bad image means nothing from the
            // list reaches native.
            Size imageSize = new Size(i.getWidth(), i.getHeight());
            if (i.getFormat() != mInputFormat ||
                    !imageSize.equals(mInputSize)) {
                // When both size and format are wrong, the size message is reported.
                String errorMessage = !imageSize.equals(mInputSize) ? "size is invalid" : "format is invalid.";
                SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                        imageSize.getWidth(), imageSize.getHeight(), i.getFormat(), errorMessage));
                throw new IllegalArgumentException(
                        String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                                imageSize.getWidth(), imageSize.getHeight(), i.getFormat(), errorMessage));
            }
        }

        for (Image i : data) {
            // Images are sent in list order. If one fails, the exception is rethrown after
            // logging, and images sent before it are not taken back.
            try {
                // 64: still image process request
                mProcessor.sendToNative(64, mBufferHelper.getByteBuffer(i));
            } catch (RuntimeException e) {
                SDKUtil.Log.e(TAG, "Process image fail");
                throw e;
            }
        }
    }

    /**
     * @see SCameraHdrProcessor#setEventCallback(EventCallback, Handler)
     * @throws IllegalStateException if the processor is closed or the processor is not initialized
     * */
    @Override
    public void setEventCallback(EventCallback eventCallback, Handler handler){
        throwIfProcessorIsClosed();
        checkInitialized();
        final Handler eventHandler = checkHandler(handler, eventCallback);

        if (eventCallback != null) {
            mUserHandler = eventHandler;
            mUserCallback = eventCallback;
        } else {
            mUserHandler = null;
            mUserCallback = null;
        }
    }

    private NativeProcessor.NativeEventCallback mNativeEventCallback = new NativeProcessor.NativeEventCallback() {
        @Override
        public void onEvent(int msgType, int arg1, int arg2, ByteBuffer data) {
            // The callback and handler set now are the ones used, even if they change before the
            // posted task runs.
            final EventCallback callback = mUserCallback;
            final Handler handler = mUserHandler;

            // Events that arrive while no callback is set are dropped. Otherwise the callback and
            // handler read above are used, even if they change before the task runs.
            if (callback != null) {
                // 64: still image processed, 1: error
                if (msgType == 64) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // Built on the user's handler thread, using the output format and the
                            // input size captured at initialize.
                            final Image image = ProcessorImageUtil.createInstance(data, mOutputFormat, mInputSize.getWidth(), mInputSize.getHeight());
                            callback.onProcessCompleted(image);
                        }
                    };
                    handler.post(task);
                } else if (msgType == 1) {
                    // Both arguments are logged, but only arg1 reaches the user as the error code.
                    SDKUtil.Log.v(TAG, "Native error arg1:" + arg1 + " arg2:" + arg2);
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(arg1);
                        }
                    };
                    handler.post(task);
                }
            }
        }
    };

    @Override
    protected void performClose(){
        // Only the native processor is released. The background thread is stopped by deinitialize.
        mProcessor.close();
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("HDR_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            try {
                // join has no time limit. If it is interrupted, the thread and handler fields stay
                // set.
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
