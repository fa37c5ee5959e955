// Stand-in for the phone's camera metadata tag table: each key name gets its own tag, so that
// the available-keys lists of the camera description can name keys.
package standin;

import android.hardware.camera2.impl.CameraMetadataNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraMetadataNative;

@Implements(value = CameraMetadataNative.class, isInAndroidSdk = false)
public class StandInCameraMetadataNative extends ShadowCameraMetadataNative {

    @Implementation
    protected static int nativeGetTagFromKey(String keyName, long vendorId) {
        return CameraStandIn.tag(keyName);
    }
}
