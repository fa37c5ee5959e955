/*
 * main checks for a picture argument and puts its absolute path into the example.picture system
 * property. It then hands the nested Run class to Phone.runAndExit, because the test runner
 * creates Run itself and passes it nothing. Run works in a fixed order: host features and
 * permission first, then SCamera initialization, then the processor manager. The GIF processor
 * from that manager is configured, initialized and given its callback before frames are requested.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Size;

import com.samsung.android.sdk.camera.SCamera;
import com.samsung.android.sdk.camera.image.SCameraImage;
import com.samsung.android.sdk.camera.image.SCameraImageCore;
import com.samsung.android.sdk.camera.processor.SCameraGifProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorManager;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.syvimex.sample.Phone;
import standin.ProcessorDevice;

/**
 * One short example of the camera library: under Robolectric, with the device stand-ins of
 * stubs/, it initializes SCamera on a device that declares the library's features, lists the
 * features and processor types, makes a GIF from a few bitmaps and runs the JPEG picture given
 * as its argument through Sobel. The files go to the folder named by -Dout.
 */
public class CameraLibraryExample {

    public static void main(String[] args) {
        // A missing or empty argument ends the process with status 2, distinct from the 0 and 1
        // that runAndExit uses.
        if (args.length < 1 || args[0].isEmpty()) {
            System.err.println("usage: CameraLibraryExample <picture.jpg>");
            System.exit(2);
        }
        System.setProperty("example.picture", new File(args[0]).getAbsolutePath());
        Phone.runAndExit(Run.class);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        /**
         * Set by the GIF callback and polled by run; it stays null until the processor reports
         * completion.
         */
        private byte[] mGif;

        @Test
        public void run() throws Exception {
            // The output folder comes from -Dout, defaults to example-out, and is created with any
            // missing parents.
            File out = new File(System.getProperty("out", "example-out"));
            out.mkdirs();

            // The host's part: a device that declares the library's features, and the camera permission.
            Application app = RuntimeEnvironment.getApplication();
            ProcessorDevice.install(app);
            shadowOf(app.getPackageManager()).setSystemFeature("com.sec.android.secimaging", true);
            shadowOf(app.getPackageManager()).setSystemFeature("com.samsung.android.sdk.camera.ipx", true);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

            SCamera camera = new SCamera();
            // Initialization comes after the host setup above, and isFeatureEnabled is then asked
            // for each of the three features.
            camera.initialize(app);
            System.out.println("SCamera " + camera.getVersionName() + " initialized");
            System.out.println("features: filter " + camera.isFeatureEnabled(SCamera.SCAMERA_FILTER)
                    + ", processor " + camera.isFeatureEnabled(SCamera.SCAMERA_PROCESSOR)
                    + ", image " + camera.isFeatureEnabled(SCamera.SCAMERA_IMAGE));
            SCameraProcessorManager manager = camera.getSCameraProcessorManager();
            for (SCameraProcessorManager.ProcessorType<?> type : manager.getAvailableProcessorTypeList()) {
                System.out.println("processor type: " + type.getName());
            }

            // A GIF of a square that moves across four frames.
            SCameraGifProcessor gif = manager.createProcessor(SCameraProcessorManager.PROCESSOR_TYPE_GIF);
            SCameraProcessorParameter params = gif.getParameters();
            // Parameters are read, changed and written back before initialize, fixing the still
            // size at 160x120, the size of every frame below.
            params.set(SCameraProcessor.STILL_SIZE, new Size(160, 120));
            gif.setParameters(params);
            gif.initialize();
            // The callback is registered with a null handler, and onError throws rather than
            // leaving the wait loop to run out.
            gif.setEventCallback(new SCameraGifProcessor.EventCallback() {
                @Override
                public void onProcessCompleted(byte[] data) {
                    mGif = data;
                }

                @Override
                public void onError(int code) {
                    throw new IllegalStateException("GIF error " + code);
                }
            }, null);
            List<Bitmap> frames = new ArrayList<>();
            int[] square = new int[40 * 40];
            // Frame i is a blue-grey 160x120 bitmap with a 40x40 square of its own colour at x =
            // 10 + 30i, y = 40. The square's left edge moves 10, 40, 70, 100, and its last
            // position spans x 100..139, inside the width.
            for (int i = 0; i < 4; i++) {
                Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.rgb(40, 60, 120));
                Arrays.fill(square, new int[] {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN}[i]);
                frame.setPixels(square, 0, 40, 10 + i * 30, 40, 40, 40);
                frames.add(frame);
            }
            gif.requestMultiProcess(frames);
            // Polls for up to 1000 rounds of 10 ms, about 10 seconds. Each round idles the main
            // looper so a result posted there can reach the callback.
            for (int i = 0; i < 1000 && mGif == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The processor is closed once the data is in hand, before the file is written.
            gif.close();
            File gifFile = new File(out, "frames.gif");
            try (FileOutputStream stream = new FileOutputStream(gifFile)) {
                stream.write(mGif);
            }
            System.out.println("GIF of " + frames.size() + " frames (160x120): " + gifFile.getAbsolutePath());

            // The picture through Sobel.
            String picture = System.getProperty("example.picture");
            SCameraImage image = new SCameraImage(picture);
            // Sobel returns a new image, and both it and the input are released at the end.
            SCameraImage edges = SCameraImageCore.processSobel(image, 20);
            File sobelFile = new File(out, "sobel.jpg");
            edges.saveAsJpeg(sobelFile.getAbsolutePath(), 95);
            System.out.println("Sobel of " + picture + " (" + image.getWidth() + "x" + image.getHeight() + "): "
                    + sobelFile.getAbsolutePath());
            image.release();
            edges.release();
        }
    }
}
