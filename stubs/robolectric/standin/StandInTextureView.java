// Stand-in for the phone's display compositor behind a TextureView: when the view is laid out
// with a size, its SurfaceTexture is made and the view's listener hears it is available.
package standin;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class StandInTextureView extends ShadowTextureView {

    @RealObject
    private TextureView mView;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        TextureViewReflector view = reflector(TextureViewReflector.class, mView);
        view.onSizeChanged(width, height, oldWidth, oldHeight);
        // The SurfaceTexture is made here on any layout with a nonzero size; on a device it is
        // made when the view is first drawn in a hardware-accelerated window.
        if (width > 0 && height > 0 && !mView.isAvailable()) {
            SurfaceTexture surface = new SurfaceTexture(false);
            surface.setDefaultBufferSize(width, height);
            view.setSurface(surface);
            TextureView.SurfaceTextureListener listener = mView.getSurfaceTextureListener();
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surface, width, height);
            }
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);
    }
}
