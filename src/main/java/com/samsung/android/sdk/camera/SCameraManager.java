package com.samsung.android.sdk.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

/**
 * Lists the cameras, describes them and opens them, through the platform CameraManager.
 * Obtained from {@link SCamera#getSCameraManager()}.
 */
public final class SCameraManager {

    private final CameraManager mCameraManager;

    private SCameraManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
    }

    static SCameraManager createImpl(Context context) {
        // The CameraManager is fetched once and kept for the life of this object.
        return new SCameraManager((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
    }

    public String[] getCameraIdList() throws CameraAccessException {
        return mCameraManager.getCameraIdList();
    }

    public SCameraCharacteristics getCameraCharacteristics(String cameraId) throws CameraAccessException {
        return new SCameraCharacteristics(mCameraManager.getCameraCharacteristics(cameraId));
    }

    /**
     * Opens the camera; callback receives the SCameraDevice wrapping the opened platform device,
     * on handler (or the calling thread's looper when handler is null).
     */
    public void openCamera(String cameraId, final SCameraDevice.StateCallback callback, Handler handler)
            throws CameraAccessException {
        // A new callback object is made for each openCamera call, so each opened camera gets its
        // own SCameraDevice.
        mCameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
            // One wrapper per opened device, handed to every later callback of it.
            private SCameraDevice mDevice;

            // Whichever callback comes first builds the wrapper, because onError or onDisconnected
            // may arrive without onOpened. All later callbacks for this device get the same
            // object.
            private SCameraDevice wrap(CameraDevice camera) {
                if (mDevice == null) {
                    mDevice = new SCameraDevice(camera);
                }
                return mDevice;
            }

            @Override
            public void onOpened(CameraDevice camera) {
                callback.onOpened(wrap(camera));
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                callback.onDisconnected(wrap(camera));
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                callback.onError(wrap(camera), error);
            }

            @Override
            public void onClosed(CameraDevice camera) {
                callback.onClosed(wrap(camera));
            }
        }, handler);
    }
}
