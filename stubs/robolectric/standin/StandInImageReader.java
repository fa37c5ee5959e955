// Stand-in for the phone's image buffer queue behind an ImageReader: each frame the camera
// delivers to the reader's surface is queued (none while all the reader's buffers are taken) and
// handed to the next image acquired, whose planes then carry it (see StandInSurfaceImage).
package standin;

import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(ImageReader.class)
public class StandInImageReader extends ShadowImageReader {

    private static final Map<Surface, StandInImageReader> sReaders =
            Collections.synchronizedMap(new WeakHashMap<Surface, StandInImageReader>());

    @RealObject
    private ImageReader mReader;
    private Surface mSurface;
    private final Queue<CameraStandIn.Frame> mFrames = new ConcurrentLinkedQueue<CameraStandIn.Frame>();

    /** Gives target a frame of the current picture if it is an open reader's surface. */
    static void deliver(Surface target) {
        StandInImageReader reader = sReaders.get(target);
        if (reader == null || reader.mFrames.size() >= reader.mReader.getMaxImages()) {
            return;
        }
        reader.mFrames.add(CameraStandIn.frame(
                reader.mReader.getWidth(), reader.mReader.getHeight(), reader.mReader.getImageFormat()));
        Canvas canvas = target.lockCanvas(null);
        target.unlockCanvasAndPost(canvas);
    }

    @Override
    @Implementation
    protected Surface nativeGetSurface() {
        mSurface = super.nativeGetSurface();
        sReaders.put(mSurface, this);
        return mSurface;
    }

    /**
     * Only from API 34; below that, images get no frame and their planes come out empty, unlike on
     * a device.
     */
    @Override
    @Implementation(minSdk = 34)
    protected int nativeImageSetupFromU(Image image) {
        int status = super.nativeImageSetupFromU(image);
        if (status == 0) {
            StandInSurfaceImage surfaceImage = Shadow.extract(image);
            surfaceImage.mFrame = mFrames.poll();
        }
        return status;
    }

    @Override
    @Implementation
    protected void close() {
        sReaders.remove(mSurface);
        mFrames.clear();
        super.close();
        // As on a device, the reader's surface goes with it.
        if (mSurface != null) {
            mSurface.release();
        }
    }
}
