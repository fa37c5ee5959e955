/*
 * Wraps an opened platform camera. Request builders and sessions are created on the platform
 * device, and each platform object is wrapped before SDK code sees it. For sessions, the device
 * gives the platform a proxy callback in place of the user's. The proxy wraps the platform session
 * once, either as a plain SDK session or, for constrained high-speed creation, as that session
 * inside a high-speed wrapper, and hands that one object to every later callback.
 */
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.view.Surface;

import java.util.List;

/**
 * An opened camera, wrapping the platform CameraDevice. It builds capture requests and capture
 * sessions.
 */
public final class SCameraDevice {

    /**
     * Same value as the platform constant, so it can be passed straight to createCaptureRequest.
     */
    public static final int TEMPLATE_PREVIEW = CameraDevice.TEMPLATE_PREVIEW;

    private final CameraDevice mCameraDevice;

    /**
     * Package-private: instances come from SCameraManager's open callback, which builds one per
     * opened device and reuses it for each later callback.
     */
    SCameraDevice(CameraDevice cameraDevice) {
        mCameraDevice = cameraDevice;
    }

    /**
     * Receives the state of a camera opened by {@link SCameraManager#openCamera}.
     */
    public static abstract class StateCallback {
        public abstract void onOpened(SCameraDevice camera);

        public abstract void onDisconnected(SCameraDevice camera);

        public abstract void onError(SCameraDevice camera, int error);

        /**
         * Optional, unlike the other three callbacks; the default does nothing.
         */
        public void onClosed(SCameraDevice camera) {
        }
    }

    public SCaptureRequest.Builder createCaptureRequest(int templateType) throws CameraAccessException {
        // The SDK builder writes through to this platform builder, so each SDK key's setting lands
        // on the platform key it wraps.
        return new SCaptureRequest.Builder(mCameraDevice.createCaptureRequest(templateType));
    }

    public void createCaptureSession(List<Surface> outputs, SCameraCaptureSession.StateCallback callback,
            Handler handler) throws CameraAccessException {
        // false: the proxy hands the user the plain SDK session.
        mCameraDevice.createCaptureSession(outputs, new SessionStateCallbackProxy(callback, false), handler);
    }

    public void createConstrainedHighSpeedCaptureSession(List<Surface> outputs,
            SCameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
        // true: the proxy adds a high-speed wrapper around the SDK session, whose request lists
        // come from the platform high-speed session.
        mCameraDevice.createConstrainedHighSpeedCaptureSession(outputs,
                new SessionStateCallbackProxy(callback, true), handler);
    }

    public void close() {
        mCameraDevice.close();
    }

    /**
     * Hands the user's callback one SDK session wrapping the platform session, the same object in
     * every call.
     */
    private class SessionStateCallbackProxy extends CameraCaptureSession.StateCallback {
        private final SCameraCaptureSession.StateCallback mUserCallback;
        private final boolean mHighSpeed;
        /**
         * Built on the first callback and then kept, so the user sees the same object in
         * onConfigured, onReady, onClosed and the rest; each create call makes a new proxy, so two
         * sessions never share one.
         */
        private SCameraCaptureSession mSession;

        SessionStateCallbackProxy(SCameraCaptureSession.StateCallback userCallback, boolean highSpeed) {
            mUserCallback = userCallback;
            mHighSpeed = highSpeed;
        }

        private SCameraCaptureSession wrap(CameraCaptureSession session) {
            // Only the first session passed in is wrapped; later calls return mSession whatever
            // session argument they carry.
            if (mSession == null) {
                SCameraCaptureSession sSession = SCameraCaptureSession.createImpl(SCameraDevice.this, session);
                // The high-speed wrapper forwards to sSession, so both layers share one SDK
                // session over the same platform session.
                mSession = mHighSpeed
                        ? SCameraConstrainedHighSpeedCaptureSession.createImpl(sSession, session) : sSession;
            }
            return mSession;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            mUserCallback.onConfigured(wrap(session));
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // A failed configuration still hands the user a wrapper, built here if this is the
            // first callback.
            mUserCallback.onConfigureFailed(wrap(session));
        }

        @Override
        public void onReady(CameraCaptureSession session) {
            mUserCallback.onReady(wrap(session));
        }

        @Override
        public void onActive(CameraCaptureSession session) {
            mUserCallback.onActive(wrap(session));
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            mUserCallback.onClosed(wrap(session));
        }

        @Override
        public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
            // surface passes through as the platform object, unwrapped.
            mUserCallback.onSurfacePrepared(wrap(session), surface);
        }
    }
}
