/*
 * Drives FABarScannerKit end to end under Robolectric. Each test configures the kit with an option
 * string, starts it and shows CameraStandIn a generated 1920x1080 scene. It then steps the main
 * looper and the kit's own looper thread frame by frame. With no licence entered, every read that
 * passes the options is logged under the tag FABarScannerKit as withheld, and scan turns those log
 * lines into one string per scene, so an empty entry means the read was rejected before the
 * licence gate. Events that reach the callback are recorded as text for the cancel, timeout and
 * no-event checks.
 */
package jp.co.syvimex.fabarscannerkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.syvimex.fabarscannerkit.FABarScannerKit.FABarScannerKitEvent_Type;
import jp.co.syvimex.fabarscannerkit.FABarScannerKit.FABarScannerKit_status;
import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class FABarScannerKitTest {

    /** MainActivity's options. */
    static final String OPTIONS = "{ScanHeightLength=30},{Type=JANUPC},{Type=CODE39, MinLength=6,MaxLength=20},"
            + "{Type=NW7,MinLength=4,MaxLength=24},{Type=CODE128,MinLength=3,MaxLength=50},"
            + "{Type=ITF,DIGITSFIXITF=NO,MinLength=7,MaxLength=16},{Type=QR,MinLength=7,MaxLength=1000},"
            + "{ADDON1=491},{BAR1_1=978},{BAR1_2=192},{BAR2_1=21},{BAR2_2=22},{BAR2_3=23},{BAR3_1=24},{BAR3_2=25}";

    private Activity activity;
    private FABarScannerKit kit;
    /**
     * Each callback event as "kind count [barcodes]", e.g. "FABSK_Event_Cancel 0 []". setUp's
     * callback fills it, and the tests read it in arrival order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The callback records every event and sets the kit's enableCallBack field to true each
        // time one arrives.
        kit = new FABarScannerKit(activity, new FABarScannerKit.Callback() {
            @Override
            public void recieveScanner(FABarScannerKitEvent_Type kind, int count, String[] types, String[] barcodes) {
                events.add(kind + " " + count + " " + Arrays.toString(barcodes));
                kit.enableCallBack = true;
            }
        });
    }

    /**
     * Sets up the back camera at 1920x1080 in Runmode_Once with the given option string and
     * requires startScanner to succeed. It then runs one frame before any scene is shown.
     */
    private void start(String options) {
        kit.setupScanner(FABarScannerKit.Resolution_TYPE.Resolution1920x1080, FABarScannerKit.Camera_TYPE.Camera_Back,
                FABarScannerKit.Preview_TYPE.enablePreview, FABarScannerKit.Sound_TYPE.enableSound,
                FABarScannerKit.Vibration_TYPE.enableVibration, options, FABarScannerKit.Runmode_TYPE.Runmode_Once);
        assertEquals(FABarScannerKit_status.FABSK_Success, kit.startScanner());
        frames(1);
    }

    /** Shows each scene for a few frames; for each, the types of the reads the licence gate withheld meanwhile. */
    private List<String> scan(Bitmap... scenes) {
        List<String> withheld = new ArrayList<>();
        for (Bitmap scene : scenes) {
            // Clearing the log first means only lines written while this scene was showing are
            // counted.
            ShadowLog.clear();
            CameraStandIn.setScene(scene);
            frames(3);
            StringBuilder types = new StringBuilder();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FABarScannerKit"))
                types.append(item.msg.replace("no licence, read withheld: ", ""));
            withheld.add(types.toString());
        }
        return withheld;
    }

    /**
     * One frame is 100 ms of main-looper time, followed by draining the kit's thread and then the
     * main thread.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            idleKit();
        }
    }

    static void idleKit() {
        // Only loopers whose thread is named FABarScannerKit are drained. The main looper goes
        // last, so anything the kit thread posted back to it, such as callback events, runs in the
        // same call.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals("FABarScannerKit"))
                shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- scenes: a white 1920x1080 picture with codes drawn at module width 3 ----

    static Bitmap scene() {
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    /** Draws a 1D code's modules (true = bar) at (x, y), 90 px high. */
    static Bitmap bars(Bitmap bitmap, boolean[] modules, int x, int y) {
        // Each module becomes three identical pixels, so a code of n modules gives a row of 3n
        // pixels starting at x. The same row is copied into 90 consecutive lines from y.
        int[] row = new int[modules.length * 3];
        for (int i = 0; i < row.length; i++)
            row[i] = modules[i / 3] ? Color.BLACK : Color.WHITE;
        for (int j = 0; j < 90; j++)
            bitmap.setPixels(row, 0, row.length, x, y + j, row.length, 1);
        return bitmap;
    }

    /** A JAN-13 at height y; tiers of a code are stacked. */
    static Bitmap jan(Bitmap bitmap, String code, int y) {
        return bars(bitmap, new EAN13Writer().encode(code), 700, y);
    }

    static Bitmap qr(Bitmap bitmap, String text) throws Exception {
        // The 240x240 matrix is placed at (840, 420), so it spans x 840..1079 and y 420..659, and
        // its centre falls on the scene's centre (960, 540).
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                bitmap.setPixel(840 + x, 420 + y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    /**
     * Odd-parity (L) patterns of the EAN digits 0 to 9, one character per module, used for the
     * add-on digits.
     */
    private static final String[] L = {"0001101", "0011001", "0010011", "0111101", "0100011",
            "0110001", "0101111", "0111011", "0110111", "0001011"};

    /** A JAN-13 followed by its 2-digit add-on (UPC/EAN extension: L/G parity from the value mod 4). */
    static Bitmap janWithAddon(Bitmap bitmap, String code, String addon, int x) {
        int parity = Integer.parseInt(addon) % 4;
        // Nine white modules separate the add-on from the main code, then the add-on start pattern
        // 1011 follows.
        StringBuilder s = new StringBuilder("000000000" + "1011");
        for (int i = 0; i < 2; i++) {
            String l = L[addon.charAt(i) - '0'];
            // G pattern: the L pattern inverted and reversed
            String g = new StringBuilder(l.replace('0', '2').replace('1', '0').replace('2', '1')).reverse().toString();
            // The mask 2 >> i picks this digit's parity from the value mod 4. For add-on "05", 5
            // mod 4 is 1, so digit 0 (i = 0, mask 2) keeps its L pattern 0001101. Digit 5 (i = 1,
            // mask 1) takes its G pattern and is preceded by the 01 separator, which only the
            // second digit gets. For comparison, the G form of 0 would be 1110010 inverted, then
            // 0100111 reversed.
            s.append(i == 1 ? "01" : "").append((parity & (2 >> i)) != 0 ? g : l);
        }
        boolean[] main = new EAN13Writer().encode(code);
        // Arrays.copyOf pads with false, so the result is the main code, then the 29 add-on
        // modules (9 gap, 4 start, 7 + 2 + 7 digit and separator modules), then 9 trailing white
        // modules.
        boolean[] all = Arrays.copyOf(main, main.length + s.length() + 9);
        for (int i = 0; i < s.length(); i++)
            all[main.length + i] = s.charAt(i) == '1';
        // Always drawn at y 465, the same height the other tests use for codes inside the scan
        // band.
        return bars(bitmap, all, x, 465);
    }

    // ---- tests ----

    @Test
    public void optionsBoundEachTypesLengthAndTheBand() {
        // Only CODE39, ITF and JANUPC are enabled here. DIGITSFIXITF=YES limits ITF to exactly 8
        // or 12 digits, as the 10-digit scene below shows.
        start("{ScanHeightLength=30}, {Type=CODE39, MinLength=6,MaxLength=20},"
                + "{ Type=ITF, DIGITSFIXITF=YES, MinLength=8, MaxLength=12 },{Type=JANUPC}");
        List<String> withheld = scan(
                bars(scene(), new Code39Writer().encode("ABC12"), 700, 465),         // too short
                bars(scene(), new Code39Writer().encode("ABC123"), 700, 465),
                bars(scene(), new ITFWriter().encode("1234567890"), 700, 465),       // neither 8 nor 12
                bars(scene(), new ITFWriter().encode("123456789012"), 700, 465),
                bars(scene(), new Code128Writer().encode("CODE128X"), 700, 465),     // type not enabled
                bars(scene(), new EAN13Writer().encode("4901234567894"), 700, 50),   // outside the band
                bars(scene(), new EAN8Writer().encode("49123456"), 700, 465));
        // Non-empty entries mark reads that passed the options. ABC12 has 5 characters against
        // MinLength 6, the 10-digit ITF is neither fixed length, CODE128 is not listed and the
        // JAN-13 at y 50 lies outside the band. The JAN-8 passes through the JANUPC entry.
        assertEquals(Arrays.asList("", "[CODE39]", "", "[ITF]", "", "", "[JAN8]"), withheld);
    }

    @Test
    public void addOnAndGroupsAreReadOnlyWhole() {
        // OPTIONS sets ADDON1=491, the tier prefixes BAR1_1=978 and BAR1_2=192, and
        // BAR2_1..BAR2_3=21..23, which the scenes below use.
        start(OPTIONS);
        List<String> withheld = scan(
                jan(scene(), "4910123456782", 495),                                  // magazine without add-on
                janWithAddon(scene(), "4910123456782", "05", 600),
                jan(scene(), "9784123456784", 495),                                  // upper tier alone
                jan(jan(scene(), "1920123015004", 420), "9784123456784", 570),       // tiers upside down
                jan(jan(jan(scene(), "2300000000368", 385), "2100000000128", 495), "2200000000293", 605),
                bars(scene(), new ITFWriter().encode("1234567890"), 700, 465),      // any length in 7..16
                bars(scene(), new EAN8Writer().encode("49123456"), 700, 465),        // add-on prefix, but 8 digits
                jan(scene(), "021234567890", 495));                                  // tier prefix, but a UPC-A
        // A 491 code is read only together with its add-on and is reported as two types. 978 alone
        // yields nothing, but 978 with 192 yields two JAN13 even with 192 drawn above it. 21, 22
        // and 23 together yield three in any vertical order. The last three scenes are read alone,
        // the ITF because DIGITSFIXITF=NO allows any length from 7 to 16.
        assertEquals(Arrays.asList("", "[JAN13, ADDON]", "", "[JAN13, JAN13]", "[JAN13, JAN13, JAN13]", "[ITF]",
                "[JAN8]", "[UPC-A]"), withheld);
    }

    @Test
    public void readWithoutLicenceIsWithheldAndOnceScanGoesOn() {
        start(OPTIONS);
        // The JAN-13 is read but withheld, so every recorded event is a NoEvent one, and in
        // Runmode_Once the scanner is still running afterwards.
        assertEquals(Arrays.asList("[JAN13]"), scan(jan(scene(), "4901234567894", 495)));
        for (String event : events)
            assertTrue(event, event.startsWith("FABSK_Event_NoEvent"));
        assertEquals(FABarScannerKit_status.FABSK_ScannerRunning, kit.isBusy());
    }

    @Test
    public void fourLicenceBarcodesEndInTheErrorDialog() throws Exception {
        start(OPTIONS);
        // The QR texts are fed one per scan, and none of them is logged as a withheld read.
        String[] keys = {"*/1ABCDE/*", "*/2FGHIJ/*", "*/3KLMNO/*"};
        for (String key : keys) {
            assertEquals(Arrays.asList(""), scan(qr(scene(), key)));
            // After each of the first three, the latest alert dialog asks for the next one.
            assertEquals("Please scan next license barcode.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        assertEquals(Arrays.asList(""), scan(qr(scene(), "*/4PQRS")));
        // The fourth QR ends in an error dialog, while the scanner keeps running.
        assertEquals("ERROR: Network failure", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(FABarScannerKit_status.FABSK_ScannerRunning, kit.isBusy());
    }

    @Test
    public void stopScannerOrACameraFailureCancelsAndSilenceTimesOut() {
        start(OPTIONS);
        // idleKit lets the cancel event reach the callback before the checks.
        kit.stopScanner();
        idleKit();
        assertEquals("FABSK_Event_Cancel 0 []", events.get(events.size() - 1));
        assertEquals(FABarScannerKit_status.FABSK_ScannerStop, kit.isBusy());

        start(OPTIONS);
        events.clear();
        // triggerDisconnect reports the open camera as disconnected, which must produce exactly
        // one Cancel event and a stopped state.
        Shadow.<ShadowCameraManager>extract(activity.getSystemService(CameraManager.class)).triggerDisconnect();
        idleKit();
        assertEquals(Arrays.asList("FABSK_Event_Cancel 0 []"), events);
        assertEquals(FABarScannerKit_status.FABSK_ScannerStop, kit.isBusy());

        assertEquals(FABarScannerKit_status.FABSK_Success, kit.startScanner());
        CameraStandIn.setScene(scene());
        // A blank scene and 30 seconds of main-looper time with no read must end the session in a
        // Timeout event.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        idleKit();
        assertEquals("FABSK_Event_Timeout 0 []", events.get(events.size() - 1));
        assertEquals(FABarScannerKit_status.FABSK_ScannerStop, kit.isBusy());
    }

    @Test
    public void torchWishGoesIntoTheRunningRequest() {
        // The torch is asked for before the scanner starts, yet the request last sent once it runs
        // must carry FLASH_MODE_TORCH.
        kit.flashModeTorchOn();
        start(OPTIONS);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) CameraStandIn.lastRequest().get(CaptureRequest.FLASH_MODE));
        kit.flashModeTorchOff();
        idleKit();
        // After the torch is turned off, the last request carries FLASH_MODE_OFF and still has
        // continuous-picture autofocus.
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) CameraStandIn.lastRequest().get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                (int) CameraStandIn.lastRequest().get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void checkCameraAccessAsksForTheCamera() {
        // With the camera permission denied, checkCameraAccess must return false and request
        // CAMERA with request code 0.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(kit.checkCameraAccess());
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
