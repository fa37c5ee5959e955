package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import java.util.List;

/**
 * A configured capture session for a {@link SCameraDevice}, used for capturing
 * images from the camera.
 *
 */
public abstract class SCameraCaptureSession implements AutoCloseable {

    /**
     * A callback object for tracking the progress of a {@link SCaptureRequest}
     * submitted to a {@link SCameraCaptureSession}.
     */
    public static abstract class CaptureCallback {
        /**
         * This method is called when the camera device has started capturing
         * the output image for the request, at the beginning of image exposure.
         */
        public void onCaptureStarted(SCameraCaptureSession session,
                                     SCaptureRequest request, long timestamp, long frameNumber) {
        }

        /**
         * This method is called when some results from an image capture are
         * available.
         */
        public void onCaptureProgressed(SCameraCaptureSession session,
                                        SCaptureRequest request, SCaptureResult partialResult) {
        }

        /**
         * This method is called when an image capture has fully completed and
         * all the result metadata is available.
         */
        public void onCaptureCompleted(SCameraCaptureSession session,
                                       SCaptureRequest request, STotalCaptureResult result) {
        }

        /**
         * This method is called instead of
         * {@link #onCaptureCompleted(SCameraCaptureSession,SCaptureRequest,STotalCaptureResult) }
         * when the camera device failed the result for a image capture.
         */
        public void onCaptureFailed(SCameraCaptureSession session,
                                    SCaptureRequest request, SCaptureFailure failure) {
        }

        /**
         * This method is called independently of the others in
         * CaptureCallback, when a capture sequence finishes and all
         * {@link SCaptureResult} or
         * {@link SCaptureFailure} for it have been
         * returned via this callback.
         */
        public void onCaptureSequenceCompleted(SCameraCaptureSession session,
                                               int sequenceId, long frameNumber) {
        }

        /**
         * This method is called independently of the others in
         * CaptureCallback, when a capture sequence terminates without
         * returning
         * {@link SCaptureResult} or
         * {@link SCaptureFailure} for a given
         * sequence id.
         */
        public void onCaptureSequenceAborted(SCameraCaptureSession session,
                                             int sequenceId) {
        }
    }

    /**
     * Protected so that only the API-level implementations below, and subclasses, can create
     * sessions.
     */
    protected SCameraCaptureSession() {

    }

    /**
     * Wraps a platform session in the implementation for the running API level. Both
     * implementations keep the device and the session they are given.
     */
    static SCameraCaptureSession createImpl(
            SCameraDevice device, CameraCaptureSession googleSession) {
        // API 23 (M) and later get SCameraCaptureSessionImpl23. Earlier levels get Impl21, where
        // prepare() throws and the session is never reprocessable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Chosen at runtime, so one binary works from API 21 upward.
            return new SCameraCaptureSessionImpl23(device, googleSession);
        } else {
            // Reached only on API 21 and 22, because initialize() refuses anything below 21.
            return new SCameraCaptureSessionImpl21(device, googleSession);
        }
    }

    /**
     * Get the camera device which provides this session
     */
    public abstract SCameraDevice getDevice();

    /**
     * Pre-allocate all buffers for an output Surface.
     *
     * @param surface Output surface to be pre-allocated.
     * @throws CameraAccessException  if the camera device is no longer connected or has
     *                                encountered a fatal error
     * @throws IllegalStateException  if the session has been closed
     */
    public abstract void prepare(Surface surface) throws CameraAccessException;

    /**
     * Submit a single request to be captured in this capture session.
     *
     * @param request  the settings for this capture
     * @param listener The callback object to notify once this request has been
     *                 processed. If null, no metadata will be produced for this request.
     * @param handler  the handler on which the listener should be invoked, or
     *                 null to use the current thread's {@link android.os.Looper looper}.
     * @return int A unique capture sequence ID used by
     * {@link CaptureCallback#onCaptureSequenceCompleted}.
     * @throws IllegalArgumentException If the request is {@code null}, or the handler is {@code null} but the
     *                                  current thread has no looper.
     * @throws CameraAccessException    if the camera device is no longer connected or has
     *                                  encountered a fatal error
     * @throws IllegalStateException    if the session has been closed
     */
    public abstract int capture(SCaptureRequest request,
                                CaptureCallback listener, Handler handler)
            throws CameraAccessException;

    /**
     * Request endlessly repeating capture of images by this
     * capture session.
     *
     * @param request  the SCaptureRequest to be captured repeatedly
     * @param listener the SCaptureResult listener
     * @param handler  The handler on which the listener should be invoked, or
     *                 {@code null} to use the current thread's
     *                 {@link android.os.Looper looper}.
     * @return int the integer ID for the repeating capture sequence.
     * @throws IllegalArgumentException if the request is {@code null}, or the handler is {@code null} but the current
     *                                  thread has no looper.
     * @throws CameraAccessException    if the camera device is no longer connected or has
     *                                  encountered a fatal error
     * @throws IllegalStateException    if the session has been closed
     */
    public abstract int setRepeatingRequest(SCaptureRequest request,
                                            CaptureCallback listener, Handler handler)
            throws CameraAccessException;

    /**
     * Submit a list of requests to be captured in sequence as a burst.
     *
     * @param requests A list of settings describing the sequence of images to
     *                 capture.
     * @param listener The callback object to notify every time the result for
     *                 a capture is available.
     * @param handler  The handler on which the listener should be invoked, or
     *                 {@code null} to use the current thread's
     *                 {@link android.os.Looper looper}.
     * @return int A unique capture sequence ID used by a
     * {@link CaptureCallback#onCaptureSequenceCompleted}.
     * @throws IllegalArgumentException If the request list is {@code null} or empty, or the handler is {@code null} but the
     *                                  current thread has no looper.
     * @throws CameraAccessException    if the camera device is no longer connected or has
     *                                  encountered a fatal error
     * @throws IllegalStateException    if the session has been closed
     * @see #capture(SCaptureRequest, CaptureCallback, Handler)
     */
    public abstract int captureBurst(List<SCaptureRequest> requests,
                                     CaptureCallback listener, Handler handler)
            throws CameraAccessException;

    /**
     * <p>Request endlessly repeating capture of a list of one or more captures.</p>
     *
     * @param requests the SCaptureRequest list to be captured repeatedly
     * @param listener the SCaptureResult listener
     * @param handler  The handler on which the listener should be invoked, or
     *                 {@code null} to use the current thread's
     *                 {@link android.os.Looper looper}.
     * @return int the integer ID for the repeating capture sequence.
     * @throws IllegalArgumentException if the request list is {@code null} or empty, or the handler is {@code null} but the current
     *                                  thread has no looper.
     * @throws CameraAccessException    if the camera device is no longer connected or has
     *                                  encountered a fatal error
     * @throws IllegalStateException    if the session has been closed
     */
    public abstract int setRepeatingBurst(List<SCaptureRequest> requests,
                                          CaptureCallback listener, Handler handler)
            throws CameraAccessException;

    /**
     * Cancel any ongoing repeating capture set by either setRepeatingRequest or setRepeatingBurst.
     *
     * @throws CameraAccessException if the camera device is no longer connected or has
     *                               encountered a fatal error
     * @throws IllegalStateException if the session has been closed
     */
    public abstract void stopRepeating() throws CameraAccessException;

    /**
     * Discard all captures currently pending and in-progress as fast as possible.
     *
     * @throws CameraAccessException if the camera device is no longer connected or has
     *                               encountered a fatal error
     */
    public abstract void abortCaptures() throws CameraAccessException;

    /**
     * Return the capture session's input Surface to queue buffers into, if
     * the current capture session is reprocessable, or null if not.
     *
     * @return the input surface if the capture session is reprocessable. Otherwise, null
     */
    public abstract Surface getInputSurface();

    /**
     * Check if this capture session is reprocessable
     *
     * @return true if this capture session is reprocessable.
     */
    public abstract boolean isReprocessable();

    /**
     * Close the capture session.
     * <p>
     * Once a capture session has been closed, it has been discarded and cannot be used again.
     * </p>
     *
     * <p>
     * Closing a session is idempotent; closing more than once has no effect.
     * </p>
     */
    @Override
    public abstract void close();

    /**
     * A callback object for receiving updates about the state of a camera capture session.
     */
    public static abstract class StateCallback {
        /**
         * This method is called when the session finishes configuring, and is ready to accept capture requests.
         *
         * @param session the session returned by {@link SCameraDevice#createCaptureSession}
         */
        public abstract void onConfigured(SCameraCaptureSession session);

        /**
         * This method is called if the session cannot be configured as requested.
         *
         * @param session the session returned by {@link SCameraDevice#createCaptureSession}
         */
        public abstract void onConfigureFailed(SCameraCaptureSession session);

        /**
         * This method is called every time the session has no more
         * SCaptureRequests to process.
         *
         * @param session the session returned by {@link SCameraDevice#createCaptureSession}
         */
        public void onReady(SCameraCaptureSession session) {
        }

        /**
         * This method is called when the session starts actively processing capture requests.
         *
         * @param session the session returned by {@link SCameraDevice#createCaptureSession}
         */
        public void onActive(SCameraCaptureSession session) {
        }

        /**
         * This method is called when a SCameraCaptureSession is closed.
         *
         * @param session the session returned by {@link SCameraDevice#createCaptureSession}
         */
        public void onClosed(SCameraCaptureSession session) {
        }

        /**
         * This method is called when the buffer pre-allocation for an output Surface is complete.
         *
         * @param session The session returned by {@link SCameraDevice#createCaptureSession}
         * @param surface The output surface being pre-allocated.
         */
        public void onSurfacePrepared(SCameraCaptureSession session, Surface surface) {
        }
    }
}
