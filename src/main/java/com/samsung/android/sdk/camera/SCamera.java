/*
 * Entry point that checks the device and runtime, may load the scamera_jni native library, and
 * then hands out camera, filter and processor managers that are created on first use. initialize
 * must succeed first: every other public method except the two version getters calls
 * checkInitialized and throws IllegalStateException until then. The three managers sit in static
 * fields guarded by sLock, so all SCamera instances share them, while the context, the per-getter
 * log flags and the initialized flag belong to each instance. When SsdkVendorCheck reports a
 * matching device, initialize and the first call of each getter send a usage broadcast through
 * insertLog.
 */
package com.samsung.android.sdk.camera;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.camera.filter.SCameraFilterManager;
import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.processor.CameraProcessorManagerImpl;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraProcessorManager;

import java.lang.reflect.Method;

/**
 * The Class SCamera.<br>
 * The singleton class is the entry point to access the SCamera SDK.
 */
public final class SCamera implements SsdkInterface {
    private static final String TAG = "SEC_SDK/" + SCamera.class.getSimpleName();

    /**
     * Filter support needs this system feature and PROCESSOR_FEATURE together, both in
     * isFeatureEnabled and in getSCameraFilterManager.
     */
    private static final String FILTER_FEATURE = "com.sec.android.secimaging";
    /** The feature string for processor */
    private static final String PROCESSOR_FEATURE = "com.samsung.android.sdk.camera.processor";
    /**
     * If either this feature or PROCESSOR_FEATURE is present, initialize loads the native library;
     * SCAMERA_IMAGE also needs the native core to be loaded.
     */
    private static final String IPX_FEATURE = "com.samsung.android.sdk.camera.ipx";
    /** The Constant SCAMERA_FILTER. */
    public static final int SCAMERA_FILTER = 1;
    /** The Constant SCAMERA_PROCESSOR. */
    public static final int SCAMERA_PROCESSOR = 2;
    /** The Constant SCAMERA_IMAGE. */
    public static final int SCAMERA_IMAGE = 3;

    /**
     * Static, so the first instance to create a manager fixes the context it was built with; later
     * instances get that same object back.
     */
    private static SCameraManager mManager = null;
    private static SCameraFilterManager mFilterManager = null;
    private static SCameraProcessorManager mProcessorManager = null;
    private static final Object sLock = new Object();
    /**
     * Stays null until initialize succeeds, and it is set only after every check has passed.
     */
    private Context mContext = null;

    /**
     * These flags are per instance, so each getter logs at most once for each SCamera object, not
     * once per process.
     */
    private boolean mSCameraManagerLogged = false;
    private boolean mSCameraFilterManagerLogged = false;
    private boolean mSCameraProcessorManagerLogged = false;

    private boolean mIsInitialized = false;

    /**
     * Handed to SDKUtil during initialize. It reads mContext only when logUsage is called, which
     * is after initialize has assigned it. It logs "SCameraImage" at most once, and a
     * SecurityException from the broadcast is dropped.
     */
    private SDKUtil.UsageLogger mImageUsageLogger = new SDKUtil.UsageLogger() {
        private boolean mImageLogged = false;

        public void logUsage() {
            try {
                if (!mImageLogged) {
                    mImageLogged = true;
                    if (SsdkVendorCheck.isSamsungDevice()) {
                        insertLog(mContext, "SCameraImage");
                    }
                }
            } catch (SecurityException e) {
                /** Nothing to do anymore */
            }
        }
    };

    /**
     * Initialize the library with a context.
     * This function must be called before any other function.
     *
     * @param context the application context.
     * @throws SsdkUnsupportedException the ssdk unsupported exception.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {

        Precondition.checkNotNull(context, "context must not be null");
        // Probing the context turns a Context whose internals throw NullPointerException into
        // IllegalArgumentException, before any feature lookup relies on it.
        try {
            context.getPackageManager();
            context.getPackageName();
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("context must valid");
        }

        // Below API 21 the method fails with code 1 before any library is loaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new SsdkUnsupportedException("Android 5.0 (Lollipop) or above supports the Camera SDK", 1);
        }

        if (context.getPackageManager().hasSystemFeature(PROCESSOR_FEATURE)
                || context.getPackageManager().hasSystemFeature(IPX_FEATURE)) {
            // Every failure while loading, from linker errors to any other Throwable, becomes the
            // same SsdkUnsupportedException. The library is not loaded when neither processor nor
            // IPX feature is present.
            try {
                System.loadLibrary("scamera_jni");
            } catch (UnsatisfiedLinkError e) {
                throw new SsdkUnsupportedException("Fail to load native engine", 1);
            } catch (Exception e) {
                throw new SsdkUnsupportedException("Fail to load native engine", 1);
            } catch (Throwable e) {
                throw new SsdkUnsupportedException("Fail to load native engine", 1);
            }
        }

        // Checked after the native load attempt, so a missing native library on a device that
        // advertises the features has already been reported as a load failure.
        if (!SDKUtil.isInitialized()) {
            throw new SsdkUnsupportedException("Fail to initialize SDK utility.", 1);
        }

        if (SsdkVendorCheck.isSamsungDevice()) {
            try {
                SDKUtil.setUsageLogger(mImageUsageLogger);
                // Uses the parameter rather than mContext, because mContext is still unassigned
                // here. A null extra means the broadcast carries no "extra" entry.
                insertLog(context, null);
            } catch (SecurityException e) {
                /** Nothing to do anymore */
            }
        }

        // These two are assigned last, so a throw anywhere above leaves the object uninitialized.
        mContext = context;
        mIsInitialized = true;
    }

    /**
     * Check if specific feature is supported on operating device.
     *
     * @param feature the feature constants. feature must be one of the followings: <br>
     *                {@link #SCAMERA_FILTER }, {@link #SCAMERA_PROCESSOR }, {@link #SCAMERA_IMAGE }
     * @return true, if is opertating device supports feature. false, otherwise.
     * @throws IllegalArgumentException thrown, if feature is unknown.
     */
    public boolean isFeatureEnabled(int feature) {
        boolean res = false;
        checkInitialized();
        // Any value other than the three constants, for example 0 or 4, throws
        // IllegalArgumentException, and it does so after the initialization check.
        switch (feature) {
            case SCAMERA_FILTER:
                if (mContext.getPackageManager().hasSystemFeature(FILTER_FEATURE) && mContext.getPackageManager().hasSystemFeature(PROCESSOR_FEATURE)) {
                    res = true;
                } else {
                    res = false;
                }
                break;
            case SCAMERA_PROCESSOR:
                res = mContext.getPackageManager().hasSystemFeature(PROCESSOR_FEATURE);
                break;
            case SCAMERA_IMAGE:
                // NativeProcessor is checked first, so the package manager is queried only when
                // the native core reports it is loaded.
                res = NativeProcessor.checkCoreBaseLoaded() && mContext.getPackageManager().hasSystemFeature(IPX_FEATURE);
                break;
            default:
                throw new IllegalArgumentException("Invalid feature type.");
        }
        return res;
    }

    /**
     * Gets the version code for the API in use.
     *
     * @return version code.
     */
    public int getVersionCode() {
        return SDK_VERSION_CODE;
    }

    /**
     * Gets the version name for the API in use.
     *
     * @return version name.
     */
    public String getVersionName() {
        return SDK_VERSION_NAME;
    }

    /**
     * Gets the shared instance of {@link SCameraManager}, creating it on first use.
     *
     * @return the SCamera manager
     */
    public SCameraManager getSCameraManager() {
        checkInitialized();
        // The flag is set before the broadcast, so a failed or denied log is not retried on later
        // calls.
        if (!mSCameraManagerLogged) {
            mSCameraManagerLogged = true;
            if (SsdkVendorCheck.isSamsungDevice()) {
                try {
                    insertLog(mContext, "SCameraManager");
                } catch (SecurityException e) {
                    /** Nothing to do anymore */
                }
            }
        }
        synchronized (sLock) {
            // Creation happens inside sLock, so concurrent callers on any instance receive one
            // shared manager.
            if (null == mManager) {
                mManager = SCameraManager.createImpl(mContext);
            }
            return mManager;
        }
    }

    /**
     * Gets the shared instance of {@link SCameraFilterManager}, creating it on first use.
     *
     * @return the SCamera filter manager or null if the device is not support filter.
     */
    public SCameraFilterManager getSCameraFilterManager() {
        checkInitialized();
        if (!mSCameraFilterManagerLogged) {
            mSCameraFilterManagerLogged = true;
            if (SsdkVendorCheck.isSamsungDevice()) {
                try {
                    insertLog(mContext, "SCameraFilterManager");
                } catch (SecurityException e) {
                    /** Nothing to do anymore */
                }
            }
        }
        synchronized (sLock) {
            // While the features are missing this returns null and checks the features again on
            // each call. Once created, the manager is returned without any further feature check.
            if (null == mFilterManager
                    && mContext.getPackageManager().hasSystemFeature(FILTER_FEATURE)
                    && mContext.getPackageManager().hasSystemFeature(PROCESSOR_FEATURE)) {
                mFilterManager = new CameraFilterManagerImpl(mContext);
            }

            return mFilterManager;
        }
    }

    /**
     * Gets the shared instance of {@link SCameraProcessorManager}, creating it on first use.
     *
     * @return the SCamera processor manager or null if the device does not support the processor.
     */
    public SCameraProcessorManager getSCameraProcessorManager() {
        checkInitialized();
        if (!mSCameraProcessorManagerLogged) {
            mSCameraProcessorManagerLogged = true;
            if (SsdkVendorCheck.isSamsungDevice()) {
                try {
                    insertLog(mContext, "SCameraProcessorManager");
                } catch (SecurityException e) {
                    /** Nothing to do anymore */
                }
            }
        }
        // This check runs on every call, before the shared instance is looked up, so a caller
        // without the CAMERA permission gets SecurityException even when the manager already
        // exists.
        if (mContext.checkCallingOrSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("android.permission.CAMERA permission is required.");
        }

        synchronized (sLock) {
            // Returns null on devices without PROCESSOR_FEATURE; there is no separate null check
            // on the filter side of this path.
            if (null == mProcessorManager
                    && mContext.getPackageManager().hasSystemFeature(PROCESSOR_FEATURE)) {
                mProcessorManager = new CameraProcessorManagerImpl(mContext);
            }

            return mProcessorManager;
        }

    }

    private void checkInitialized() {
        if (!mIsInitialized) {
            throw new IllegalStateException("Call initialize() first.");
        }
    }

    /**
     * Sends a usage broadcast only when three gates pass: the context provider package has
     * versionCode above 1, the caller holds the survey-write permission, and getFloatingFeature
     * returns true. Otherwise it only writes to the debug log.
     */
    private void insertLog(Context context, String extra) {
        // Stays -1 when the provider package is not installed, which fails the version > 1 gate
        // below.
        int version = -1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.samsung.android.providers.context", PackageManager.GET_META_DATA);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SM_SDK", "Could not find ContextProvider");
        }
        Log.d("SM_SDK", "versionCode: " + version);

        if (version > 1) {
            if (context.checkCallingOrSelfPermission("com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY") != PackageManager.PERMISSION_GRANTED) {
                Log.d("SM_SDK", " com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY is not allowed ");
            } else {
                if (getFloatingFeature()) {
                    ContentValues cv = new ContentValues();
                    // app_id is the Java package of this class, while feature joins the calling
                    // app's package name and the SDK version code. An app "com.example.app"
                    // therefore sends "com.example.app#6".
                    String app_id = this.getClass().getPackage().getName();
                    String feature = context.getPackageName() + "#" + getVersionCode();
                    cv.put("app_id", app_id);
                    cv.put("feature", feature);
                    if (extra != null) {
                        cv.put("extra", extra);
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
                    intent.putExtra("data", cv);
                    // setPackage limits delivery of the broadcast to the provider package queried
                    // above.
                    intent.setPackage("com.samsung.android.providers.context");
                    context.sendBroadcast(intent);
                }
            }
        } else {
            Log.d("SM_SDK", "Add com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY permission");
        }
    }

    /**
     * Reads the survey-mode flag by reflection. It first tries FloatingFeature.getEnableStatus
     * and, on any exception, falls back to SemFloatingFeature.getBoolean. It returns false when
     * both lookups fail.
     */
    private boolean getFloatingFeature() {
        boolean SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE = false;
        try {
            Class c = Class.forName("com.samsung.android.feature.FloatingFeature");
            Method m1 = c.getMethod("getInstance", (Class[]) null);
            Object instance = m1.invoke(null);
            Method m2 = c.getMethod("getEnableStatus", new Class[]{String.class});
            // A null result fails on unboxing, and that exception also sends control to the
            // fallback lookup.
            SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE = (Boolean) m2.invoke(instance, "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");
            Log.d("SecFloating", "floating feature : " + SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE);
        } catch (Exception e) {
            Log.d("SecFloating", "Floating feature is not supported (non-samsung device)");
            try {
                Class c = Class.forName("com.samsung.android.feature.SemFloatingFeature");
                Method m1 = c.getMethod("getInstance", (Class[]) null);
                Object instance = m1.invoke(null);
                Method m2 = c.getMethod("getBoolean", new Class[]{String.class});
                SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE = (Boolean) m2.invoke(instance, "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");
                Log.d("SecFloating", "Sem floating feature : " + SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE);
            } catch (Exception e1) {
                Log.d("SecFloating", "SemFloating feature is not supported this device (non-samsung device)");
                return false;
            }
        }
        return SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE;
    }

    /**
     * Returned by getVersionName. The code below is also embedded in the logged feature string.
     */
    private static String SDK_VERSION_NAME = "1.3.0";
    private static int SDK_VERSION_CODE = 6;
}
