/*
 * Wraps a native haze-removal processor behind the camera processor API, with a live preview path
 * and a single-still path. Preview frames reach an ImageReader surface, are handled on a stream
 * thread, converted to NV21 in one shared direct buffer, sent to native, and the same buffer is
 * then written to the caller's output surface. Still images go through requestProcess to native,
 * and results return through the native event callback, which posts them to the caller's handler.
 * Calls must run in order: setParameters, initialize, setOutputSurface, startStreamProcessing,
 * then stopStreamProcessing and deinitialize. mStreamBufferLock guards the NV21 buffer and the
 * reader's close against a frame in progress.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraHazeRemoveProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;

public final class HazeRemoveProcessorImpl extends SCameraHazeRemoveProcessor {
    private static final String TAG = "SEC_SDK/" + HazeRemoveProcessorImpl.class.getSimpleName();

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundStreamThread;
    private Handler mBackgroundStreamHandler;
    /**
     * Allocated on the first preview frame and reused for every later one. deinitialize nulls it
     * under the lock, so the first frame after the next initialize allocates it again.
     */
    private ByteBuffer mNV21StreamBuffer = null;
    /**
     * Held for the whole of each frame's work and while deinitialize drops the buffer and closes
     * the reader, so neither happens in the middle of a frame.
     */
    private final Object mStreamBufferLock = new Object();
    private ByteBufferHelper mBufferHelper = null;

    private final NativeProcessor mProcessor;
    private ProcessorParameterImpl mParameters;
    private ImageReader mPreviewReader;
    private Size mStreamSize;
    private Size mStillSize;
    /**
     * The surface that frames are written to. With NativeUtil version 2 or later it is a private
     * surface made from the caller's surface; otherwise it is the caller's surface itself.
     */
    private Surface mUserSurface = null;
    /**
     * The exact object the caller passed, kept so that passing the same Surface again can be
     * detected by reference.
     */
    private Surface mOriginalUserSurface = null;
    /**
     * Format detected before the surface is reconfigured to NV21, restored when the surface is
     * replaced or on deinitialize.
     */
    private int mUserSurfaceOrgFormat;
    private int mInputFormat;
    private int mOutputFormat;
    /**
     * True while the preview listener is attached. startStreamProcessing and stopStreamProcessing
     * throw if it is already in the state they would set.
     */
    private boolean mStream = false;
    private EventCallback mUserCallback;
    private Handler mUserHandler;

    public HazeRemoveProcessorImpl(Context context, Size[] supportedSizes){
        super(context, supportedSizes);

        //create native Processor
        NativeProcessorParameters nativeParameter = new NativeProcessorParameters();
        // The same supported list is offered for both still and stream sizes.
        nativeParameter.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
        nativeParameter.set(NativeProcessorParameters.STREAM_SIZE_LIST, mSupportedSizes);
        mProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.haze", nativeParameter);
        mProcessor.setNativeEventCallback(mNativeEventCallback);

        //Camera ID and stream format
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        // Defaults are camera 0 and an NV21 stream format, pushed to native before the full
        // parameter set is read back.
        mParameters.set(SCameraProcessor.CAMERA_ID, 0);
        mParameters.set(SCameraProcessor.STREAM_FORMAT, ImageFormat.NV21);
        mProcessor.setParameters(mParameters.getNativeParameter());

        // fetch all parameters of initialization
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
    }

    @Override
    public void initialize(){
        throwIfProcessorIsClosed();
        checkNotInitialized();

        //Set initialization related parameter
        mStreamSize= mParameters.get(SCameraProcessor.STREAM_SIZE);
        mStillSize= mParameters.get(SCameraProcessor.STILL_SIZE);
        mInputFormat = mParameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        mOutputFormat = mParameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);

        //Create background thread and handler
        startBackgroundThread();
        startBackgroundStreamThread();

        // The reader matches the stream size and holds at most 3 images, so every acquired image
        // must be closed or delivery stalls.
        mPreviewReader = ImageReader.newInstance(
                mStreamSize.getWidth(),
                mStreamSize.getHeight(),
                ImageFormat.YUV_420_888,
                3);

        mProcessor.initialize(mBackgroundHandler);

        // Used only by requestProcess to get a ByteBuffer view of a still Image.
        mBufferHelper = new ByteBufferHelper();
        setInitialized(true);
    }

    @Override
    public void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();
        
        // The listener is removed before the native processor is deinitialized, so the reader
        // delivers no more frames to it.
        if(mStream){
            stopStreamProcessing();
        }
        mProcessor.deinitialize();
        // The stream thread is stopped before the NV21 buffer and the preview reader are dropped,
        // but the join waits at most 50 ms, so a running frame may still hold the lock; the lock
        // below serializes with it. initialize makes a new reader.
        stopBackgroundStreamThread();
        stopBackgroundThread();
        mBufferHelper = null;
        synchronized (mStreamBufferLock) {
            mNV21StreamBuffer = null;
            mPreviewReader.close();
        }
        // The surface's original format is restored first. The disconnect happens only for version
        // 2 or later, the only case where a private surface was connected. Failures are only
        // logged, so deinitialize still finishes.
        if (mUserSurface != null) {
            try {
                NativeUtil.setSurfaceFormat(mUserSurface, mUserSurfaceOrgFormat);
            } catch (NativeUtil.BufferQueueAbandonedException e) {
                SDKUtil.Log.e(TAG, "BufferQueueAbandoned", e);
            }
            try {
                if(NativeUtil.getNativeUtilVersion() >= 2) {
                    NativeUtil.disconnectSurface(mUserSurface);
                }
            } catch (Exception e) {
                SDKUtil.Log.e(TAG, "Fail to disconnect.", e);
            }
        }

        // Clearing both references means the next setOutputSurface reconfigures any surface, even
        // the one used before.
        mUserSurface = mOriginalUserSurface = null;

        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters(){
        throwIfProcessorIsClosed();
        // The returned object is a new wrapper. Changes made to it take effect only when passed
        // back through setParameters.
        return new ProcessorParameterImpl(mParameters.getNativeParameter(), getClass().getSuperclass());
    }

    @Override
    public void setParameters(SCameraProcessorParameter params){
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(params, "SCameraProcessorParameter must not null");
        // Only this implementation is accepted, because the native parameter object is taken from
        // it.
        if (!(params instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SProcessorParameter.");
        }

        ProcessorParameterImpl param = (ProcessorParameterImpl) params;
        mProcessor.setParameters(param.getNativeParameter());

        //fetch all parameters
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
    }

    @Override
    public Surface getInputSurface(){
        throwIfProcessorIsClosed();
        checkInitialized();
        // Camera output should target this surface. It stays valid until deinitialize closes the
        // reader.
        return mPreviewReader.getSurface();
    }

    @Override
    public void setOutputSurface(Surface output){
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(output, "output must not null");
        if (!output.isValid()) {
            throw new IllegalArgumentException("Output surface must valid");
        }

        // Comparison is by reference, so passing the same Surface again does nothing, while a
        // different Surface object is always reconfigured.
        if(mOriginalUserSurface != output) {
            try {
                // The size must match the stream size exactly; for example, a 1920x1080 stream
                // rejects a 1280x720 surface.
                if (!NativeUtil.getSurfaceSize(output).equals(mStreamSize)) {
                    throw new IllegalArgumentException("Surface invalid: size must same with streamSize:" + NativeUtil.getSurfaceSize(output).toString());
                }

                // Disconnect internal surface if exists.
                try {
                    if (mUserSurface != null) {
                        NativeUtil.setSurfaceFormat(mUserSurface, mUserSurfaceOrgFormat);
                        if (NativeUtil.getNativeUtilVersion() >= 2) {
                            NativeUtil.disconnectSurface(mUserSurface);
                        }
                    }
                } catch (Exception e) {
                    // Trouble with the previous surface is only logged, so switching to the new
                    // one still goes ahead.
                    SDKUtil.Log.w(TAG, "Fail to disconnect previous surface.", e);
                }

                // Cleared before the new surface is connected, so a failure below leaves no output
                // surface set.
                mUserSurface = null;

                // User Surface
                Surface pvtSurface = output;
                // With version 2 or later, a private surface is created from the caller's surface
                // and connected. Any failure becomes an IllegalArgumentException.
                if (NativeUtil.getNativeUtilVersion() >= 2) {
                    try {
                        pvtSurface = NativeUtil.createPrivateSurface(output);
                        NativeUtil.connectSurface(pvtSurface);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Surface invalid: Unable to connect to given output surface");
                    }
                }

                // The type is read before configureSurface sets the surface to NV21 at stream
                // size, so it can be restored later.
                final int format = NativeUtil.detectSurfaceType(pvtSurface);
                NativeUtil.configureSurface(pvtSurface, mStreamSize.getWidth(), mStreamSize.getHeight(),
                        ImageFormat.NV21, true);

                mUserSurface = pvtSurface;
                mOriginalUserSurface = output;
                mUserSurfaceOrgFormat = format;
            } catch (NativeUtil.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("Surface invalid: BufferQueueAbandoned");
            }
        }
    }

    @Override
    public void startStreamProcessing(){
        throwIfProcessorIsClosed();
        checkInitialized();
        // Each preview frame is written to this surface, so it must be set before streaming
        // starts.
        Precondition.checkNotNull(mUserSurface, "Set OutputSurface first.");

        if (!mStream) {
            mStream = true;
            // Frames are handled on the stream thread. Before this point the reader only queues
            // them, and the listener later skips to the newest.
            mPreviewReader.setOnImageAvailableListener(mPreviewListener, mBackgroundStreamHandler);
        } else {
            throw new IllegalStateException("don't invoke startStreamProcessing() in the Streamming state.");
        }
    }

    @Override
    public void stopStreamProcessing(){
        throwIfProcessorIsClosed();
        checkInitialized();

        if (mStream) {
            mStream = false;
            // Only stops new deliveries. A frame already running on the stream thread finishes.
            mPreviewReader.setOnImageAvailableListener(null, null);
        } else {
            throw new IllegalStateException("don't invoke stopStreamProcessing() in the Stop state.");
        }
    }

    @Override
    public void requestProcess(Image data){
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(data, "data must not null");

        // Check image size and format
        Size imageSize = new Size(data.getWidth(), data.getHeight());
        // Both format and size must equal the values captured at initialize.
        if (data.getFormat() != mInputFormat ||
                !imageSize.equals(mStillSize)) {
            // When both size and format are wrong, the size message is reported.
            String errorMessage = !imageSize.equals(mStillSize) ? "size is invalid" : "format is invalid.";
            SDKUtil.Log.e(TAG, String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                    imageSize.getWidth(), imageSize.getHeight(), data.getFormat(), errorMessage));
            throw new IllegalArgumentException(
                    String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                            imageSize.getWidth(), imageSize.getHeight(), data.getFormat(), errorMessage));
        }
        
        // 64: still image process request
        mProcessor.sendToNative(64, mBufferHelper.getByteBuffer(data));
    }

    @Override
    public void setEventCallback(EventCallback eventCallback, Handler handler){
        throwIfProcessorIsClosed();
        checkInitialized();
        final Handler eventHandler = checkHandler(handler, eventCallback);

        // A null callback clears both the callback and the handler, so native events are then
        // dropped.
        if (eventCallback != null) {
            mUserHandler = eventHandler;
            mUserCallback = eventCallback;
        } else {
            mUserHandler = null;
            mUserCallback = null;
        }
    }

    /**
     * Native events are turned into user callbacks. Any event that arrives while no callback is
     * set is ignored.
     */
    private NativeProcessor.NativeEventCallback mNativeEventCallback = new NativeProcessor.NativeEventCallback(){
        @Override
        public void onEvent(int msgType, int arg1, int arg2, ByteBuffer data){
            // The callback and handler set now are the ones used, even if they change before the
            // posted task runs.
            final EventCallback callback = mUserCallback;
            final Handler handler = mUserHandler;
            if(callback != null){
                // 64: still image processed, 1: error
                if(msgType == 64) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // The result Image is built on the user's handler thread from the
                            // native buffer, using the output format and still size captured at
                            // initialize.
                            final Image image = ProcessorImageUtil.createInstance(data, mOutputFormat, mStillSize.getWidth(), mStillSize.getHeight());
                            callback.onProcessCompleted(image);
                        }
                    };
                    // The callback runs on the user's handler, not the native event thread.
                    // The handler is set together with the callback, so it is non-null here.
                    handler.post(task);
                }else if(msgType == 1) {
                    // An error with arg2 == 1 is only logged and never reaches the user callback;
                    // every other error is posted with arg1 as the code.
                    if (arg2 == 1) {
                        SDKUtil.Log.e(TAG, "Error processing preview haze remove(" + arg2 + ")");
                        return;
                    }
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // Only arg1 reaches the user as the error code.
                            callback.onError(arg1);
                        }
                    };
                    handler.post(task);
                }
            }
        }
    };

    /**
     * Runs on the stream handler thread for each frame while streaming.
     */
    private ImageReader.OnImageAvailableListener mPreviewListener = new ImageReader.OnImageAvailableListener(){
        @Override
        public void onImageAvailable(ImageReader imageReader){
            SDKUtil.Log.v(TAG, "onImageAvailable");
            Image inputImage = null;
            try{
                // acquireLatestImage drops older queued frames and returns null when none is
                // ready.
                inputImage = imageReader.acquireLatestImage();
                if(inputImage == null)
                    return;

                synchronized (mStreamBufferLock) {
                    if (mNV21StreamBuffer == null) {
                        // NV21 uses 1.5 bytes per pixel: full-size luma plus half-size interleaved
                        // chroma. For 1920x1080 that is 1920*1080*3/2 = 3,110,400 bytes.
                        mNV21StreamBuffer = ByteBuffer.allocateDirect(mStreamSize.getWidth() * mStreamSize.getHeight() * 3 / 2);
                    }
                    try {
                        // The input image's transform is passed to the output surface. An
                        // abandoned queue only skips this step.
                        NativeUtil.setTransformImage(mUserSurface, inputImage, false);
                    } catch(NativeUtil.BufferQueueAbandonedException e) {
                        SDKUtil.Log.e(TAG, "Skip set transform: BufferQueueAbandoned");
                    }
                    // Repacks the reader's YUV_420_888 planes into the NV21 buffer at stream size.
                    NativeUtil.convertFlexibleToNV21(inputImage, mNV21StreamBuffer);

                    try {
                        // 16: preview frame
                        mProcessor.sendToNative(16, mNV21StreamBuffer);
                    } catch(RuntimeException e) {
                        // A native failure is only logged, and the buffer is still written to the
                        // output surface below.
                        SDKUtil.Log.e(TAG, "Failed to process preview image");
                    }

                    try {
                        // Writes the shared buffer to the output surface as one NV21 frame at
                        // stream size.
                        NativeUtil.produceFrame(mUserSurface, mNV21StreamBuffer, mStreamSize.getWidth(), mStreamSize.getHeight(), ImageFormat.NV21);
                    } catch(NativeUtil.BufferQueueAbandonedException e) {
                        SDKUtil.Log.e(TAG, "Skip update to user surface: BufferQueueAbandoned");
                    }
                }
            }catch(Exception e){
                // Any other failure only skips this frame. The finally block still closes the
                // image, keeping one of the reader's 3 slots free.
                SDKUtil.Log.w(TAG, "Failed to handle preview image");
            }finally {
                if (inputImage != null)
                    inputImage.close();
            }
        }
    };

    @Override
    protected void performClose(){
        // Only the native processor is released here. Threads, the reader and surfaces are
        // released in deinitialize.
        mProcessor.close();
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("Haze_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if ( mBackgroundThread != null) {
            // quitSafely lets messages already queued run first, and join then waits with no time
            // limit.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                // If interrupted, the thread and handler fields stay set.
                e.printStackTrace();
            }
        }
    }

    private void startBackgroundStreamThread() {
        mBackgroundStreamThread = new HandlerThread("Haze_Stream_BG_Thread");
        mBackgroundStreamThread.start();
        mBackgroundStreamHandler = new Handler(mBackgroundStreamThread.getLooper());
    }

    private void stopBackgroundStreamThread() {
        if (mBackgroundStreamThread != null) {
            mBackgroundStreamThread.quitSafely();
            try {
                // The wait is capped at 50 ms, and the fields are cleared whether or not the
                // thread has ended.
                mBackgroundStreamThread.join(50);
                mBackgroundStreamThread = null;
                mBackgroundStreamHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
