// Stand-in for the phone's camera service as the platform's CameraManager sees it: it always holds
// one back camera (see CameraStandIn.backCamera()), for every camera manager, also one made by an
// earlier test (Robolectric empties its camera list after each test).
package standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Executor;

@Implements(CameraManager.class)
public class StandInCameraManager extends ShadowCameraManager {

    private void addBackCamera() {
        Map<String, CameraCharacteristics> cameras =
                ReflectionHelpers.getStaticField(ShadowCameraManager.class, "cameraIdToCharacteristics");
        if (!cameras.containsKey(CameraStandIn.BACK_CAMERA_ID)) {
            addCamera(CameraStandIn.BACK_CAMERA_ID, CameraStandIn.backCamera());
        }
    }

    @Override
    @Implementation
    protected String[] getCameraIdList() throws CameraAccessException {
        addBackCamera();
        return super.getCameraIdList();
    }

    @Override
    @Implementation
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        addBackCamera();
        return super.getCameraCharacteristics(cameraId);
    }

    @Override
    @Implementation(minSdk = 35, maxSdk = 35)
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
            Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
        addBackCamera();
        return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
    }
}
