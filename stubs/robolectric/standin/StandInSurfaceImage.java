// Stand-in for the phone's image buffers read through an ImageReader image: the planes hold the
// pixel data of the camera frame the image was acquired with.
package standin;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class StandInSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {

    CameraStandIn.Frame mFrame;
    private Image.Plane[] mPlanes;

    @Implementation
    protected synchronized Image.Plane[] getPlanes() {
        // Unlike the platform, this does not check whether the image is closed.
        if (mPlanes == null) {
            mPlanes = (mFrame == null) ? new Image.Plane[0] : mFrame.planes();
        }
        return mPlanes.clone();
    }
}
