/*
 * Adapts a platform constrained high-speed session to the SDK's high-speed session type. Every
 * session operation except request-list creation is forwarded unchanged to the SDK session given
 * at construction, so that session's own checks and request handling apply. Only
 * createHighSpeedRequestList talks to the platform high-speed session directly: it unwraps the SDK
 * request to its platform request and wraps each request the platform returns. Both fields are set
 * once in the constructor and shared by every call.
 */
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * A constrained high-speed session: every session call goes to the wrapped SDK session, and the
 * high-speed request list comes from the platform's high-speed session.
 *
 * @hide
 */
class SCameraConstrainedHighSpeedCaptureSessionImpl23 extends SCameraConstrainedHighSpeedCaptureSession {

    /**
     * Receives every call except createHighSpeedRequestList, so return values and exceptions are
     * those of this session.
     */
    private final SCameraCaptureSession mSession;
    private final CameraConstrainedHighSpeedCaptureSession mHighSpeedSession;

    SCameraConstrainedHighSpeedCaptureSessionImpl23(SCameraCaptureSession sdkSession,
            CameraCaptureSession session) {
        mSession = sdkSession;
        // The cast throws ClassCastException for any platform session that is not a constrained
        // high-speed one, so a wrong session fails here at construction rather than on first use.
        mHighSpeedSession = (CameraConstrainedHighSpeedCaptureSession) session;
    }

    /**
     * Each platform request of the list is wrapped in a new SCaptureRequest, in the same order.
     */
    @Override
    public List<SCaptureRequest> createHighSpeedRequestList(SCaptureRequest request)
            throws CameraAccessException {
        List<SCaptureRequest> requestList = new ArrayList<SCaptureRequest>();
        // The platform builds the list from the platform request inside the SDK request, so each
        // element is wrapped in a new SCaptureRequest and none of them is the request that was
        // passed in.
        for (CaptureRequest googleRequest : mHighSpeedSession.createHighSpeedRequestList(request.mSettings)) {
            requestList.add(new SCaptureRequest(googleRequest));
        }
        return requestList;
    }

    @Override
    public SCameraDevice getDevice() {
        return mSession.getDevice();
    }

    @Override
    public void prepare(Surface surface) throws CameraAccessException {
        mSession.prepare(surface);
    }

    @Override
    public int capture(SCaptureRequest request, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        // The sequence id returned is the SDK session's own return value, passed back unchanged.
        return mSession.capture(request, listener, handler);
    }

    @Override
    public int setRepeatingRequest(SCaptureRequest request, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        return mSession.setRepeatingRequest(request, listener, handler);
    }

    @Override
    public int captureBurst(List<SCaptureRequest> requests, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        return mSession.captureBurst(requests, listener, handler);
    }

    @Override
    public int setRepeatingBurst(List<SCaptureRequest> requests, CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        return mSession.setRepeatingBurst(requests, listener, handler);
    }

    @Override
    public void stopRepeating() throws CameraAccessException {
        mSession.stopRepeating();
    }

    @Override
    public void abortCaptures() throws CameraAccessException {
        mSession.abortCaptures();
    }

    @Override
    public Surface getInputSurface() {
        return mSession.getInputSurface();
    }

    @Override
    public boolean isReprocessable() {
        return mSession.isReprocessable();
    }

    @Override
    public void close() {
        // Only the SDK session is closed; mHighSpeedSession gets no call of its own here.
        mSession.close();
    }
}
