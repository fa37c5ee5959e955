/*
 * Checks MainActivity as a scanner client in two ways. The first calls its recieveScanner callback
 * directly with one, two and three codes and reads the text it shows. The second runs a scan
 * against CameraStandIn with a drawn JAN-13, using the SCAN and TORCH buttons and a pause and
 * resume of the activity. With no licence entered, a scan only logs the read as withheld, so the
 * count of those log lines is what shows each new scan.
 */
package jp.co.syvimex.sample;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.co.syvimex.fabarscannerkit.FABarScannerKit;
import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityScanTest {

    @Test
    public void readShowsTypeAndUpToThreeCodes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView text = activity.findViewById(R.id.sample_text);
        String[][] reads = {{"4901234567894"}, {"9784123456784", "1920123015004"},
                {"2100000000128", "2200000000293", "2300000000368"}};
        // One code is shown on the CODE: line itself, while two or three start on the next line,
        // one code per line.
        String[] shown = {"TYPE:JAN13\nCODE:4901234567894", "TYPE:JAN13\nCODE:\n9784123456784\n1920123015004",
                "TYPE:JAN13\nCODE:\n2100000000128\n2200000000293\n2300000000368"};
        for (int i = 0; i < reads.length; i++) {
            activity.recieveScanner(FABarScannerKit.FABarScannerKitEvent_Type.FABSK_Event_ReadBarCode,
                    reads[i].length, new String[]{"JAN13", "JAN13", "JAN13"}, reads[i]);
            // Idling the main looper lets any UI update posted by the callback run before the text
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown[i], text.getText().toString());
        }
    }

    @Test
    public void scanWithholdsTheReadTorchesAndPausesAndResumes() {
        Bitmap scene = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.WHITE);
        boolean[] modules = new EAN13Writer().encode("4901234567894");
        // Each module becomes three pixels wide, and rows 465..614 make bars 150 px high starting
        // at x 800.
        int[] row = new int[modules.length * 3];
        for (int i = 0; i < row.length; i++)
            row[i] = modules[i / 3] ? Color.BLACK : Color.WHITE;
        for (int y = 465; y < 615; y++)
            scene.setPixels(row, 0, row.length, 800, y, row.length, 1);
        CameraStandIn.setScene(scene);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Button scan = activity.findViewById(R.id.button);

        // Tapping SCAN starts the kit: the label turns to CANCEL and the preview becomes visible.
        scan.performClick();
        assertEquals("CANCEL", scan.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textureView).getVisibility());
        frames(5);
        // Exactly one withheld JAN13 line and an empty text show that the read was held back
        // before reaching the screen.
        assertEquals(1, withheld("[JAN13]"));
        assertEquals("", ((TextView) activity.findViewById(R.id.sample_text)).getText().toString());

        activity.findViewById(R.id.torch).performClick();
        frames(1);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) CameraStandIn.lastRequest().get(CaptureRequest.FLASH_MODE));

        // Pausing cancels the scan: the text becomes Cancel, the last request has the torch off
        // and no further read is logged.
        controller.pause();
        frames(5);
        assertEquals("Cancel", ((TextView) activity.findViewById(R.id.sample_text)).getText().toString());
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) CameraStandIn.lastRequest().get(CaptureRequest.FLASH_MODE));
        assertEquals(1, withheld("[JAN13]"));
        // Resuming starts scanning again, so the same scene is withheld a second time.
        controller.resume();
        frames(5);
        assertEquals("CANCEL", scan.getText().toString());
        assertEquals(2, withheld("[JAN13]"));
    }

    /** How often the licence gate has logged this read as withheld. */
    private static int withheld(String read) {
        int n = 0;
        // endsWith skips the message prefix, counting every withheld line whose type list is
        // exactly this read.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FABarScannerKit"))
            n += item.msg.endsWith(read) ? 1 : 0;
        return n;
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper.getThread().getName().equals("FABarScannerKit"))
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
