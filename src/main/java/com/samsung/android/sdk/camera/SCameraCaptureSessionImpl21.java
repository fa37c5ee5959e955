/*
 * Wraps a platform CameraCaptureSession and translates between SCaptureRequest and the platform
 * CaptureRequest held in each request's mSettings. capture and setRepeatingRequest wrap their
 * single request in a list and delegate to captureBurst and setRepeatingBurst. Those two validate
 * the list, resolve the handler and build one SessionCaptureCallbackProxy for each submission. The
 * proxy maps platform requests back to their SCaptureRequest, gathers partial results by frame
 * number and posts each user callback to the user's handler. Once the AtomicBoolean is set, every
 * public method except close throws IllegalStateException, and the platform session is closed only
 * once.
 */
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** @hide */
class SCameraCaptureSessionImpl21 extends SCameraCaptureSession {

    protected final SCameraDevice mDevice;

    protected final CameraCaptureSession mCameraCaptureSession;

    /**
     * Atomic so that close can test and set it in one step; it starts false.
     */
    protected final AtomicBoolean mClosed = new AtomicBoolean();

    SCameraCaptureSessionImpl21(
            SCameraDevice device, CameraCaptureSession googleSession) {
        mDevice = device;
        mCameraCaptureSession = googleSession;
    }

    @Override
    public SCameraDevice getDevice() {
        checkIfClosed();

        return mDevice;
    }

    /**
     * Delegates to captureBurst while holding the same monitor, which is reentrant. The handler
     * resolved here is non-null whenever a listener exists, so the second checkHandler call passes
     * it through unchanged.
     */
    @Override
    public synchronized int capture(SCaptureRequest request, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        checkIfClosed();

        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        Handler finalHandler = checkHandler(handler, listener);
        List<SCaptureRequest> requestList = new ArrayList<SCaptureRequest>();
        requestList.add(request);
        // The sequence id returned by the platform for this one-element burst is returned as is.
        return captureBurst(requestList, listener, finalHandler);
    }

    @Override
    public synchronized int captureBurst(List<SCaptureRequest> requests, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        checkIfClosed();

        if (requests == null) {
            throw new IllegalArgumentException("requests must not be null");
        } else if (requests.isEmpty()) {
            throw new IllegalArgumentException("requests must have at least one element");
        }
        // With a null listener the handler may stay null, and that is accepted because no callback
        // will be invoked.
        Handler finalHandler = checkHandler(handler, listener);
        // A proxy is built even when there is no listener, because it produces the platform
        // request list. It is registered as the callback only when a listener was given.
        SessionCaptureCallbackProxy proxy = new SessionCaptureCallbackProxy(listener, finalHandler, requests);
        return mCameraCaptureSession.captureBurst(
                proxy.getGoogleRequestList(), (listener == null) ? null : proxy, finalHandler);
    }

    @Override
    public synchronized int setRepeatingRequest(SCaptureRequest request, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        checkIfClosed();

        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        Handler finalHandler = checkHandler(handler, listener);
        List<SCaptureRequest> requestList = new ArrayList<SCaptureRequest>();
        requestList.add(request);
        // Same delegation pattern as capture, with the repeating variant.
        return setRepeatingBurst(requestList, listener, finalHandler);
    }

    @Override
    public synchronized int setRepeatingBurst(List<SCaptureRequest> requests, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        checkIfClosed();

        if (requests == null) {
            throw new IllegalArgumentException("requests must not be null");
        } else if (requests.isEmpty()) {
            throw new IllegalArgumentException("requests must have at least one element");
        }

        Handler finalHandler = checkHandler(handler, listener);
        SessionCaptureCallbackProxy proxy = new SessionCaptureCallbackProxy(listener, finalHandler, requests);
        // Each call installs a new proxy, so callbacks for the new repeating burst are mapped
        // against its own request list.
        return mCameraCaptureSession.setRepeatingBurst(proxy.getGoogleRequestList(), (listener == null) ? null : proxy, finalHandler);
    }

    @Override
    public synchronized void stopRepeating() throws CameraAccessException {
        checkIfClosed();
        mCameraCaptureSession.stopRepeating();
    }

    @Override
    public synchronized void abortCaptures() throws CameraAccessException {
        checkIfClosed();

        mCameraCaptureSession.abortCaptures();
    }

    @Override
    public synchronized void close() {
        // getAndSet makes close idempotent: only the first call reaches the platform close, and
        // later calls, including the one from finalize, return at once.
        if (mClosed.getAndSet(true)) {
            return;
        }

        mCameraCaptureSession.close();
    }

    /**
     * Closes the platform session if the object is collected while still open; super.finalize runs
     * even if close throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }
    /**
     * A null handler is replaced by one on the calling thread's Looper, so callbacks go back to
     * the submitting thread. A thread without a Looper gets IllegalArgumentException.
     */
    static Handler checkHandler(Handler handler) {
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalArgumentException("No handler given, and current thread has no looper!");
            }
            handler = new Handler(looper);
        }
        return handler;
    }

    /**
     * Only resolves the handler when a callback is given; with a null callback the handler is
     * returned as given, even when it is null.
     */
    static <T> Handler checkHandler(Handler handler, T callback) {
        if (callback != null) {
            return checkHandler(handler);
        }
        return handler;
    }
    protected void checkIfClosed() {
        if (mClosed.get()) {
            throw new IllegalStateException(
                    "Session has been closed; further changes are illegal.");
        }
    }

    @Override
    public void prepare(Surface surface) throws CameraAccessException {
        checkIfClosed();
        // Reached only on an open session, so a closed session reports IllegalStateException
        // rather than this exception.
        throw new UnsupportedOperationException(
                "Pre-allocation all buffers for an output Surface is not supported in this device");
    }

    @Override
    public boolean isReprocessable() {
        checkIfClosed();
        // This implementation never offers an input surface, which matches getInputSurface
        // returning null.
        return false;
    }

    @Override
    public Surface getInputSurface() {
        checkIfClosed();
        return null;
    }

    /**
     * Adapts platform capture callbacks to the user's CaptureCallback. Each method first resolves
     * the SCaptureRequest, then posts the user call to mUserHandler, so the user code runs after
     * this method has returned.
     */
    private class SessionCaptureCallbackProxy extends CameraCaptureSession.CaptureCallback {
        private final CaptureCallback mUserCallback;
        private final Handler mUserHandler;

        // Need to hold the original request list, as well as the Google request list in order to keep
        // the mapping between each pair of google and original requests.
        private final List<SCaptureRequest> mRequests;
        private final List<CaptureRequest> mGoogleRequests;

        // For reconstructing SCaptureResult with SCaptureRequest in callbacks, we need to keep the
        // partial results in order to form a full result corresponding to the frame number.
        private final Map<Long, List<SCaptureResult> > mPartialResultMap;
        /**
         * Keyed by the platform request object. If the same SCaptureRequest appears twice, both
         * positions share one key that still maps to it.
         */
        private final Map<CaptureRequest, SCaptureRequest> mRequestMap;

        public SessionCaptureCallbackProxy(CaptureCallback userCallback,
                                           Handler userHandler,
                                           List<SCaptureRequest> requestList) {
            mUserCallback = userCallback;
            mUserHandler = userHandler;
            // Copying the list keeps later changes to the caller's list from breaking the index
            // pairing used below.
            mRequests = new ArrayList<SCaptureRequest>(requestList); // copy of the original list
            mGoogleRequests = convertRequestList();

            mPartialResultMap = new HashMap<Long, List<SCaptureResult> >();
            mRequestMap = new HashMap<CaptureRequest, SCaptureRequest>();
            // Relies on convertRequestList keeping the same order and size, so index i pairs each
            // platform request with its source.
            for (int i = 0; i < mRequests.size(); i++) {
                mRequestMap.put(mGoogleRequests.get(i), mRequests.get(i));
            }
        }

        private List<CaptureRequest> convertRequestList() {
            List<CaptureRequest> googleRequestList = new ArrayList<CaptureRequest>();
            // Use the order of the original request list for conversion.
            for (SCaptureRequest request : mRequests) {
                CaptureRequest googleRequest = request.mSettings;
                googleRequestList.add(googleRequest);
            }
            return googleRequestList;
        }

        private void updatePartialResult(long frameNumber, SCaptureResult sResult) {
            // Partial results for one frame build up in arrival order until completion or failure
            // removes them.
            List<SCaptureResult> sResultList = mPartialResultMap.get(frameNumber);
            if (sResultList == null) {
                sResultList = new ArrayList<SCaptureResult>();
                mPartialResultMap.put(frameNumber, sResultList);
            }
            sResultList.add(sResult);
        }

        /**
         * Returns null when no partial result arrived for that frame; that null is passed straight
         * into STotalCaptureResult.
         */
        private List<SCaptureResult> popPartialResult(long frameNumber) {
            return mPartialResultMap.remove(frameNumber);
        }

        private SCaptureRequest getOriginalRequest(CaptureRequest googleRequest) {
            SCaptureRequest originalRequest = mRequestMap.get(googleRequest);
            // A callback for a request that this proxy did not submit throws on the callback
            // thread instead of reaching the user.
            if (originalRequest == null) {
                throw new RuntimeException("No original request found.");
            }
            return originalRequest;
        }

        List<CaptureRequest> getGoogleRequestList() {
            return mGoogleRequests;
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                                     final long timestamp, final long frameNumber) {
            final SCaptureRequest orgRequest = getOriginalRequest(request);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mUserCallback.onCaptureStarted(SCameraCaptureSessionImpl21.this, orgRequest, timestamp, frameNumber);
                }
            };
            mUserHandler.post(runnable);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            final SCaptureRequest orgRequest = getOriginalRequest(request);
            final SCaptureResult sResult = new SCaptureResult(partialResult, orgRequest);
            // The result is stored before posting, so the completion callback for the same frame
            // can gather it.
            updatePartialResult(partialResult.getFrameNumber(), sResult);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mUserCallback.onCaptureProgressed(SCameraCaptureSessionImpl21.this, orgRequest, sResult);
                }
            };
            mUserHandler.post(runnable);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            final SCaptureRequest orgRequest = getOriginalRequest(request);
            // Removing the partials here keeps the map from growing across frames. For example,
            // two progress events for frame 5 yield a two-element list here, and frame 5 is then
            // dropped from the map.
            final STotalCaptureResult sTotalResult = new STotalCaptureResult(result, popPartialResult(result.getFrameNumber()), orgRequest);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mUserCallback.onCaptureCompleted(SCameraCaptureSessionImpl21.this, orgRequest, sTotalResult);
                }
            };
            mUserHandler.post(runnable);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            final SCaptureRequest orgRequest = getOriginalRequest(request);
            // The partials of a failed frame are discarded, not delivered, so they do not build up
            // in the map.
            popPartialResult(failure.getFrameNumber());
            final SCaptureFailure sFailure = new SCaptureFailure(failure, orgRequest);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mUserCallback.onCaptureFailed(SCameraCaptureSessionImpl21.this, orgRequest, sFailure);
                }
            };
            mUserHandler.post(runnable);
        }

        /**
         * The sequence callbacks need no request lookup and pass the id and frame number through
         * unchanged.
         */
        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, final int sequenceId, final long frameNumber) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mUserCallback.onCaptureSequenceCompleted(SCameraCaptureSessionImpl21.this, sequenceId, frameNumber);
                }
            };
            mUserHandler.post(runnable);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, final int sequenceId) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mUserCallback.onCaptureSequenceAborted(SCameraCaptureSessionImpl21.this, sequenceId);
                }
            };
            mUserHandler.post(runnable);
        }
    }

}
