// Stand-in for the phone's camera capture session (the platform's CameraCaptureSessionImpl and its
// high-speed variant), made by StandInCameraDevice: each capture request is shot on the
// callback's handler, repeating requests once every 100 ms of the clock (timed on the main
// looper, so a test moves it on with the main looper's clock), until stopped or closed.
package standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInSession extends CameraConstrainedHighSpeedCaptureSession {

    /**
     * Repeating frames follow this fixed interval whatever frame rate the request asks for, unlike
     * a device, whose sensor sets the pace.
     */
    static final long FRAME_INTERVAL_MS = 100;

    private final CameraDevice mDevice;
    private final StateCallback mStateCallback;
    private final Handler mHandler;
    private final Handler mClock = new Handler(Looper.getMainLooper());
    private final List<Sequence> mPending = new ArrayList<Sequence>();
    private Sequence mRepeating;
    private int mNextSequenceId;
    private long mNextFrameNumber;
    private boolean mClosed;

    StandInSession(CameraDevice device, StateCallback stateCallback, Handler handler) {
        mDevice = device;
        mStateCallback = stateCallback;
        mHandler = handler;
    }

    @Override
    public CameraDevice getDevice() {
        return mDevice;
    }

    @Override
    public synchronized void prepare(Surface surface) throws CameraAccessException {
        prepare(Integer.MAX_VALUE, surface);
    }

    /** No buffers to allocate: the surface is ready at once. */
    @Override
    public synchronized void prepare(int maxCount, final Surface surface) throws CameraAccessException {
        checkNotClosed();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mStateCallback.onSurfacePrepared(StandInSession.this, surface);
            }
        });
    }

    /** No buffers are held for a surface, so there is nothing to free. */
    @Override
    public synchronized void tearDown(Surface surface) throws CameraAccessException {
        checkNotClosed();
    }

    /** Outputs are used as given; deferred configurations need no further step. */
    @Override
    public synchronized void finalizeOutputConfigurations(List<OutputConfiguration> outputConfigs)
            throws CameraAccessException {
        checkNotClosed();
    }

    @Override
    public int capture(CaptureRequest request, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        return captureBurst(Collections.singletonList(request), listener, handler);
    }

    @Override
    public synchronized int captureBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        Sequence sequence = submit(requests, listener, handler, false);
        mPending.add(sequence);
        sequence.start();
        return sequence.mId;
    }

    @Override
    public int setRepeatingRequest(CaptureRequest request, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        return setRepeatingBurst(Collections.singletonList(request), listener, handler);
    }

    @Override
    public synchronized int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback listener,
            Handler handler) throws CameraAccessException {
        Sequence sequence = submit(requests, listener, handler, true);
        if (mRepeating != null) {
            mRepeating.end();
        }
        mRepeating = sequence;
        sequence.start();
        return sequence.mId;
    }

    private Sequence submit(List<CaptureRequest> requests, CaptureCallback listener, Handler handler,
            boolean repeating) {
        checkNotClosed();
        // Only a null or empty list is rejected; the targets are not checked against the session's
        // outputs or the device's configured streams, which the platform rejects with
        // IllegalArgumentException.
        if (requests == null || requests.isEmpty()) {
            throw new IllegalArgumentException("At least one request must be given");
        }
        CameraStandIn.submitted(requests.get(requests.size() - 1));
        return new Sequence(mNextSequenceId++, new ArrayList<CaptureRequest>(requests), listener,
                handler != null ? handler : mHandler, repeating);
    }

    @Override
    public synchronized void stopRepeating() throws CameraAccessException {
        checkNotClosed();
        if (mRepeating != null) {
            mRepeating.end();
            mRepeating = null;
        }
    }

    @Override
    public synchronized void abortCaptures() throws CameraAccessException {
        checkNotClosed();
        endAll();
    }

    private void endAll() {
        for (Sequence sequence : mPending) {
            sequence.end();
        }
        mPending.clear();
        if (mRepeating != null) {
            mRepeating.end();
            mRepeating = null;
        }
    }

    /** Sessions made from a list of outputs have no input stream. */
    @Override
    public boolean isReprocessable() {
        return false;
    }

    @Override
    public Surface getInputSurface() {
        return null;
    }

    @Override
    public synchronized void close() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        endAll();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mStateCallback.onClosed(StandInSession.this);
            }
        });
    }

    /**
     * One request per frame for the frame rate's batch size (upper fps / 30), each a copy of the
     * request with its settings and targets.
     */
    @Override
    public List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) throws CameraAccessException {
        Range<Integer> fpsRange = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        if (fpsRange == null) {
            throw new IllegalArgumentException("CONTROL_AE_TARGET_FPS_RANGE must be set");
        }
        List<CaptureRequest> requests = new ArrayList<CaptureRequest>();
        requests.add(request);
        for (int i = 1; i < fpsRange.getUpper() / 30; i++) {
            CaptureRequest.Builder builder = new CaptureRequest.Builder(
                    new CameraMetadataNative(), false, -1, mDevice.getId(), null);
            for (CaptureRequest.Key<?> key : request.getKeys()) {
                copy(builder, request, key);
            }
            for (Surface target : request.getTargets()) {
                builder.addTarget(target);
            }
            requests.add(builder.build());
        }
        return requests;
    }

    private static <T> void copy(CaptureRequest.Builder builder, CaptureRequest request, CaptureRequest.Key<T> key) {
        builder.set(key, request.get(key));
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }

    /** A submitted capture sequence; it runs on its handler, once or once per frame interval. */
    private final class Sequence implements Runnable {
        final int mId;
        final List<CaptureRequest> mRequests;
        final CaptureCallback mCallback;
        final Handler mHandler;
        final boolean mRepeating;
        private int mNext;
        private long mLastFrameNumber = -1;
        private boolean mEnded;

        Sequence(int id, List<CaptureRequest> requests, CaptureCallback callback, Handler handler,
                boolean repeating) {
            mId = id;
            mRequests = requests;
            mCallback = callback;
            mHandler = handler;
            mRepeating = repeating;
        }

        // Each frame interval of a repeating sequence: the next frame is shot on the sequence's handler.
        private final Runnable mTick = new Runnable() {
            @Override
            public void run() {
                synchronized (StandInSession.this) {
                    if (!mEnded) {
                        mHandler.post(Sequence.this);
                        mClock.postDelayed(this, FRAME_INTERVAL_MS);
                    }
                }
            }
        };

        void start() {
            mHandler.post(this);
            if (mRepeating) {
                mClock.postDelayed(mTick, FRAME_INTERVAL_MS);
            }
        }

        @Override
        public void run() {
            synchronized (StandInSession.this) {
                if (mEnded) {
                    return;
                }
                if (mRepeating) {
                    shoot(mRequests.get(mNext++ % mRequests.size()));
                    return;
                }
                for (CaptureRequest request : mRequests) {
                    shoot(request);
                }
                mPending.remove(this);
                mEnded = true;
                if (mCallback != null) {
                    mCallback.onCaptureSequenceCompleted(StandInSession.this, mId, mLastFrameNumber);
                }
            }
        }

        /**
         * Every request here succeeds and gets only onCaptureStarted and onCaptureCompleted:
         * onCaptureFailed, onCaptureProgressed and onCaptureBufferLost, which a device can send,
         * are never called.
         */
        private void shoot(CaptureRequest request) {
            long frameNumber = mNextFrameNumber++;
            long timestamp = SystemClock.elapsedRealtimeNanos();
            for (Surface target : request.getTargets()) {
                StandInImageReader.deliver(target);
            }
            if (mCallback != null) {
                mCallback.onCaptureStarted(StandInSession.this, request, timestamp, frameNumber);
                mCallback.onCaptureCompleted(StandInSession.this, request,
                        CameraStandIn.result(request, mId, frameNumber, timestamp));
            }
            mLastFrameNumber = frameNumber;
        }

        /** Stops the sequence: completed if it shot a frame, aborted otherwise. */
        void end() {
            mEnded = true;
            mHandler.removeCallbacks(this);
            mClock.removeCallbacks(mTick);
            if (mCallback == null) {
                return;
            }
            final long lastFrameNumber = mLastFrameNumber;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (lastFrameNumber >= 0) {
                        mCallback.onCaptureSequenceCompleted(StandInSession.this, mId, lastFrameNumber);
                    } else {
                        mCallback.onCaptureSequenceAborted(StandInSession.this, mId);
                    }
                }
            });
        }
    }
}
