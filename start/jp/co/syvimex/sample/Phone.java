/*
 * Phone.main joins its arguments into the phone.steps property, and runAndExit runs the nested Run
 * class with JUnitCore, turning the result into the exit status. Run builds MainActivity and
 * remembers the launch labels of its two buttons. It then takes each step in turn: a new scene, a
 * tap, the permission grant, pause, resume or advancing the clock. After every step, settle drains
 * the kit's and the main loopers, and show prints the screen state plus the FABarScanner log lines
 * that appeared since the last print.
 */
package jp.co.syvimex.sample;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import standin.CameraStandIn;

/**
 * The start: runs MainActivity under Robolectric, which is the phone here, with the stand-ins of
 * stubs/, and drives it the way a person would, one step per argument:
 * scene=FILE, tap=LABEL_OR_ID, allow, pause, resume, wait=SECONDS.
 * After the launch and after each step it prints what the screen shows; at the end it writes a
 * screenshot to the PNG file named by -Dscreenshot.
 */
public class Phone {

    public static void main(String[] args) {
        System.setProperty("phone.steps", String.join(" ", args));
        runAndExit(Run.class);
    }

    /** Runs a Robolectric run class, prints what failed and exits with 0 or 1. */
    public static void runAndExit(Class<?> run) {
        // Failures print their stack traces to standard error, and the exit status is 0 only when
        // every test in the class passed.
        Result result = JUnitCore.runClasses(run);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h731dp")
    public static class Run {
        /**
         * Index into ShadowLog.getLogs() of the first line not yet printed; show moves it to the
         * list's size after each print.
         */
        private int mLogsShown;
        /** Each button's label at the launch, by which a step may name it later too. */
        private final java.util.Map<Button, String> mLaunchLabels = new java.util.HashMap<>();

        @Test
        public void run() throws Exception {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            mLogsShown = ShadowLog.getLogs().size();
            // Labels are stored before any step, so a step can still name a button by its launch
            // label after a tap has changed it, e.g. SCAN after it reads CANCEL.
            for (int id : new int[] {R.id.button, R.id.torch}) {
                Button button = (Button) activity.findViewById(id);
                mLaunchLabels.put(button, button.getText().toString());
            }
            settle();
            show("launch", activity);
            // Steps are split on runs of whitespace, and an empty phone.steps yields one empty
            // string, which is skipped.
            for (String step : System.getProperty("phone.steps", "").trim().split("\\s+")) {
                if (step.isEmpty()) {
                    continue;
                }
                // Only the first '=' separates name from value, so a path in scene= may itself
                // contain '='. A step without '=' gets an empty value.
                String[] parts = step.split("=", 2);
                String value = parts.length > 1 ? parts[1] : "";
                switch (parts[0]) {
                    case "scene":
                        byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(value));
                        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        // BitmapFactory returns null for bytes it cannot decode, which ends the
                        // run here instead of showing a blank scene.
                        if (picture == null) {
                            throw new IllegalArgumentException("not a picture: " + value);
                        }
                        CameraStandIn.setScene(picture);
                        break;
                    case "tap":
                        button(value, activity).performClick();
                        break;
                    case "allow":
                        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
                        break;
                    case "pause":
                        controller.pause();
                        break;
                    case "resume":
                        controller.resume();
                        break;
                    case "wait":
                        // Time advances in slices of at most 100 ms, with settle after each. For
                        // example, wait=0.25 gives 250 ms, idled as 100, 100 and 50.
                        for (long ms = Math.round(Double.parseDouble(value) * 1000); ms > 0; ms -= 100) {
                            ShadowLooper.idleMainLooper(Math.min(ms, 100), java.util.concurrent.TimeUnit.MILLISECONDS);
                            settle();
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("unknown step: " + step);
                }
                settle();
                show(step, activity);
            }
            String file = System.getProperty("screenshot", "screen.png");
            View root = activity.getWindow().getDecorView();
            // The decor view's laid-out size sets the screenshot's size, and the PNG goes to the
            // -Dscreenshot file or screen.png.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
        }

        /** Lets the kit's thread and the main thread run what they have been given. */
        private static void settle() {
            // Three rounds let work that one looper posts to another, such as a kit-thread result
            // handed to the main thread, run within the same settle.
            for (int round = 0; round < 3; round++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // The main looper is idled separately after the others, and loopers of threads
                    // that have ended are skipped.
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /** The button whose label, launch label or id is the name. */
        private Button button(String name, MainActivity activity) {
            // A name matches case-insensitively against the current label, the launch label or the
            // id's resource entry name. Only the two launch buttons are searched, and an unknown
            // name is an error.
            for (Button button : mLaunchLabels.keySet()) {
                if (button.getText().toString().equalsIgnoreCase(name) || mLaunchLabels.get(button).equalsIgnoreCase(name)
                        || activity.getResources().getResourceEntryName(button.getId()).equalsIgnoreCase(name)) {
                    return button;
                }
            }
            throw new IllegalArgumentException("no button " + name);
        }

        private void show(String step, MainActivity activity) {
            System.out.println("== " + step);
            System.out.println("text: " + ((TextView) activity.findViewById(R.id.sample_text)).getText());
            for (int id : new int[] {R.id.button, R.id.torch}) {
                Button button = (Button) activity.findViewById(id);
                Drawable background = button.getBackground();
                // A plain colour background prints as ARGB hex, e.g. #FF000000 for opaque black,
                // and any other drawable prints as default.
                String colour = background instanceof ColorDrawable
                        ? String.format("#%08X", ((ColorDrawable) background).getColor()) : "default";
                System.out.println("button " + activity.getResources().getResourceEntryName(id)
                        + ": \"" + button.getText() + "\", background " + colour);
            }
            System.out.println("preview: " + (activity.findViewById(R.id.textureView).getVisibility() == View.VISIBLE
                    ? "visible" : "hidden"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            CaptureRequest request = CameraStandIn.lastRequest();
            // Before any request has been sent, or when the request carries no flash mode, the
            // torch prints as off.
            Integer flash = request == null ? null : request.get(CaptureRequest.FLASH_MODE);
            System.out.println("torch: " + (flash != null && flash == CaptureRequest.FLASH_MODE_TORCH ? "on" : "off"));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (ShadowLog.LogItem item : logs.subList(mLogsShown, logs.size())) {
                // Only tags beginning with FABarScanner are printed, but mLogsShown still moves
                // past every line, so lines with other tags are never printed later.
                if (item.tag.startsWith("FABarScanner")) {
                    System.out.println("log: " + item.tag + ": " + item.msg);
                }
            }
            mLogsShown = logs.size();
        }
    }
}
