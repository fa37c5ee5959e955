/*
 * Runs a panorama capture by feeding camera preview frames to a native processor and passing its
 * events on to an app callback. initialize reads the camera characteristics to work out a
 * display-relative sensor orientation and field of view. It pushes them as native parameters,
 * starts a background thread and creates an ImageReader whose surface the app targets. While the
 * state is STARTED, each frame is converted to NV21 in one shared direct buffer and sent to native
 * code, and native events become EventCallback calls posted to the app's handler. start, stop and
 * cancel drive an IDLE/STARTED/PROCESSING state that the frame listener and event tasks read or
 * reset under the instance lock.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.samsung.android.sdk.camera.impl.internal.ImageUtil;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraPanoramaProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;

/**
 * Calls must follow the order initialize, then setEventCallback or getInputSurface, then start
 * followed by stop or cancel, and finally deinitialize; most public methods reject calls on a
 * closed or wrongly initialized processor through the base-class checks.
 */
public class PanoramaProcessorImpl extends SCameraPanoramaProcessor {

    private static final String TAG = "SEC_SDK/" + PanoramaProcessorImpl.class.getSimpleName();

    /**
     * Native event codes matched in onEvent; each one arrives with its two int arguments and an
     * optional data buffer.
     */
    private static final int NATIVE_PROCESSOR_MSG_PANORAMA_RECT_CENTER_POINT = 5010;
    private static final int NATIVE_PROCESSOR_MSG_PANORAMA_PROGRESS_STITCHING = 5011;
    private static final int NATIVE_PROCESSOR_MSG_PANORAMA_CAPTURED = 5012;
    private static final int NATIVE_PROCESSOR_MSG_PANORAMA_DIR = 5013;
    private static final int NATIVE_PROCESSOR_MSG_PANORAMA_LIVE_STITCHING_PREVIEW_DATA = 5014;
    private static final int NATIVE_PROCESSOR_MSG_PANORAMA_CAPTURED_MAX_FRAMES = 5015;
    private static final int NATIVE_PROCESSOR_MSG_PANORAMA_CAPTURED_MAX_STITCH = 5016;
    private static final int NATIVE_PROCESSOR_MSG_PANORAMA_WARN_MOVE_SLOWLY = 5020;

    /**
     * IDLE accepts start; STARTED forwards frames and accepts stop or cancel; PROCESSING waits for
     * the native error or still-image event to return to IDLE.
     */
    private enum PANORAMA_STATE {IDLE, STARTED, PROCESSING}

    private PANORAMA_STATE mState = PANORAMA_STATE.IDLE;
    /**
     * Because the lock is the instance itself, synchronized(mLock) blocks exclude the synchronized
     * methods start, stop, cancel, initialize and deinitialize as well.
     */
    private final Object mLock = this;

    private ProcessorParameterImpl mParameters;
    private final NativeProcessor mProcessor;

    private Size mStreamSize;
    private int mSensorOrientation;
    private int[] mViewAngle;
    /**
     * mViewAngle holds two whole degrees, horizontal then vertical, computed in initialize.
     */
    private int mCameraId;

    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private ImageReader mPreviewReader;
    /**
     * Sized once per initialize and reused for every frame, so only one frame is converted and
     * sent at a time, under mLock.
     */
    private ByteBuffer mNV21StreamBuffer = null;

    private WindowManager mWindowManager;
    private CameraManager mCameraManager;
    /**
     * Holds the back-lens default only until initialize replaces it with the value read from the
     * camera characteristics.
     */
    private int mLensFacing = CameraMetadata.LENS_FACING_BACK;

    private EventCallback mUserCallback;
    private Handler mUserHandler;

    public PanoramaProcessorImpl(Context context, Size[] sizeList) {
        super(context, sizeList);

        // The supported stream sizes go to the native processor at construction, before any
        // parameter is set.
        NativeProcessorParameters parameter = new NativeProcessorParameters();
        parameter.set(NativeProcessorParameters.STREAM_SIZE_LIST, mSupportedSizes);

        mProcessor = new NativeProcessor(
                "com.samsung.android.sdk.camera.processor.panorama", parameter);
        // Wrapping with the superclass lets the parameter keys be resolved against the keys
        // declared on SCameraPanoramaProcessor.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
        mParameters.set(CAMERA_ID, 0);
        mParameters.set(STREAM_FORMAT, ImageFormat.NV21);
        // After pushing camera 0 and NV21, the wrapper is rebuilt from what the native processor
        // reports back, so mParameters mirrors the native state rather than the values just set.
        mProcessor.setParameters(mParameters.getNativeParameter());
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());

        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public synchronized void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        // Stream size and camera id are taken from whatever setParameters last stored, so they
        // must be set before initialize.
        mStreamSize = mParameters.get(SCameraProcessor.STREAM_SIZE);
        mCameraId = mParameters.get(CAMERA_ID);

        // Any failure in this block, including unboxing a characteristic that came back null or an
        // unknown camera id, is rethrown as a RuntimeException before any thread or reader exists.
        try {
            CameraCharacteristics characteristics =
                    mCameraManager.getCameraCharacteristics(Integer.toString(mCameraId));
            Integer sensorOrientation = characteristics.get(
                            CameraCharacteristics.SENSOR_ORIENTATION);
            mLensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            mSensorOrientation = getSensorOrientationBaseDisplay(mLensFacing, sensorOrientation);

            SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            // Only the first listed focal length is used in the view-angle calculation.
            float focalLength = characteristics.get(
                            CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
            mViewAngle = getSensorViewAngle(sensorSize, mStreamSize, focalLength);
        } catch (Exception e) {
            SDKUtil.Log.e(TAG, "camera characteristics read fail");
            throw new RuntimeException("camera characteristics read fail.");
        }

        // These three derived values reach the native processor before its initialize call below.
        mParameters.set(LENS_FACING, mLensFacing);
        mParameters.set(SENSOR_ORIENTATION, mSensorOrientation);
        mParameters.set(SENSOR_VIEW_ANGLE, mViewAngle);
        mProcessor.setParameters(mParameters.getNativeParameter());

        if (mNV21StreamBuffer == null) {
            // NV21 needs width*height luma bytes plus half that again for the interleaved chroma,
            // for example 1920x1080 gives 3,110,400 bytes.
            mNV21StreamBuffer =
                    ByteBuffer.allocateDirect(
                        mStreamSize.getWidth() * mStreamSize.getHeight() * 3 / 2);
        }

        // The thread must exist before the reader listener and the native processor are given its
        // handler.
        startBackgroundThread();

        // Up to three YUV images can be held; the listener drains with acquireLatestImage, which
        // drops older frames if processing falls behind.
        mPreviewReader = ImageReader.newInstance(mStreamSize.getWidth(), mStreamSize.getHeight(),
                ImageFormat.YUV_420_888, 3);
        mPreviewReader.setOnImageAvailableListener(mPreviewListener, mBackgroundHandler);

        mProcessor.initialize(mBackgroundHandler);

        // Resets the state on every initialize, so a session ended while PROCESSING starts fresh
        // as IDLE.
        mState = PANORAMA_STATE.IDLE;
        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();
        // cancel only succeeds from STARTED and throws from PROCESSING; the catch lets teardown go
        // on in either case.
        try {
            if (mState != PANORAMA_STATE.IDLE) {
                cancel();
            }
        } catch (Exception e) {
            // nothing
        }

        // The native processor is torn down before the thread whose handler it was given is
        // stopped.
        mProcessor.deinitialize();

        stopBackgroundThread();
        // The reader's listener ran on that thread, so the reader can go now; initialize makes a
        // new one.
        mPreviewReader.close();

        // Dropping the buffer makes the next initialize allocate one sized for the stream size
        // current at that time.
        mNV21StreamBuffer = null;

        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        // Unlike the lifecycle methods, this works whether or not the processor is initialized.
        throwIfProcessorIsClosed();
        return new ProcessorParameterImpl(mParameters.getNativeParameter(),
                getClass().getSuperclass());
    }

    @Override
    public void setParameters(SCameraProcessorParameter params) {
        throwIfProcessorIsClosed();
        Precondition.checkNotNull(params, "SCameraProcessorParameter must not null");
        // Only wrappers made by this implementation carry a native parameter object, so any other
        // subclass is rejected.
        if (!(params instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }
        ProcessorParameterImpl param = (ProcessorParameterImpl) params;
        mProcessor.setParameters(param.getNativeParameter());
        // mParameters is rebuilt from the native side after each set, so later reads in initialize
        // see the values native code holds.
        mParameters = new ProcessorParameterImpl(mProcessor.getParameters(), getClass().getSuperclass());
    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();
        // A null callback clears both the callback and the handler and detaches the native
        // callback; otherwise native events start flowing into mNativeEventCallback.
        handler = checkHandler(handler, callback);
        if (callback != null) {
            mUserHandler = handler;
            mUserCallback = callback;
            mProcessor.setNativeEventCallback(mNativeEventCallback);
        } else {
            mUserHandler = null;
            mUserCallback = null;
            mProcessor.setNativeEventCallback(null);
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("PANORAMA_BG_Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets already queued messages run, and join waits for the thread to end; the
     * fields are cleared only if the join is not interrupted.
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

    /**
     * Combines the display rotation with the sensor mounting angle into degrees in [0, 360); for
     * example a back lens at 90 with the display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
     */
    private int getSensorOrientationBaseDisplay(int lensFacing, int sensorOrientation) {
        int degree = 0;
        Display display = mWindowManager.getDefaultDisplay();

        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        if (lensFacing == CameraMetadata.LENS_FACING_FRONT) {
            // The front lens is mirrored, so the sum is negated: a sensor at 270 with rotation 0
            // gives (360 - 270) % 360 = 90.
            degree = (360 - ((degree + sensorOrientation) % 360)) % 360;
        } else {
            degree = (sensorOrientation - degree + 360) % 360;
        }

        SDKUtil.Log.v(TAG, "sensor orientation base display: " + degree);
        return degree;
    }

    /**
     * Crops the physical sensor to the frame's aspect ratio, then applies 2*atan(size / 2f) per
     * axis; for example a 4.8x3.6 mm sensor, a 1920x1080 frame and f = 4 mm give height 2.7 mm,
     * then 61 and 37 degrees after truncation.
     */
    private int[] getSensorViewAngle(SizeF sensorSize, Size frameSize, float focalLength) {
        float sensorRatio = sensorSize.getWidth() / sensorSize.getHeight();
        float frameRatio = (float) frameSize.getWidth() / (float) frameSize.getHeight();

        float nWidth = sensorSize.getWidth();
        float nHeight = sensorSize.getHeight();
        // A wider sensor loses width; a taller one loses height; equal ratios keep the full
        // sensor.
        if (sensorRatio > frameRatio) {
            nWidth *= frameRatio / sensorRatio;
        } else if (sensorRatio < frameRatio) {
            nHeight *= (1 / frameRatio) / (1 / sensorRatio);
        }

        int nHorzAngle = (int) (Math.atan(nWidth / focalLength / 2) * 2 * 180 / Math.PI);
        int nVertAngle = (int) (Math.atan(nHeight / focalLength / 2) * 2 * 180 / Math.PI);

        SDKUtil.Log.v(TAG, "sensor horizontal angle: " + nHorzAngle
                + ", vertical angle: " + nVertAngle);

        return new int[]{nHorzAngle, nVertAngle};
    }

    private final ImageReader.OnImageAvailableListener mPreviewListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image inputImage = null;

                    SDKUtil.Log.d(TAG, "onImageAvailable..");
                    try {
                        // Every frame is acquired and closed even when not STARTED, so the
                        // reader's three slots never fill up.
                        inputImage = reader.acquireLatestImage();

                        if (inputImage == null) {
                            return;
                        }

                        // The state check and the use of the shared buffer happen under the
                        // instance lock, so start, stop or cancel cannot change the state in the
                        // middle of a frame.
                        synchronized (mLock) {
                            if (mState == PANORAMA_STATE.STARTED) {
                                NativeUtil.convertFlexibleToNV21(inputImage, mNV21StreamBuffer);
                                // 16: NV21 stream input message
                                mProcessor.sendToNative(16, mNV21StreamBuffer);
                            }
                        }
                    } finally {
                        if (inputImage != null) {
                            inputImage.close();
                        }
                    }
                }
            };

    /**
     * Runs on whatever thread the native processor calls from; every user-visible call is posted
     * to the stored handler, and only the error and still-image cases change the state.
     */
    NativeProcessor.NativeEventCallback mNativeEventCallback =
            new NativeProcessor.NativeEventCallback() {
                @Override
                public void onEvent(int event, int arg1, int arg2, ByteBuffer data) {
                    // The callback and handler set now are the ones used, even if they change
                    // before the posted task runs.
                    final EventCallback callback = mUserCallback;
                    final Handler handler = mUserHandler;
                    switch (event) {
                        // Logged as the native error message; the state returns to IDLE on the
                        // app's handler thread just before onError is delivered.
                        case 1: {
                            SDKUtil.Log.d(TAG,
                                    "NATIVE_PROCESSOR_MSG_ERROR: " + arg1);
                            if (callback != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (mLock) {
                                            mState = PANORAMA_STATE.IDLE;
                                        }
                                        callback.onError(arg1);
                                    }
                                };
                                handler.post(runnable);
                            }
                            break;
                        }
                        case 64: {
                            SDKUtil.Log.d(TAG, "NATIVE_PROCESSOR_MSG_STILL_IMAGE");

                            // The JPEG Image is built from the native buffer with arg1 and arg2 as
                            // its dimensions, whether or not a callback is set.
                            final Image image = ProcessorImageUtil.createInstance(data,
                                    ImageFormat.JPEG, arg1, arg2);
                            if (callback != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                    synchronized (mLock) {
                                        mState = PANORAMA_STATE.IDLE;
                                    }
                                        callback.onProcessCompleted(image);
                                    }
                                };
                                handler.post(runnable);
                            }
                            break;
                        }
                        case NATIVE_PROCESSOR_MSG_PANORAMA_RECT_CENTER_POINT: {
                            SDKUtil.Log.d(TAG,
                                    "NATIVE_PROCESSOR_MSG_PANORAMA_RECT_CENTER_POINT: x("
                                            + arg1 + "), y(" + arg2 + ")");
                            if (callback != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onRectChanged(arg1, arg2);
                                    }
                                };
                                handler.post(runnable);
                            }
                            break;
                        }
                        case NATIVE_PROCESSOR_MSG_PANORAMA_PROGRESS_STITCHING: {
                            SDKUtil.Log.d(TAG,
                                    "NATIVE_PROCESSOR_MSG_PANORAMA_PROGRESS_STITCHING: "
                                            + arg1 + "/" + arg2);
                            if (callback != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onStitchingProgressed(arg1);
                                    }
                                };
                                handler.post(runnable);
                            }
                            break;
                        }
                        // Only logged; no app callback exists for this event.
                        case NATIVE_PROCESSOR_MSG_PANORAMA_CAPTURED:
                            SDKUtil.Log.d(TAG,
                                    "NATIVE_PROCESSOR_MSG_PANORAMA_CAPTURED");
                            break;
                        case NATIVE_PROCESSOR_MSG_PANORAMA_DIR: {
                            SDKUtil.Log.d(TAG,
                                    "NATIVE_PROCESSOR_MSG_PANORAMA_DIR: direction("
                                            + arg1 + ")");
                            if (callback != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onDirectionChanged(arg1);
                                    }
                                };
                                handler.post(runnable);
                            }
                            break;
                        }
                        case NATIVE_PROCESSOR_MSG_PANORAMA_LIVE_STITCHING_PREVIEW_DATA: {
                            SDKUtil.Log.d(TAG,
                                    "NATIVE_PROCESSOR_MSG_PANORAMA_LIVE_STITCHING_PREVIEW_DATA");
                            // The native heap buffer is released straight after decoding, so data
                            // must not be touched again past this point; a null bitmap is not
                            // delivered.
                            final Bitmap bitmap = ImageUtil.decodeRgbaBitmap(data, null);
                            NativeUtil.releaseNativeHeap(data);
                            if (callback != null && bitmap != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onLivePreviewDataStitched(bitmap);
                                    }
                                };
                                handler.post(runnable);
                            }
                            break;
                        }
                        case NATIVE_PROCESSOR_MSG_PANORAMA_CAPTURED_MAX_FRAMES: {
                            SDKUtil.Log.d(TAG,
                                    "NATIVE_PROCESSOR_MSG_PANORAMA_CAPTURED_MAX_FRAMES");
                            if (callback != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onMaxFramesCaptured();
                                    }
                                };
                                handler.post(runnable);
                            }
                            break;
                        }
                        case NATIVE_PROCESSOR_MSG_PANORAMA_CAPTURED_MAX_STITCH: {
                            SDKUtil.Log.d(TAG,
                                    "NATIVE_PROCESSOR_MSG_PANORAMA_CAPTURED_MAX_STITCH");
                            if (callback != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Both max-frames and max-stitch events reach the app
                                        // through the same onMaxFramesCaptured call.
                                        callback.onMaxFramesCaptured();
                                    }
                                };
                                handler.post(runnable);
                            }
                            break;
                        }
                        case NATIVE_PROCESSOR_MSG_PANORAMA_WARN_MOVE_SLOWLY: {
                            SDKUtil.Log.d(TAG,
                                    "NATIVE_PROCESSOR_MSG_PANORAMA_WARN_MOVE_SLOWLY");
                            if (callback != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onMovingTooFast();
                                    }
                                };
                                handler.post(runnable);
                            }
                            break;
                        }
                    }
                }
            };

    @Override
    public synchronized Surface getInputSurface() {
        throwIfProcessorIsClosed();
        checkInitialized();
        // The app must target this surface with its camera session for frames to reach the
        // listener.
        return mPreviewReader.getSurface();
    }

    @Override
    public synchronized void start() {
        throwIfProcessorIsClosed();
        checkInitialized();
        // start is only allowed from IDLE, so a stopped session still PROCESSING cannot be
        // restarted until native code reports completion or an error.
        if (mState != PANORAMA_STATE.IDLE) {
            throw new IllegalStateException("SCameraPanoramaProcessor is already started");
        }
        SDKUtil.Log.v(TAG, "start");
        // 1000: start command
        mProcessor.sendCommand(1000, 0, 0);
        mState = PANORAMA_STATE.STARTED;
    }

    @Override
    public synchronized void stop() {
        throwIfProcessorIsClosed();
        checkInitialized();
        if (mState == PANORAMA_STATE.STARTED) {
            SDKUtil.Log.v(TAG, "stop");
            // 1001: stop command
            mProcessor.sendCommand(1001, 0, 0);
            // PROCESSING keeps incoming frames from being sent while native code stitches; the
            // still-image or error event later returns the state to IDLE.
            mState = PANORAMA_STATE.PROCESSING;
        } else if (mState == PANORAMA_STATE.IDLE) {
            throw new IllegalStateException("SCameraPanoramaProcessor is not started");
        } else if (mState == PANORAMA_STATE.PROCESSING) {
            throw new IllegalStateException("SCameraPanoramaProcessor is already stopped");
        }
    }

    @Override
    public synchronized void cancel() {
        throwIfProcessorIsClosed();
        checkInitialized();
        // Only a running capture can be cancelled; the state goes straight to IDLE without waiting
        // for any native event.
        if (mState == PANORAMA_STATE.STARTED) {
            SDKUtil.Log.v(TAG, "cancel");
            // 1002: cancel command
            mProcessor.sendCommand(1002, 0, 0);
            mState = PANORAMA_STATE.IDLE;
        } else if (mState == PANORAMA_STATE.IDLE) {
            throw new IllegalStateException("SCameraPanoramaProcessor is not started");
        } else if (mState == PANORAMA_STATE.PROCESSING) {
            throw new IllegalStateException("SCameraPanoramaProcessor is already stopped");
        }
    }

    @Override
    protected void performClose() {
        // Releases the native processor; the reader and background thread are released by
        // deinitialize, not here.
        mProcessor.close();
    }
}
