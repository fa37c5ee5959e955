// Stand-in for a device of the SDK's vendor with the camera processor features: sets the maker and
// the system features on the Robolectric device, for tests and runs.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.samsung.android.sdk.camera.SCamera;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowBuild;

public final class ProcessorDevice {
    public static final String[] FEATURES = {
            "com.samsung.android.sdk.camera.processor",
            "com.samsung.android.sdk.camera.processor.panorama",
            "com.samsung.android.sdk.camera.processor.lls",
            "com.samsung.android.sdk.camera.processor.effect",
            "com.samsung.android.sdk.camera.processor.hdr",
            "com.samsung.android.sdk.camera.processor.dof",
            "com.samsung.android.sdk.camera.processor.haze",
            "com.samsung.android.sdk.camera.processor.gif",
    };

    private ProcessorDevice() {
    }

    public static void install(Context context) {
        ShadowBuild.setManufacturer("samsung");
        for (String feature : FEATURES) {
            shadowOf(context.getPackageManager()).setSystemFeature(feature, true);
        }
        // SDKUtil finds the device's system jar when its class initializes, and SCamera keeps the
        // managers it made for the device's features; on a real device both happen once for a
        // device that never changes. Within one test JVM an earlier test may have set them up for
        // another device, so they are set up again for this one.
        try {
            RobolectricInternals.performStaticInitialization(SDKUtil.class);
            RobolectricInternals.performStaticInitialization(SCamera.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
