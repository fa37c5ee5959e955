/*
 * Builds a barcode scanner from the SCamera SDK and ZXing. setupScanner turns an option string
 * into formats, length bounds, add-on prefixes and prefix groups. startScanner finds a camera by
 * facing and posts openCamera to the kit's HandlerThread, which opens the device, builds a session
 * and repeats a preview request feeding a YUV ImageReader. Each frame passes through analyse,
 * which decodes a centred band, picks a read with findRead, asks the licence check and reports
 * through send. Stop, timeout, failure and a once-mode read all end in closeCamera; callbacks from
 * a replaced reader, device or session are dropped by comparing them with the current fields.
 */
package jp.co.syvimex.fabarscannerkit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.samsung.android.sdk.camera.SCamera;
import com.samsung.android.sdk.camera.SCameraCaptureSession;
import com.samsung.android.sdk.camera.SCameraCharacteristics;
import com.samsung.android.sdk.camera.SCameraDevice;
import com.samsung.android.sdk.camera.SCameraManager;
import com.samsung.android.sdk.camera.SCaptureRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads barcodes from the camera and hands them to the app's Callback, behind the licence check.
 * Camera work, decoding and every event run on the kit's own background thread.
 */
public class FABarScannerKit {

    private static final String TAG = "FABarScannerKit";
    /** A scan that has read nothing for this long stops with FABSK_Event_Timeout. */
    private static final long TIMEOUT_MS = 30000;
    /**
     * Request code sent with the camera permission request; the Activity's permission result
     * arrives with 0.
     */
    private static final int REQUEST_CAMERA = 0;

    /**
     * send calls this on the kit's thread, not the UI thread; count equals barcodes.length, and
     * types[i] names the format of barcodes[i].
     */
    public interface Callback {
        void recieveScanner(FABarScannerKitEvent_Type kind, int count, String[] types, String[] barcodes);
    }

    /**
     * The shown code sends NoEvent, ReadBarCode, Cancel and Timeout.
     */
    public enum FABarScannerKitEvent_Type {
        FABSK_Event_NoEvent, FABSK_Event_TakePicuture, FABSK_Event_ReadBarCode, FABSK_Event_Cancel, FABSK_Event_Timeout
    }

    /** FABSK_CameraError: startScanner's answer when the scan cannot start (no SDK, no camera that faces the chosen way). */
    public enum FABarScannerKit_status { FABSK_Success, FABSK_ScannerRunning, FABSK_ScannerStop, FABSK_CameraError }

    /**
     * The size is used for both the ImageReader and the preview buffer.
     */
    public enum Resolution_TYPE {
        Resolution1920x1080(1920, 1080);
        final int width, height;
        Resolution_TYPE(int width, int height) { this.width = width; this.height = height; }
    }

    /**
     * startScanner compares facing with each camera's LENS_FACING and uses the first match.
     */
    public enum Camera_TYPE {
        Camera_Back(CameraCharacteristics.LENS_FACING_BACK);
        final int facing;
        Camera_TYPE(int facing) { this.facing = facing; }
    }

    /**
     * Each of these enums has one constant, so setupScanner switches a feature off only when null
     * is passed for it.
     */
    public enum Preview_TYPE { enablePreview }
    public enum Sound_TYPE { enableSound }
    public enum Vibration_TYPE { enableVibration }
    public enum Runmode_TYPE { Runmode_Once }

    /**
     * startSession leaves the preview out when this is null or its SurfaceTexture is not yet
     * available; setPreviewSize needs it to be non-null.
     */
    public TextureView mTextureView;
    /** true: continuous auto-focus, false: close-up (macro) focus; read by setupScanner. */
    public boolean Defaultfocus = true;
    /**
     * analyse sets this after each delivered read and reports later reads as NoEvent until the app
     * clears it; both the app and the kit thread write it.
     */
    public volatile boolean disableFABSK_Event_Read_BarCode = false;
    /**
     * send clears this before every callback, NoEvent included, so the app must set it again to
     * get any further event.
     */
    public volatile boolean enableCallBack = true;

    private final Activity mActivity;
    private final Callback mCallback;
    private final LicenseFABarScanner mLicense;
    private final Handler mHandler;
    private final ToneGenerator mTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    // settings from setupScanner
    private Resolution_TYPE mResolution = Resolution_TYPE.Resolution1920x1080;
    private Camera_TYPE mCamera = Camera_TYPE.Camera_Back;
    private boolean mPreview, mSound, mVibration, mOnce;
    private int mAfMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    /**
     * Percent of the frame height that analyse decodes, centred; 100 means the whole frame.
     */
    private int mScanHeight = 100;
    /** option Type -> {MinLength, MaxLength} */
    private final Map<String, int[]> mTypes = new HashMap<>();
    /**
     * When true, an ITF code must have exactly MinLength or MaxLength digits, not a length in
     * between.
     */
    private boolean mItfFixed = true;
    /**
     * Prefixes of EAN-13 codes that are accepted only together with their add-on.
     */
    private final List<String> mAddons = new ArrayList<>();
    /** group number -> (index -> prefix) */
    private final TreeMap<Integer, TreeMap<Integer, String>> mGroups = new TreeMap<>();
    private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);
    /**
     * Finds several codes in one frame, so findRead can match whole groups.
     */
    private final GenericMultipleBarcodeReader mReader = new GenericMultipleBarcodeReader(new MultiFormatReader());

    // scan state; everything but mRunning and mTorch is touched only on the kit's thread
    private volatile boolean mRunning = false;
    private volatile boolean mTorch = false;
    /**
     * Torch state of the request that repeat last submitted; compared with mTorch to avoid
     * resubmitting.
     */
    private boolean mTorchSet = false;
    private SCameraManager mManager;
    private String mCameraId;
    private ImageReader mImageReader;
    private SCameraDevice mDevice;
    private SCameraCaptureSession mSession;
    private SCaptureRequest.Builder mBuilder;
    private Surface mPreviewSurface;
    /** the last code the licence check withheld, so a code held in view is checked once */
    private String mLastCode;

    /**
     * Each instance starts its own HandlerThread; every camera, ImageReader and timeout callback
     * runs on mHandler, which keeps the scan fields on one thread.
     */
    public FABarScannerKit(Activity activity, Callback cb) {
        mActivity = activity;
        mCallback = cb;
        mLicense = new LicenseFABarScanner(activity);
        System.loadLibrary("fabarscannerkit");
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * Must run before startScanner, with Defaultfocus already set. Example:
     * "{Type=JANUPC,MinLength=8,MaxLength=13}{Type=QR}{ADDON1=12}{BAR1_1=34,BAR1_2=56}" gives
     * JANUPC bounds [8,13] and QR bounds [0,Integer.MAX_VALUE], the formats EAN_13, EAN_8, UPC_A,
     * UPC_E and QR_CODE, add-on prefix 12, and group 1 = 34 then 56. mTypes, mAddons and mGroups
     * keep entries from earlier calls.
     */
    public void setupScanner(Resolution_TYPE resolution, Camera_TYPE camera, Preview_TYPE preview,
                             Sound_TYPE sound, Vibration_TYPE vibration, String options, Runmode_TYPE runmode) {
        mResolution = resolution;
        mCamera = camera;
        mPreview = preview == Preview_TYPE.enablePreview;
        mSound = sound == Sound_TYPE.enableSound;
        mVibration = vibration == Vibration_TYPE.enableVibration;
        mOnce = runmode == Runmode_TYPE.Runmode_Once;
        mAfMode = Defaultfocus ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE : CameraMetadata.CONTROL_AF_MODE_MACRO;

        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        // Only text inside {...} is read; anything between blocks is ignored.
        Matcher group = Pattern.compile("\\{([^}]*)\\}").matcher(options);
        while (group.find()) {
            Map<String, String> kv = new HashMap<>();
            for (String pair : group.group(1).split(",")) {
                // The split happens at the first '=' only, so a value may contain '='. Pieces
                // without '=' are dropped, and a key repeated in one block keeps its last value.
                String[] p = pair.split("=", 2);
                if (p.length == 2)
                    kv.put(p[0].trim(), p[1].trim());
            }
            for (Map.Entry<String, String> e : kv.entrySet()) {
                String key = e.getKey();
                // parseInt here and below throws NumberFormatException on a non-numeric value.
                if (key.equals("ScanHeightLength"))
                    mScanHeight = Integer.parseInt(e.getValue());
                else if (key.startsWith("ADDON"))
                    mAddons.add(e.getValue());
                else if (key.matches("BAR\\d+_\\d+")) {
                    String[] gi = key.substring(3).split("_");
                    int g = Integer.parseInt(gi[0]);
                    if (!mGroups.containsKey(g))
                        mGroups.put(g, new TreeMap<Integer, String>());
                    mGroups.get(g).put(Integer.parseInt(gi[1]), e.getValue());
                }
            }
            String type = kv.get("Type");
            // A block without Type still counts for its ScanHeightLength, ADDON and BAR keys.
            if (type == null)
                continue;
            // Missing bounds default to 0 and Integer.MAX_VALUE; a repeated Type replaces its
            // bounds.
            mTypes.put(type, new int[]{
                    kv.containsKey("MinLength") ? Integer.parseInt(kv.get("MinLength")) : 0,
                    kv.containsKey("MaxLength") ? Integer.parseInt(kv.get("MaxLength")) : Integer.MAX_VALUE});
            // Only the exact value NO turns fixed ITF lengths off.
            if (type.equals("ITF") && kv.containsKey("DIGITSFIXITF"))
                mItfFixed = !kv.get("DIGITSFIXITF").equals("NO");
            // Every format whose option name equals Type is allowed, so JANUPC enables four
            // formats.
            for (BarcodeFormat f : BarcodeFormat.values())
                if (type.equals(optionType(f)))
                    formats.add(f);
        }
        // Formats without a Type block are still refused by accepted, even if the decoder reports
        // them.
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    /** Places the preview at (x, y) in its parent. */
    public void setPreviewSize(int x, int y) {
        mTextureView.setX(x);
        mTextureView.setY(y);
    }

    /**
     * On false, the permission dialog is shown and the answer reaches the Activity later; a call
     * after the grant returns true.
     */
    public boolean checkCameraAccess() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        return false;
    }

    /**
     * mRunning turns false as soon as a stop, timeout, failure or once-mode read is decided, which
     * can be before the camera is closed.
     */
    public FABarScannerKit_status isBusy() {
        return mRunning ? FABarScannerKit_status.FABSK_ScannerRunning : FABarScannerKit_status.FABSK_ScannerStop;
    }

    /**
     * SDK setup and camera lookup run on the caller's thread, but opening is only posted.
     * FABSK_Success therefore means opening was scheduled, and a later failure arrives as a Cancel
     * event.
     */
    public FABarScannerKit_status startScanner() {
        if (mRunning)
            return FABarScannerKit_status.FABSK_ScannerRunning;
        try {
            SCamera sCamera = new SCamera();
            sCamera.initialize(mActivity);
            mManager = sCamera.getSCameraManager();
            mCameraId = null;
            for (String id : mManager.getCameraIdList()) {
                Integer facing = mManager.getCameraCharacteristics(id).get(SCameraCharacteristics.LENS_FACING);
                if (facing != null && facing == mCamera.facing) {
                    mCameraId = id;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "camera not available", e);
            return FABarScannerKit_status.FABSK_CameraError;
        }
        if (mCameraId == null)
            return FABarScannerKit_status.FABSK_CameraError;
        // Set before posting so that openCamera's guard passes; a stopScanner before the post runs
        // makes openCamera return.
        mRunning = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                openCamera();
            }
        });
        return FABarScannerKit_status.FABSK_Success;
    }

    public void stopScanner() {
        if (!mRunning)
            return;
        // Cleared at once so that analyse and the timeout stop reporting while the close waits in
        // the queue.
        mRunning = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                closeCamera();
                // A stop is reported as Cancel, the same event a failure sends.
                send(FABarScannerKitEvent_Type.FABSK_Event_Cancel, new String[0], new String[0]);
            }
        });
    }

    /**
     * Callable from any thread; with no session yet, the wish is applied when onConfigured calls
     * repeat.
     */
    public void flashModeTorchOn() {
        mTorch = true;
        flashModeTorchRun();
    }

    public void flashModeTorchOff() {
        mTorch = false;
        flashModeTorchRun();
    }

    /** Applies a torch wish that the running request does not have yet. */
    public void flashModeTorchRun() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips resubmitting when the running request already has this torch state.
                if (mSession != null && mTorchSet != mTorch)
                    repeat();
            }
        });
    }

    /**
     * Posted by openCamera, posted again after each read in continuous mode, and removed by
     * closeCamera, so it fires 30 s after the open or after the last read.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            // stopScanner may have cleared mRunning while its close is still queued behind this.
            if (!mRunning)
                return;
            mRunning = false;
            closeCamera();
            send(FABarScannerKitEvent_Type.FABSK_Event_Timeout, new String[0], new String[0]);
        }
    };

    private void openCamera() {
        if (!mRunning)
            return;
        // Each scan starts with fresh licence state and no withheld code.
        mLicense.LicenseFABarScannerReset();
        mLastCode = null;
        // Two buffers plus acquireLatestImage: analyse gets the newest frame and older ones are
        // dropped, as long as each image is closed.
        final ImageReader reader = ImageReader.newInstance(mResolution.width, mResolution.height, ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader r) {
                // Frames from a reader that closeCamera has replaced or cleared are ignored.
                if (r != mImageReader)
                    return;
                Image image = r.acquireLatestImage();
                if (image != null)
                    analyse(image);
            }
        }, mHandler);
        mImageReader = reader;
        // The timeout starts before the device opens, so a camera that never opens still ends as
        // Timeout.
        mHandler.postDelayed(mTimeout, TIMEOUT_MS);
        try {
            mManager.openCamera(mCameraId, new SCameraDevice.StateCallback() {
                @Override
                public void onOpened(SCameraDevice camera) {
                    // The scan was closed or restarted during opening, so this device belongs to
                    // no scan and is closed.
                    if (reader != mImageReader) {
                        camera.close();
                        return;
                    }
                    mDevice = camera;
                    startSession(reader);
                }

                @Override
                public void onDisconnected(SCameraDevice camera) {
                    onError(camera, 0);
                }

                @Override
                public void onError(SCameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                    // Only the current device fails the scan; a stale one is just closed.
                    if (camera == mDevice)
                        fail();
                }
            }, mHandler);
        } catch (Exception e) {
            Log.e(TAG, "camera not opened", e);
            fail();
        }
    }

    /**
     * device is captured so that onConfigured can tell whether the scan was closed or restarted in
     * the meantime.
     */
    private void startSession(final ImageReader reader) {
        final SCameraDevice device = mDevice;
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(reader.getSurface());
        try {
            // A preview is added only if the TextureView is ready now; otherwise the session has
            // just the reader surface.
            if (mPreview && mTextureView != null && mTextureView.isAvailable()) {
                SurfaceTexture texture = mTextureView.getSurfaceTexture();
                // Same size as the reader, so both outputs receive frames of one size.
                texture.setDefaultBufferSize(mResolution.width, mResolution.height);
                mPreviewSurface = new Surface(texture);
                surfaces.add(mPreviewSurface);
            }
            mBuilder = device.createCaptureRequest(SCameraDevice.TEMPLATE_PREVIEW);
            mBuilder.set(SCaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            // Continuous picture focus or macro focus, as chosen from Defaultfocus in
            // setupScanner.
            mBuilder.set(SCaptureRequest.CONTROL_AF_MODE, mAfMode);
            mBuilder.set(SCaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            for (Surface s : surfaces)
                mBuilder.addTarget(s);
            device.createCaptureSession(surfaces, new SCameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(SCameraCaptureSession session) {
                    if (device != mDevice) {
                        session.close();
                        return;
                    }
                    mSession = session;
                    repeat();
                }

                @Override
                public void onConfigureFailed(SCameraCaptureSession session) {
                    Log.e(TAG, "session not configured");
                    if (device == mDevice)
                        fail();
                }
            }, mHandler);
        } catch (Exception e) {
            Log.e(TAG, "session not created", e);
            fail();
        }
    }

    /** (Re)submits the repeating request with the torch wish. */
    private void repeat() {
        // Read once so that mTorchSet records exactly the state submitted, even if the app changes
        // mTorch meanwhile.
        boolean torch = mTorch;
        mBuilder.set(SCaptureRequest.FLASH_MODE, torch ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        try {
            mSession.setRepeatingRequest(mBuilder.build(), null, mHandler);
            mTorchSet = torch;
        } catch (Exception e) {
            Log.e(TAG, "request not set", e);
            fail();
        }
    }

    /** A scan that fails after its start ends as a cancelled one. */
    private void fail() {
        mRunning = false;
        closeCamera();
        send(FABarScannerKitEvent_Type.FABSK_Event_Cancel, new String[0], new String[0]);
    }

    private void closeCamera() {
        mHandler.removeCallbacks(mTimeout);
        if (mSession != null)
            mSession.close();
        if (mDevice != null)
            mDevice.close();
        if (mImageReader != null)
            mImageReader.close();
        if (mPreviewSurface != null)
            mPreviewSurface.release();
        // Nulling the fields lets late reader, device and session callbacks see themselves as
        // stale; a second call then only removes the timeout.
        mPreviewSurface = null;
        mSession = null;
        mDevice = null;
        mImageReader = null;
        mBuilder = null;
    }

    /**
     * Decodes only the Y plane, cropped to a centred band. Example: height 1080 at 50 percent
     * gives band 540 and top row (1080 - 540) / 2 = 270, so rows 270 to 809 are decoded; 0 percent
     * still gives one row.
     */
    private void analyse(Image image) {
        Result[] results;
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer();
            int stride = plane.getRowStride();
            int width = image.getWidth();
            int height = image.getHeight();
            // The last row can end before stride, so copying stops at buf.remaining and the rest
            // stays zero; stride as data width and width as crop width leave the row padding out.
            byte[] y = new byte[stride * height];
            buf.get(y, 0, Math.min(buf.remaining(), y.length));
            int band = Math.max(1, height * mScanHeight / 100);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(y, stride, height,
                    0, (height - band) / 2, width, band, false);
            results = mReader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), mHints);
        } catch (NotFoundException e) {
            results = new Result[0];
        } finally {
            image.close();
        }
        if (!mRunning)
            return;
        String[][] read = findRead(results);
        // Once no read is in view, a withheld code is checked again when it returns.
        if (read == null)
            mLastCode = null;
        // Every other frame, including a repeat of the code just withheld, is reported as NoEvent,
        // which also uses up enableCallBack.
        if (read == null || disableFABSK_Event_Read_BarCode || !enableCallBack || read[1][0].equals(mLastCode)) {
            send(FABarScannerKitEvent_Type.FABSK_Event_NoEvent, new String[0], new String[0]);
            return;
        }
        // Only a result of 1 lets the read through; 9 and 999 are withheld without a warning.
        long licence = mLicense.checkLicenseFABarScanner(read[1][0]);
        // A withheld code is remembered so that it is not checked again on every frame while it
        // stays in view.
        mLastCode = licence == 1 ? null : read[1][0];
        if (licence != 1) {
            if (licence != 9 && licence != 999)
                Log.w(TAG, "no licence, read withheld: " + Arrays.toString(read[0]));
            send(FABarScannerKitEvent_Type.FABSK_Event_NoEvent, new String[0], new String[0]);
            return;
        }
        send(FABarScannerKitEvent_Type.FABSK_Event_ReadBarCode, read[0], read[1]);
        disableFABSK_Event_Read_BarCode = true;
        if (mSound)
            mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        if (mVibration)
            ((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        // Once mode ends here with no further event; continuous mode restarts the 30 s timeout
        // from this read.
        if (mOnce) {
            mRunning = false;
            closeCamera();
        } else {
            mHandler.removeCallbacks(mTimeout);
            mHandler.postDelayed(mTimeout, TIMEOUT_MS);
        }
    }

    /** The read a frame's results make: {types, codes}, or null. */
    private String[][] findRead(Result[] results) {
        List<Result> ok = new ArrayList<>();
        for (Result r : results)
            if (accepted(r))
                ok.add(r);
        // a group is read only whole, in group order
        for (TreeMap<Integer, String> group : mGroups.values()) {
            List<Result> found = new ArrayList<>();
            for (String prefix : group.values())
                for (Result r : ok)
                    if (isJan(r) && r.getText().startsWith(prefix)) {
                        found.add(r);
                        break;
                    }
            if (found.size() == group.size()) {
                String[][] read = new String[2][found.size()];
                for (int i = 0; i < found.size(); i++) {
                    read[0][i] = typeName(found.get(i).getBarcodeFormat());
                    read[1][i] = found.get(i).getText();
                }
                return read;
            }
        }
        for (Result r : ok) {
            // A group code whose group is incomplete is not reported alone.
            if (isJan(r) && groupPrefix(r.getText()))
                continue;
            String type = typeName(r.getBarcodeFormat());
            // accepted has already ensured that these carry an add-on; the read is {{JAN13,
            // ADDON}, {code, add-on text}}.
            if (isJan(r) && addonPrefix(r.getText()))
                return new String[][]{{type, "ADDON"},
                        {r.getText(), (String) r.getResultMetadata().get(ResultMetadataType.UPC_EAN_EXTENSION)}};
            return new String[][]{{type}, {r.getText()}};
        }
        return null;
    }

    /** Length bounds of the code's Type, and a magazine JAN only with its add-on. */
    private boolean accepted(Result r) {
        // Formats with no option name or no Type block get null bounds and are refused.
        int[] bounds = mTypes.get(optionType(r.getBarcodeFormat()));
        if (bounds == null)
            return false;
        int n = r.getText().length();
        // Example with bounds [6,14], fixed: a 10-digit ITF is refused and 6 or 14 digits pass;
        // with DIGITSFIXITF=NO, 10 digits pass too.
        if (r.getBarcodeFormat() == BarcodeFormat.ITF && mItfFixed && n != bounds[0] && n != bounds[1])
            return false;
        if (n < bounds[0] || n > bounds[1])
            return false;
        // An add-on-prefixed EAN-13 decoded without its UPC_EAN_EXTENSION is refused.
        return !(isJan(r) && addonPrefix(r.getText())
                && (r.getResultMetadata() == null || !r.getResultMetadata().containsKey(ResultMetadataType.UPC_EAN_EXTENSION)));
    }

    private boolean addonPrefix(String code) {
        for (String prefix : mAddons)
            if (code.startsWith(prefix))
                return true;
        return false;
    }

    private boolean groupPrefix(String code) {
        for (TreeMap<Integer, String> group : mGroups.values())
            for (String prefix : group.values())
                if (code.startsWith(prefix))
                    return true;
        return false;
    }

    /** A 13-digit JAN: only these carry the magazine add-on and the tiers. */
    private static boolean isJan(Result r) {
        return r.getBarcodeFormat() == BarcodeFormat.EAN_13;
    }

    /**
     * Maps formats to the Type names the options use; unlisted formats map to null and are never
     * accepted.
     */
    private static String optionType(BarcodeFormat f) {
        switch (f) {
            case EAN_13: case EAN_8: case UPC_A: case UPC_E: return "JANUPC";
            case CODE_39: return "CODE39";
            case CODABAR: return "NW7";
            case CODE_128: return "CODE128";
            case ITF: return "ITF";
            case QR_CODE: return "QR";
            default: return null;
        }
    }

    /**
     * These names fill the types array: EAN and UPC formats by their own name, the rest by their
     * option name.
     */
    private static String typeName(BarcodeFormat f) {
        switch (f) {
            case EAN_13: return "JAN13";
            case EAN_8: return "JAN8";
            case UPC_A: return "UPC-A";
            case UPC_E: return "UPC-E";
            default: return optionType(f);
        }
    }

    /** Calls the app's callback when it takes events; the app sets enableCallBack again. */
    private void send(FABarScannerKitEvent_Type kind, String[] types, String[] codes) {
        if (!enableCallBack)
            return;
        enableCallBack = false;
        mCallback.recieveScanner(kind, codes.length, types, codes);
    }
}
