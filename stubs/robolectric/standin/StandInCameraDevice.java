// Stand-in for the phone's opened camera (the platform's CameraDeviceImpl): capture sessions are
// StandInSession objects; a new session closes the previous one, and closing the camera closes
// its session.
package standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class StandInCameraDevice extends ShadowCameraDeviceImpl {

    @RealObject
    private CameraDeviceImpl mDevice;
    private StandInSession mSession;

    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
            Handler handler) throws CameraAccessException {
        // The outputs are never used and onConfigured always follows, unlike the platform, which
        // configures the listed surfaces and can report onConfigureFailed.
        startSession(callback, handler);
    }

    @Implementation
    protected void createConstrainedHighSpeedCaptureSession(List<Surface> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
        // No check that the outputs suit high-speed capture either, which the platform makes
        // before configuring.
        startSession(callback, handler);
    }

    private synchronized void startSession(final CameraCaptureSession.StateCallback callback, Handler handler) {
        checkIfCameraClosedOrInError();
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalArgumentException("No handler given, and current thread has no looper!");
            }
            handler = new Handler(looper);
        }
        if (mSession != null) {
            mSession.close();
        }
        final StandInSession session = new StandInSession(mDevice, callback, handler);
        mSession = session;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConfigured(session);
            }
        });
    }

    @Override
    @Implementation
    protected synchronized void close() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        super.close();
    }
}
