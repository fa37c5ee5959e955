/*
 * Encodes a list of equally sized ARGB_8888 bitmaps into an animated GIF byte array on a
 * background looper thread, then hands the bytes or an error code to a user callback on the user's
 * handler. initialize must run first: it starts the handler thread and a fixed worker pool.
 * requestMultiProcess validates the input, claims the single processing slot and posts a job. That
 * job converts frames in parallel on the pool but writes them to the encoder in list order. The
 * mIsProcessing flag, guarded by mProcessingStateLock, allows one job at a time and lets
 * deinitialize block until that job ends before it tears down the pool and thread.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.AnimatedGifEncoder;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraGifProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class GifProcessorImpl extends SCameraGifProcessor {
    private static final String TAG = "SEC_SDK/" + GifProcessorImpl.class.getSimpleName();

    /**
     * Guards mIsProcessing; deinitialize waits on this monitor and the posted job's finally block
     * notifies it.
     */
    private final Object mProcessingStateLock = new Object();
    private ProcessorParameterImpl mParameters;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    private ExecutorService mThreadPool;

    private EventCallback mUserCallback;
    private Handler mUserHandler;

    /**
     * Upper bound in pixels for each side of STILL_SIZE, enforced in setParameters.
     */
    private static final int MAX_DIMENSION = 1024;

    private static final int TEN_MILLI = 10; // ~100fps
    /**
     * TEN_MILLI and this value are the range bounds checked for GIF_FRAME_DURATION in
     * setParameters.
     */
    private static final int ONE_MIN_MILLI = 60 * 1000;

    /**
     * Set when a job is accepted and cleared only in that job's finally block, so it spans the
     * whole encode, including the error path.
     */
    private boolean mIsProcessing = false;

    public GifProcessorImpl(Context context, Size[] inputSizeList) {
        super(context, inputSizeList);

        // Passes SCameraGifProcessor, the superclass, as the class this parameter object is built
        // against.
        mParameters = new ProcessorParameterImpl(getClass().getSuperclass());

        // Defaults are 100 ms per frame at 320x240, so without setParameters every input bitmap
        // must be exactly 320x240.
        mParameters.set(GIF_FRAME_DURATION, 100);
        mParameters.set(STILL_SIZE, new Size(320, 240));
        // Only these two keys are advertised as available.
        mParameters.getNativeParameter().set(NativeProcessorParameters.AVAILABLE_KEY_LIST, new String[] {
                GIF_FRAME_DURATION.getName(), STILL_SIZE.getName()
        });
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        startBackgroundThread();
        // One worker per available processor; with 8 processors, up to 8 frames convert at once.
        mThreadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        setInitialized(true);

    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        synchronized (mProcessingStateLock) {
            // The loop re-checks the flag after each wakeup, and interrupts are swallowed, so this
            // returns only once the running job has cleared the flag.
            while (mIsProcessing) {
                // wait for image processing done.
                try {
                    mProcessingStateLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            SDKUtil.Log.v(TAG, "Wait processing done.");
        }

        try {
            mThreadPool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        mThreadPool.shutdown();

        stopBackgroundThread();
        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();

        // Builds a fresh parameter object from mParameters' native parameter rather than returning
        // mParameters itself.
        return new ProcessorParameterImpl(mParameters.getNativeParameter(),
                getClass().getSuperclass());
    }

    @Override
    public synchronized void setParameters(SCameraProcessorParameter params) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(params, "SCameraProcessorParameter must not null");
        if (!(params instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }

        try {
            ProcessorParameterImpl param = (ProcessorParameterImpl) params;

            // All checks run before either value is stored, so a rejected call leaves both
            // settings unchanged; for example, 1280x720 fails the width check because 1280 exceeds
            // 1024.
            Size outputSize = param.get(STILL_SIZE);
            Integer frameDuration = param.get(GIF_FRAME_DURATION);

            Precondition.checkNotNull(outputSize, "STILL_SIZE must not null");
            Precondition.checkNotNull(frameDuration, "GIF_FRAME_DURATION must not null");
            Precondition.checkArgumentInRange(frameDuration, TEN_MILLI, ONE_MIN_MILLI,
                    "GIF_FRAME_DURATION");
            Precondition.checkArgumentInRange(outputSize.getWidth(), 1, MAX_DIMENSION,
                    "STILL_SIZE");
            Precondition.checkArgumentInRange(outputSize.getHeight(), 1, MAX_DIMENSION,
                    "STILL_SIZE");

            mParameters.set(GIF_FRAME_DURATION, frameDuration);
            mParameters.set(STILL_SIZE, outputSize);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("setParameters failed: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void requestMultiProcess(List<Bitmap> data) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(data, "data must not null");
        Precondition.checkCollectionElementsNotNull(data, "data");
        if (data.isEmpty()) {
            throw new IllegalArgumentException("data must not empty");
        }

        // Both settings are read once and captured as finals, so a setParameters call after this
        // point does not affect the posted job.
        final Size gifOutputSize = mParameters.get(STILL_SIZE);
        final int gifDuration = mParameters.get(GIF_FRAME_DURATION);

        for (Bitmap i : data) {
            Size imageSize = new Size(i.getWidth(), i.getHeight());
            // A bitmap is rejected unless its size equals STILL_SIZE and its config is ARGB_8888.
            // The reason tests size first, so a bitmap wrong in both is reported as a size error;
            // with the 320x240 default, a 640x480 bitmap fails here.
            if (i.getConfig() != Bitmap.Config.ARGB_8888 || !imageSize.equals(gifOutputSize)) {
                String reason = imageSize.equals(gifOutputSize) ? "format is invalid."
                        : "size is invalid";
                SDKUtil.Log.e(TAG, String.format(
                        "Image with size (w=%d, h=%d) and format %s is not valid, " + reason,
                        imageSize.getWidth(), imageSize.getHeight(), i.getConfig().toString()));
                throw new IllegalArgumentException(
                        String.format("Image with size (w=%d, h=%d) and format %s is not valid, "
                                        + reason,
                                imageSize.getWidth(), imageSize.getHeight(),
                                i.getConfig().toString()));
            }
        }

        // The check and the set happen under one lock, so of two overlapping calls only one starts
        // and the other throws.
        synchronized (mProcessingStateLock) {
            if (mIsProcessing) {
                throw new RuntimeException(
                        "requestProcess fail. previous requestMultiProcess not finished.");
            }
            mIsProcessing = true;
            SDKUtil.Log.v(TAG, "Post Processing runnable.");
        }

        // processing
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                SDKUtil.Log.v(TAG, "Processing started.");

                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                    encoder.setDelay(gifDuration);
                    encoder.setRepeat(0);
                    encoder.setSize(gifOutputSize.getWidth(), gifOutputSize.getHeight());

                    // The start result is folded into success along with every later write and
                    // finish, and is checked only once at the end.
                    boolean success = encoder.start(output);
                    List<Future<AnimatedGifEncoder.FrameData>> futureList = new ArrayList<>();

                    // submit tasks
                    for (int i = 0; i < data.size(); ++i) {
                        final Bitmap bitmap = data.get(i);
                        final int index = i;
                        // Each frame is converted on the pool with its list index; the shared
                        // encoder is passed in for that conversion.
                        futureList.add(mThreadPool.submit(new Callable<AnimatedGifEncoder.FrameData>() {
                            @Override
                            public AnimatedGifEncoder.FrameData call() throws Exception {
                                return AnimatedGifEncoder.processFrame(encoder, bitmap, index);
                            }
                        }));
                    }

                    // wait tasks done, write frame
                    for (Future<AnimatedGifEncoder.FrameData> future : futureList) {
                        // Futures are read in submission order, so frames are written in list
                        // order whatever order they finish in; get blocks, and a task failure is
                        // rethrown here and reaches the catch below.
                        AnimatedGifEncoder.FrameData frameData = future.get();
                        if (null == frameData) {
                            throw new RuntimeException("No frmaedata.");
                        }
                        success &= encoder.writeFrame(frameData);
                    }

                    success &= encoder.finish();
                    if (!success) {
                        throw new RuntimeException("Fail to processing.");
                    }

                    // Callback and handler are copied to locals once, so a concurrent
                    // setEventCallback cannot pair one value from before it with one from after.
                    final EventCallback callback = mUserCallback;
                    final Handler handler = mUserHandler;
                    if (callback != null) {
                        // setEventCallback stores a handler with every non-null callback, so
                        // handler is set whenever callback is.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProcessCompleted(output.toByteArray());
                            }
                        });
                    }

                } catch (Throwable e) {
                    // Any failure ends here, whether a thrown task, a null frame or a false
                    // success, and the callback gets an error instead of bytes.
                    SDKUtil.Log.e(TAG, "Processing error.", e);
                    final EventCallback callback = mUserCallback;
                    final Handler handler = mUserHandler;
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(5003);
                            }
                        });
                    }
                } finally {
                    // Runs on success and failure alike, freeing the slot for the next request and
                    // waking a blocked deinitialize.
                    synchronized (mProcessingStateLock) {
                        mIsProcessing = false;
                        SDKUtil.Log.v(TAG, "Processing done.");
                        mProcessingStateLock.notifyAll();
                    }
                }
            }
        });
    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();

        handler = checkHandler(handler, callback);
        // A null callback clears both fields, so later jobs deliver nothing.
        if (callback != null) {
            mUserHandler = handler;
            mUserCallback = callback;
        } else {
            mUserHandler = null;
            mUserCallback = null;
        }
    }

    @Override
    protected void performClose() {
        // nothing.
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("DOF_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // Pending posts are dropped before quitting, so queued work does not run during
            // shutdown.
            mBackgroundHandler.removeCallbacksAndMessages(null);
            mBackgroundThread.quitSafely();
            try {
                // The fields are cleared only after join returns; if the join is interrupted, they
                // keep their old values.
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
