/*
 * Abstract session type for constrained high-speed capture; createImpl wraps the given SDK and
 * platform sessions in SCameraConstrainedHighSpeedCaptureSessionImpl23, and subclasses expand one
 * request into a request list.
 */
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import java.util.List;

public abstract class SCameraConstrainedHighSpeedCaptureSession extends SCameraCaptureSession {

    static SCameraConstrainedHighSpeedCaptureSession createImpl(SCameraCaptureSession sdkSession, CameraCaptureSession session) {
        return new SCameraConstrainedHighSpeedCaptureSessionImpl23(sdkSession, session);
    }

    public abstract List<SCaptureRequest> createHighSpeedRequestList(SCaptureRequest request) throws CameraAccessException;
}
