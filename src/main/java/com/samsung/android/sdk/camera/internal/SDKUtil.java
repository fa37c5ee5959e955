/*
 * Resolves reflective handles to an image constructor and key-maker methods once, when the class
 * initializes, then exposes static helpers that invoke them. On API 23 and above the handles come
 * from a preloaded system jar; on API 22 and below they come from embedded classes. createImage
 * and the create*Key methods throw when their handle is missing, whereas isVendorTagExist returns
 * false. The acquire*Key methods instead read existing key constants from the framework classes by
 * field name. On devices the vendor check rejects, nothing is loaded: isInitialized reports true
 * and the create*Key methods return null. The class also holds an optional usage logger behind a
 * lock and a Log wrapper gated by one fixed tag.
 */
package com.samsung.android.sdk.camera.internal;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Build;

import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class SDKUtil {
    private static final String TAG = "SEC_SDK/" + SDKUtil.class.getSimpleName();

    private static final String PROCESSOR_IMAGE_IMPL_NAME =
            "com.samsung.android.sdk.camera.impl.internal.ProcessorImageImpl";
    private static final String KEY_MAKER_NAME =
            "com.samsung.android.sdk.camera.impl.internal.KeyMaker";

    private static final String EMBEDDED_PROCESSOR_IMAGE_IMPL_NAME =
            "com.samsung.android.sdk.camera.impl.internal.ProcessorImageEmbed";
    private static final String EMBEDDED_KEY_MAKER_NAME =
            "com.samsung.android.sdk.camera.impl.internal.KeyMakerEmbed";

    /**
     * Passed as the first argument to every reflective call: the image constructor, createKey and
     * isKeyExist.
     */
    private static int VERSION_CODE = 1;

    /**
     * Callback that logImageUsage runs when a logger is installed.
     */
    public interface UsageLogger {
        void logUsage();
    }

    /**
     * Loads the system jar with the loader of ProcessorImageUtil as parent, so classes in the jar
     * resolve SDK classes through it.
     */
    private static ClassLoader mClassLoader = null;
    /**
     * These four handles stay null when the vendor check fails or a lookup fails; each public
     * method checks its handle before use.
     */
    private static Constructor<?> mProcessorImageConstructor = null;
    private static Method mReleaseHeapMethod = null;
    private static Method mKeyMakerMethod = null;
    private static Method mKeyExistMethod = null;

    /**
     * Third element of the createKey argument array, selecting which framework key type is built.
     */
    private static final int KEY_CHARACTERISTIC = 0;
    private static final int KEY_CAPTURE_REQUEST = 1;
    private static final int KEY_CAPTURE_RESULT = 2;

    /**
     * Read and written only while holding sLoggerLock.
     */
    private static UsageLogger sLogger = null;
    private static final Object sLoggerLock = new Object();

    static {
        // Runs once; every lookup failure is logged rather than thrown, so the class always loads
        // and callers need isInitialized to know whether the handles exist.
        if (SsdkVendorCheck.isSamsungDevice()) {
            mClassLoader = new PathClassLoader(
                    "/system/framework/scamera_sdk_util.jar", ProcessorImageUtil.class.getClassLoader());

            try {
                // Resolved from NativeUtil directly rather than from the loaded jar, and later
                // handed to the image implementation together with releaseBufferOnClose.
                mReleaseHeapMethod = NativeUtil.class.getMethod("releaseNativeHeap", new Class[] { ByteBuffer.class });
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "No Native Heap Release Method,", e);
                mReleaseHeapMethod = null;
            }

            // Passing true to forName runs the loaded class's static initializer during lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    mProcessorImageConstructor = Class.forName(PROCESSOR_IMAGE_IMPL_NAME, true, mClassLoader)
                            .getConstructor(int.class, Object[].class);
                    Log.v(TAG, "Processor Image Impl. from preloaded jar.");
                } catch (NoSuchMethodException | ClassNotFoundException e) {
                    Log.v(TAG, "No Processor Image Impl. Fallback to embedded one.");
                    mProcessorImageConstructor = null;
                }
            }

            // The embedded fallback applies only on API 22 and below, which never try the
            // preloaded jar. For example, API 21 gets the embedded class, while API 24 with no
            // preloaded class ends with a null handle.
            if (mProcessorImageConstructor == null) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        mProcessorImageConstructor = Class.forName(EMBEDDED_PROCESSOR_IMAGE_IMPL_NAME).getConstructor(int.class, Object[].class);
                        Log.v(TAG, "Processor Image Impl. from embedded jar.");
                    } catch (NoSuchMethodException | ClassNotFoundException e) {
                        Log.e(TAG, "No Processor Image Embed. This should not be happend.", e);
                        mProcessorImageConstructor = null;
                    }
                } else {
                    Log.e(TAG, "No preloaded sdk util and non-compatible embeded sdk util. (IMAGE_IMPL)");
                    mProcessorImageConstructor = null;
                }
            }

            // Same preloaded-first lookup as the image constructor, for the static createKey
            // method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    mKeyMakerMethod = Class.forName(KEY_MAKER_NAME, true, mClassLoader)
                            .getMethod("createKey", int.class, Object[].class);
                    Log.v(TAG, "Key Maker createKey Impl. from preloaded jar.");
                } catch (NoSuchMethodException | ClassNotFoundException e) {
                    Log.v(TAG, "No Key Maker createKey Impl. Fallback to embedded one.");
                    mKeyMakerMethod = null;
                }
            }

            // Same API 22 and below embedded fallback as above.
            if (mKeyMakerMethod == null) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        mKeyMakerMethod = Class.forName(EMBEDDED_KEY_MAKER_NAME).getMethod("createKey", int.class, Object[].class);
                        Log.v(TAG, "Key Maker createKey Impl. from embedded jar.");
                    } catch (NoSuchMethodException | ClassNotFoundException e) {
                        Log.e(TAG, "No Key Maker createKey Impl Embed. This should not be happend.", e);
                        mKeyMakerMethod = null;
                    }
                } else {
                    Log.e(TAG, "No preloaded sdk util and non-compatible embeded sdk util. (createKey)");
                    mKeyMakerMethod = null;
                }
            }

            // Same lookup again, for isKeyExist, on the same preloaded class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    mKeyExistMethod = Class.forName(KEY_MAKER_NAME, true, mClassLoader)
                            .getMethod("isKeyExist", int.class, Object[].class);
                    Log.v(TAG, "Key Maker isKeyExist Impl. from preloaded jar.");
                } catch (NoSuchMethodException | ClassNotFoundException e) {
                    Log.v(TAG, "No Key Maker isKeyExist Impl. Fallback to embedded one.");
                    mKeyExistMethod = null;
                }
            }

            // Same fallback rule; on API 23 and above a missing preloaded method leaves this null.
            if (mKeyExistMethod == null) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        mKeyExistMethod = Class.forName(EMBEDDED_KEY_MAKER_NAME).getMethod("isKeyExist", int.class, Object[].class);
                        Log.v(TAG, "Key Maker isKeyExist Impl. from embedded jar.");
                    } catch (NoSuchMethodException | ClassNotFoundException e) {
                        Log.e(TAG, "No Key Maker isKeyExist Impl Embed. This should not be happend.", e);
                        mKeyExistMethod = null;
                    }
                } else {
                    Log.e(TAG, "No preloaded sdk util and non-compatible embeded sdk util. (isKeyExist)");
                    mKeyExistMethod = null;
                }
            }
        }
    }

    private SDKUtil() {
    }

    /**
     * Returns true on devices the vendor check rejects, without any handle loaded; otherwise it
     * requires all four handles.
     */
    public static boolean isInitialized() {
        if (!SsdkVendorCheck.isSamsungDevice()) {
            return true;
        }

        return (mKeyExistMethod != null) &&
                (mKeyMakerMethod != null) &&
                (mProcessorImageConstructor != null) &&
                (mReleaseHeapMethod != null);
    }

    /**
     * Invokes the constructor as (VERSION_CODE, {buffer, format, width, height,
     * releaseBufferOnClose, mReleaseHeapMethod}), with the primitives boxed into the array. On a
     * reflective failure the cause is logged, and the thrown RuntimeException carries only a
     * message.
     */
    public static Image createImage(ByteBuffer buffer, int format, int width, int height, boolean releaseBufferOnClose) {
        if (mReleaseHeapMethod == null) {
            throw new RuntimeException("Fail to find Native Heap Release.");
        }
        if (mProcessorImageConstructor == null) {
            throw new RuntimeException("Fail to find Image instance constructor.");
        }

        try {
            return (Image) mProcessorImageConstructor.newInstance(VERSION_CODE,
                    new Object[]{buffer, format, width, height, releaseBufferOnClose, mReleaseHeapMethod});
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create Image Instance.", e);
            throw new RuntimeException("Fail to create Image Instance.");
        }
    }

    /**
     * Looks up a field declared directly on CameraCharacteristics by its Java field name, reads it
     * with a null receiver, and returns null if the field is absent or inaccessible. The cast to
     * Key<T> is unchecked, so T is not verified against the key's real type.
     */
    @SuppressWarnings("unchecked")
    public static <T> CameraCharacteristics.Key<T> acquireCameraCharacteristicsKey(String name) {
        Field field;
        try {
            field = CameraCharacteristics.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            Log.v(TAG, "No CameraCharacteristics.Key defined with name : " + name);
            return null;
        }

        try {
            return (CameraCharacteristics.Key<T>) field.get(null);
        } catch (IllegalAccessException | IllegalArgumentException  e) {
            Log.v(TAG, "Unable to access CameraCharacteristics.Key defined with name : " + name);
            return null;
        }
    }

    /**
     * Same name-based field lookup as acquireCameraCharacteristicsKey, on CaptureRequest.
     */
    @SuppressWarnings("unchecked")
    public static <T> CaptureRequest.Key<T> acquireCaptureRequestKey(String name) {
        Field field;
        try {
            field = CaptureRequest.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            Log.v(TAG, "No CaptureRequest.Key defined with name : " + name);
            return null;
        }

        try {
            return (CaptureRequest.Key<T>) field.get(null);
        } catch (IllegalAccessException | IllegalArgumentException  e) {
            Log.v(TAG, "Unable to access CaptureRequest.Key defined with name : " + name);
            return null;
        }
    }

    /**
     * Same name-based field lookup as acquireCameraCharacteristicsKey, on CaptureResult.
     */
    @SuppressWarnings("unchecked")
    public static <T> CaptureResult.Key<T> acquireCaptureResultKey(String name) {
        Field field;
        try {
            field = CaptureResult.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            Log.v(TAG, "No CaptureResult.Key defined with name : " + name);
            return null;
        }

        try {
            return (CaptureResult.Key<T>) field.get(null);
        } catch (IllegalAccessException | IllegalArgumentException  e) {
            Log.v(TAG, "Unable to access CaptureResult.Key defined with name : " + name);
            return null;
        }
    }

    /**
     * Invokes createKey statically with (VERSION_CODE, {name, type.getType(),
     * KEY_CHARACTERISTIC}). Null is returned both on devices the vendor check rejects and when
     * invocation fails, so callers cannot tell those cases apart; a missing handle on a passing
     * device throws instead.
     */
    @SuppressWarnings("unchecked")
    public static <T> CameraCharacteristics.Key<T> createCameraCharacteristicsKey(String name, TypeReferenceForSDK<T> type) {
        if (!SsdkVendorCheck.isSamsungDevice()) {
            return null;
        }

        if (mKeyMakerMethod == null) {
            throw new RuntimeException("Fail to create key.");
        }
        try {
            return (CameraCharacteristics.Key<T>) mKeyMakerMethod.invoke(null,
                    VERSION_CODE,
                    new Object[]{name, type.getType(), KEY_CHARACTERISTIC});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create Camera Key.", e);
            return null;
        }
    }

    /**
     * Same as createCameraCharacteristicsKey, but passes KEY_CAPTURE_RESULT as the selector.
     */
    @SuppressWarnings("unchecked")
    public static <T> CaptureResult.Key<T> createCaptureResultKey(String name, TypeReferenceForSDK<T> type) {
        if (!SsdkVendorCheck.isSamsungDevice()) {
            return null;
        }

        if (mKeyMakerMethod == null) {
            throw new RuntimeException("Fail to create key.");
        }
        try {
            return (CaptureResult.Key<T>) mKeyMakerMethod.invoke(null,
                    VERSION_CODE,
                    new Object[]{name, type.getType(), KEY_CAPTURE_RESULT});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create Camera Key.", e);
            return null;
        }
    }

    /**
     * Same as createCameraCharacteristicsKey, but passes KEY_CAPTURE_REQUEST as the selector.
     */
    @SuppressWarnings("unchecked")
    public static <T> CaptureRequest.Key<T> createCaptureRequestKey(String name, TypeReferenceForSDK<T> type) {
        if (!SsdkVendorCheck.isSamsungDevice()) {
            return null;
        }

        if (mKeyMakerMethod == null) {
            throw new RuntimeException("Fail to create key.");
        }
        try {
            return (CaptureRequest.Key<T>) mKeyMakerMethod.invoke(null,
                    VERSION_CODE,
                    new Object[]{name, type.getType(), KEY_CAPTURE_REQUEST});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create Camera Key.", e);
            return null;
        }
    }

    /**
     * Has no vendor check: a missing handle or any invocation failure gives false, and the result
     * is unboxed from the Boolean that isKeyExist returns.
     */
    public static boolean isVendorTagExist(Object key) {
        if (mKeyExistMethod == null) {
            return false;
        }

        try {
            return (boolean) mKeyExistMethod.invoke(null, VERSION_CODE, new Object[]{key});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to check Camera Key.", e);
            return false;
        }
    }

    /**
     * Passing null removes the current logger.
     */
    public static void setUsageLogger(UsageLogger logger) {
        synchronized (sLoggerLock) {
            sLogger = logger;
        }
    }

    /**
     * logUsage runs while the lock is held, so the logger cannot be swapped mid-call, and a slow
     * logger delays setUsageLogger.
     */
    public static void logImageUsage() {
        synchronized (sLoggerLock) {
            if (sLogger != null) {
                sLogger.logUsage();
            }
        }
    }

    /**
     * e and w always log; d, i and v log only when the fixed tag in isLoggable allows their level.
     */
    public static class Log {
        public static void d(String tag, String msg) {
            if (isLoggable(android.util.Log.DEBUG)) android.util.Log.d(tag, msg);
        }

        public static void d(String tag, String msg, Throwable tr) {
            if (isLoggable(android.util.Log.DEBUG)) android.util.Log.d(tag, msg, tr);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
        }

        public static void e(String tag, String msg, Throwable tr) {
            android.util.Log.e(tag, msg, tr);
        }

        public static void i(String tag, String msg) {
            if (isLoggable(android.util.Log.INFO)) android.util.Log.i(tag, msg);
        }

        public static void i(String tag, String msg, Throwable tr) {
            if (isLoggable(android.util.Log.INFO)) android.util.Log.i(tag, msg, tr);
        }

        public static void v(String tag, String msg) {
            if (isLoggable(android.util.Log.VERBOSE)) android.util.Log.v(tag, msg);
        }

        public static void v(String tag, String msg, Throwable tr) {
            if (isLoggable(android.util.Log.VERBOSE)) android.util.Log.v(tag, msg, tr);
        }

        public static void w(String tag, String msg) {
            android.util.Log.w(tag, msg);
        }

        public static void w(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, msg, tr);
        }

        /**
         * Checks one fixed tag, so the tag a caller passes affects only the output line, not
         * whether it is logged.
         */
        private static boolean isLoggable(int logLevel) {
            return android.util.Log.isLoggable("SAMSUNG_CAMERA_SDK", logLevel);
        }
    }
}
