/*
 * Exposes a camera's static properties through typed keys, each wrapping a platform
 * CameraCharacteristics key, and reads their values from a wrapped CameraCharacteristics instance.
 * A key is built in one of four ways: around an existing platform constant, by looking up a
 * platform key through its constant name, or by creating a key from a name plus a class or a
 * generic type reference. A key can end up holding no platform key. get rejects such a key while
 * getProtected returns null for it. getKeys and the two available-key getters each build their
 * list once through the shared getKeysStatic helper, then return the same unmodifiable list on
 * later calls.
 */
package com.samsung.android.sdk.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;
import com.samsung.android.sdk.camera.internal.PublicKey;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.internal.SamsungVendorKey;
import com.samsung.android.sdk.camera.internal.SyntheticKey;

import java.util.Collections;
import java.util.List;

/**
 * Typed view over one camera's static properties; the key type parameter tells SCameraMetadata
 * which nested Key class to collect when it builds key lists.
 */
public final class SCameraCharacteristics extends SCameraMetadata<SCameraCharacteristics.Key<?>> {

    /**
     * Wrapped platform properties that every value lookup and key list is read from; it is
     * package-private so other classes in this package can reach the platform object directly.
     */
    final CameraCharacteristics mProperties;
    /**
     * Cached result of getAvailableCaptureRequestKeys; null means it has not been built yet.
     */
    private List<SCaptureRequest.Key<?>> mAvailableRequestKeys;
    /**
     * Cached result of getAvailableCaptureResultKeys; null means it has not been built yet.
     */
    private List<SCaptureResult.Key<?>> mAvailableResultKeys;
    /**
     * Cached result of getKeys; null means it has not been built yet.
     */
    private List<Key<?>> mKeys;

    /**
     * Keys built from a platform constant reuse that constant's name and value type, so get
     * returns exactly what the platform object holds for it.
     */
    @PublicKey
    public static final Key<int[]> COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES = new Key(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES);
    @PublicKey
    public static final Key<int[]> CONTROL_AE_AVAILABLE_ANTIBANDING_MODES = new Key(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
    @PublicKey
    public static final Key<int[]> CONTROL_AE_AVAILABLE_MODES = new Key(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
    @PublicKey
    public static final Key<Range<Integer>[]> CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES = new Key(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    @PublicKey
    public static final Key<Range<Integer>> CONTROL_AE_COMPENSATION_RANGE = new Key(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    @PublicKey
    public static final Key<Rational> CONTROL_AE_COMPENSATION_STEP = new Key(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
    @PublicKey
    public static final Key<int[]> CONTROL_AF_AVAILABLE_MODES = new Key(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    @PublicKey
    public static final Key<int[]> CONTROL_AVAILABLE_EFFECTS = new Key(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
    @PublicKey
    public static final Key<int[]> CONTROL_AVAILABLE_SCENE_MODES = new Key(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
    @PublicKey
    public static final Key<int[]> CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES = new Key(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
    @PublicKey
    public static final Key<int[]> CONTROL_AWB_AVAILABLE_MODES = new Key(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
    @PublicKey
    @SyntheticKey
    public static final Key<Integer> CONTROL_MAX_REGIONS_AE = new Key(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
    @PublicKey
    @SyntheticKey
    public static final Key<Integer> CONTROL_MAX_REGIONS_AWB = new Key(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
    @PublicKey
    @SyntheticKey
    public static final Key<Integer> CONTROL_MAX_REGIONS_AF = new Key(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    /**
     * Built from the dotted metadata name plus the platform constant's field name, which SDKUtil
     * resolves into the platform key; getName returns the dotted name whatever that lookup finds.
     */
    @PublicKey
    public static final Key<Boolean> CONTROL_AE_LOCK_AVAILABLE = new Key("android.control.aeLockAvailable", "CONTROL_AE_LOCK_AVAILABLE");
    @PublicKey
    public static final Key<Boolean> CONTROL_AWB_LOCK_AVAILABLE = new Key("android.control.awbLockAvailable", "CONTROL_AWB_LOCK_AVAILABLE");
    @PublicKey
    public static final Key<int[]> CONTROL_AVAILABLE_MODES = new Key("android.control.availableModes", "CONTROL_AVAILABLE_MODES");
    @PublicKey
    public static final Key<int[]> EDGE_AVAILABLE_EDGE_MODES = new Key(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
    @PublicKey
    public static final Key<Boolean> FLASH_INFO_AVAILABLE = new Key(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    @PublicKey
    public static final Key<int[]> HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES = new Key(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES);
    @PublicKey
    public static final Key<Size[]> JPEG_AVAILABLE_THUMBNAIL_SIZES = new Key(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES);
    @PublicKey
    public static final Key<float[]> LENS_INFO_AVAILABLE_APERTURES = new Key(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
    @PublicKey
    public static final Key<float[]> LENS_INFO_AVAILABLE_FILTER_DENSITIES = new Key(CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES);
    @PublicKey
    public static final Key<float[]> LENS_INFO_AVAILABLE_FOCAL_LENGTHS = new Key(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    @PublicKey
    public static final Key<int[]> LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION = new Key(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
    @PublicKey
    public static final Key<Float> LENS_INFO_HYPERFOCAL_DISTANCE = new Key(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
    @PublicKey
    public static final Key<Float> LENS_INFO_MINIMUM_FOCUS_DISTANCE = new Key(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    @PublicKey
    public static final Key<Integer> LENS_INFO_FOCUS_DISTANCE_CALIBRATION = new Key(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
    @PublicKey
    public static final Key<Integer> LENS_FACING = new Key(CameraCharacteristics.LENS_FACING);
    @PublicKey
    public static final Key<float[]> LENS_POSE_ROTATION = new Key("android.lens.poseRotation", "LENS_POSE_ROTATION");
    @PublicKey
    public static final Key<float[]> LENS_POSE_TRANSLATION = new Key("android.lens.poseTranslation", "LENS_POSE_TRANSLATION");
    /**
     * Unlike its neighbours, this key is created from a name and a class literal, which is turned
     * into a type reference before SDKUtil creates the platform key.
     */
    @PublicKey
    public static final Key<float[]> LENS_INTRINSIC_CALIBRATION = new Key("android.lens.intrinsicCalibration", float[].class);
    @PublicKey
    public static final Key<float[]> LENS_RADIAL_DISTORTION = new Key("android.lens.radialDistortion", "LENS_RADIAL_DISTORTION");
    @PublicKey
    public static final Key<int[]> NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES = new Key(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
    @PublicKey
    @SyntheticKey
    public static final Key<Integer> REQUEST_MAX_NUM_OUTPUT_RAW = new Key(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW);
    @PublicKey
    @SyntheticKey
    public static final Key<Integer> REQUEST_MAX_NUM_OUTPUT_PROC = new Key(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC);
    @PublicKey
    @SyntheticKey
    public static final Key<Integer> REQUEST_MAX_NUM_OUTPUT_PROC_STALLING = new Key(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING);
    @PublicKey
    public static final Key<Integer> REQUEST_MAX_NUM_INPUT_STREAMS = new Key("android.request.maxNumInputStreams","REQUEST_MAX_NUM_INPUT_STREAMS");
    @PublicKey
    public static final Key<Byte> REQUEST_PIPELINE_MAX_DEPTH = new Key(CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH);
    @PublicKey
    public static final Key<Integer> REQUEST_PARTIAL_RESULT_COUNT = new Key(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT);
    @PublicKey
    public static final Key<int[]> REQUEST_AVAILABLE_CAPABILITIES = new Key(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    @PublicKey
    public static final Key<Float> SCALER_AVAILABLE_MAX_DIGITAL_ZOOM = new Key(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    @PublicKey
    @SyntheticKey
    public static final Key<StreamConfigurationMap> SCALER_STREAM_CONFIGURATION_MAP = new Key(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    @PublicKey
    public static final Key<Integer> SCALER_CROPPING_TYPE = new Key(CameraCharacteristics.SCALER_CROPPING_TYPE);
    @PublicKey
    public static final Key<Rect> SENSOR_INFO_ACTIVE_ARRAY_SIZE = new Key(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    @PublicKey
    public static final Key<Range<Integer>> SENSOR_INFO_SENSITIVITY_RANGE = new Key(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    @PublicKey
    public static final Key<Integer> SENSOR_INFO_COLOR_FILTER_ARRANGEMENT = new Key(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
    @PublicKey
    public static final Key<Range<Long>> SENSOR_INFO_EXPOSURE_TIME_RANGE = new Key(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
    @PublicKey
    public static final Key<Long> SENSOR_INFO_MAX_FRAME_DURATION = new Key(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
    @PublicKey
    public static final Key<SizeF> SENSOR_INFO_PHYSICAL_SIZE = new Key(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
    @PublicKey
    public static final Key<Size> SENSOR_INFO_PIXEL_ARRAY_SIZE = new Key(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
    @PublicKey
    public static final Key<Integer> SENSOR_INFO_WHITE_LEVEL = new Key(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
    @PublicKey
    public static final Key<Integer> SENSOR_INFO_TIMESTAMP_SOURCE = new Key(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
    @PublicKey
    public static final Key<Boolean> SENSOR_INFO_LENS_SHADING_APPLIED = new Key("android.sensor.info.lensShadingApplied", "SENSOR_INFO_LENS_SHADING_APPLIED");
    @PublicKey
    public static final Key<Rect> SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE = new Key("android.sensor.info.preCorrectionActiveArraySize", "SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE");
    @PublicKey
    public static final Key<Integer> SENSOR_REFERENCE_ILLUMINANT1 = new Key(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);
    @PublicKey
    public static final Key<Byte> SENSOR_REFERENCE_ILLUMINANT2 = new Key(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2);
    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_CALIBRATION_TRANSFORM1 = new Key(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);
    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_CALIBRATION_TRANSFORM2 = new Key(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);
    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_COLOR_TRANSFORM1 = new Key(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_COLOR_TRANSFORM2 = new Key(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_FORWARD_MATRIX1 = new Key(CameraCharacteristics.SENSOR_FORWARD_MATRIX1);
    @PublicKey
    public static final Key<ColorSpaceTransform> SENSOR_FORWARD_MATRIX2 = new Key(CameraCharacteristics.SENSOR_FORWARD_MATRIX2);
    @PublicKey
    public static final Key<BlackLevelPattern> SENSOR_BLACK_LEVEL_PATTERN = new Key(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
    @PublicKey
    public static final Key<Integer> SENSOR_MAX_ANALOG_SENSITIVITY = new Key(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);
    @PublicKey
    public static final Key<Integer> SENSOR_ORIENTATION = new Key(CameraCharacteristics.SENSOR_ORIENTATION);
    @PublicKey
    public static final Key<int[]> SENSOR_AVAILABLE_TEST_PATTERN_MODES = new Key(CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES);
    @PublicKey
    public static final Key<int[]> SHADING_AVAILABLE_MODES = new Key("android.shading.availableModes", "SHADING_AVAILABLE_MODES");

    @PublicKey
    public static final Key<int[]> STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES = new Key(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
    @PublicKey
    public static final Key<Integer> STATISTICS_INFO_MAX_FACE_COUNT = new Key(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
    @PublicKey
    public static final Key<boolean[]> STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES = new Key(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES);
    @PublicKey
    public static final Key<int[]> STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES = new Key("android.statistics.info.availableLensShadingMapModes", "STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES");
    @PublicKey
    public static final Key<Integer> TONEMAP_MAX_CURVE_POINTS = new Key(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS);
    @PublicKey
    public static final Key<int[]> TONEMAP_AVAILABLE_TONE_MAP_MODES = new Key(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES);
    @PublicKey
    public static final Key<Integer> INFO_SUPPORTED_HARDWARE_LEVEL = new Key(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    @PublicKey
    public static final Key<Integer> SYNC_MAX_LATENCY = new Key(CameraCharacteristics.SYNC_MAX_LATENCY);
    @PublicKey
    public static final Key<Integer> REPROCESS_MAX_CAPTURE_STALL = new Key("android.reprocess.maxCaptureStall", "REPROCESS_MAX_CAPTURE_STALL");
    @PublicKey
    public static final Key<Boolean> DEPTH_DEPTH_IS_EXCLUSIVE = new Key("android.depth.depthIsExclusive", "DEPTH_DEPTH_IS_EXCLUSIVE");
    /**
     * The anonymous TypeReferenceForSDK subclass keeps the generic type Range<Integer>, which a
     * plain class literal cannot express.
     */
    @PublicKey
    @SamsungVendorKey
    public static final Key<Range<Integer>> LIVE_HDR_INFO_LEVEL_RANGE = new Key("samsung.android.control.liveHdrLevelRange", new TypeReferenceForSDK<Range<Integer>>() {});
    /**
     * Vendor keys with non-generic value types are created from a name and a class literal instead
     * of a type reference.
     */
    @PublicKey
    @SamsungVendorKey
    public static final Key<int[]> METERING_AVAILABLE_MODES = new Key("samsung.android.control.meteringAvailableMode", int[].class);
    @PublicKey
    @SamsungVendorKey
    public static final Key<Boolean> PHASE_AF_INFO_AVAILABLE = new Key("samsung.android.control.pafAvailableMode", boolean.class);
    @PublicKey
    @SamsungVendorKey
    public static final Key<int[]> LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION_OPERATION_MODE = new Key("samsung.android.lens.info.availableOpticalStabilizationOperationMode", int[].class);

    /**
     * Package-private, so instances come only from inside this package; the same platform object
     * goes to the superclass and to mProperties.
     */
    SCameraCharacteristics(CameraCharacteristics properties) {
        super(properties);
        mProperties = properties;
    }

    /**
     * Returns the platform value for the key, or whatever the platform object returns when the
     * camera does not report that key. A null key is rejected through Precondition, and a key that
     * holds no platform key fails with IllegalArgumentException.
     */
    public <T> T get(Key<T> key) {
        Precondition.checkNotNull(key, "key must not be null");

        if (key.mKey == null) {
            throw new IllegalArgumentException("Invalid key");
        }

        return mProperties.get(key.mKey);
    }

    @Override
    protected <T> T getProtected(Key<?> key) {
        if (key.mKey == null) {
            return null;
        }
        return (T) mProperties.get(key.mKey);
    }

    /**
     * Tells the shared key-collection code which nested class holds this type's key constants.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Class<Key<?>> getKeyClass() {
        // Key.class has the raw type Class<Key>, which cannot be cast straight to Class<Key<?>>;
        // going through Object allows the unchecked cast, and erasure makes both the same object
        // at run time.
        Object thisClass = Key.class;
        return (Class<Key<?>>) thisClass;
    }

    /**
     * Builds the key list from this instance and the platform's key list on first call, then
     * returns the cached unmodifiable list, so callers cannot change it.
     */
    @Override
    public List<Key<?>> getKeys() {
        if (mKeys == null) {
            mKeys = Collections.unmodifiableList(
                    getKeysStatic(getClass(), getKeyClass(), this, mProperties.getKeys()));
        }
        return mKeys;
    }

    /**
     * Lists the capture-request keys this camera accepts, using the platform's available request
     * keys as the filter; the result is built once and cached.
     */
    public List<SCaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        if (mAvailableRequestKeys == null) {

            // The request metadata class is what getKeysStatic searches for key constants; its
            // nested Key class is the element type of the result.
            Class<SCaptureRequest> crClass = SCaptureRequest.class;
            // Jank, but this type is only used as a Class<T>, where T = SCaptureRequest.Key<?>
            Object crKey = SCaptureRequest.Key.class;
            @SuppressWarnings("unchecked")
            Class<SCaptureRequest.Key<?>> crKeyTyped = (Class<SCaptureRequest.Key<?>>) crKey;

            // Goes through getAvailableKeyList, which passes a null instance, because the keys are
            // gathered from SCaptureRequest's static fields and not from this object.
            mAvailableRequestKeys = getAvailableKeyList(
                    crClass, crKeyTyped, mProperties.getAvailableCaptureRequestKeys());
        }

        return mAvailableRequestKeys;
    }

    /**
     * Same as the request variant, but filters SCaptureResult's key constants against the
     * platform's available result keys.
     */
    public List<SCaptureResult.Key<?>> getAvailableCaptureResultKeys() {
        if (mAvailableResultKeys == null) {

            Class<SCaptureResult> crClass = SCaptureResult.class;
            // Jank, but this type is only used as a Class<T>, where T = SCaptureResult.Key<?>
            Object crKey = SCaptureResult.Key.class;
            @SuppressWarnings("unchecked")
            Class<SCaptureResult.Key<?>> crKeyTyped = (Class<SCaptureResult.Key<?>>) crKey;

            mAvailableResultKeys = getAvailableKeyList(
                    crClass, crKeyTyped, mProperties.getAvailableCaptureResultKeys()
            );
        }

        return mAvailableResultKeys;
    }

    /**
     * Checks that metadataClass is a proper subclass of SCameraMetadata, collects its static keys
     * matching googleKeyList, and wraps them read-only.
     */
    private <TKey> List<TKey> getAvailableKeyList(Class<?> metadataClass, Class<TKey> keyClass,
            List<?> googleKeyList) {
        // The equality test must come first: isAssignableFrom is true for SCameraMetadata.class
        // itself, so the second check alone would let the base class through.
        if (metadataClass.equals(SCameraMetadata.class)) {
            throw new AssertionError("metadataClass must be a strict subclass of SCameraMetadata");
        }
        if (!SCameraMetadata.class.isAssignableFrom(metadataClass)) {
            throw new AssertionError("metadataClass must be a subclass of SCameraMetadata");
        }

        // Passing a null instance means the keys are gathered from the static fields of
        // metadataClass only.
        List<TKey> staticKeyList = getKeysStatic(metadataClass, keyClass, /*instance*/null,
                googleKeyList);
        return Collections.unmodifiableList(staticKeyList);
    }



    /**
     * Typed key naming one camera property; mKey is the platform key used for the lookup and may
     * be null when none could be obtained.
     */
    public static final class Key<T> {

        /**
         * Name returned by getName and used for hashing; for keys built from a platform constant
         * it equals that constant's name.
         */
        private final String mName;
        final CameraCharacteristics.Key<T> mKey;

        /**
         * Wraps the class in a specialized type reference so SDKUtil can create a platform key of
         * the matching value type.
         */
        private Key(String key, Class<T> clazz) {
            mName = key;
            TypeReferenceForSDK<T> specializedType = TypeReferenceForSDK
                    .createSpecializedTypeReference(clazz);
            mKey = SDKUtil.createCameraCharacteristicsKey(key, specializedType);
        }

        /**
         * mName keeps the first argument, while the platform key is looked up by the second (the
         * platform constant's field name), so the two names can differ.
         */
        private Key(String key, String android_key) {
            mName = key;
            mKey = SDKUtil.acquireCameraCharacteristicsKey(android_key);
        }

        /**
         * Used for vendor keys whose value type is generic, such as Range<Integer>.
         */
        private Key(String key, TypeReferenceForSDK<T> specializedType) {
            mName = key;
            mKey = SDKUtil.createCameraCharacteristicsKey(key, specializedType);
        }

        /**
         * Wraps an existing platform key, so mName and the platform key's name always match.
         */
        private Key(CameraCharacteristics.Key<T> key) {
            mName = key.getName();
            mKey = key;
        }

        public String getName() {
            return mName;
        }

        /**
         * Hashes the name only; keys built from the same platform constant share a name and so
         * share a hash.
         */
        @Override
        public final int hashCode() {
            return mName.hashCode();
        }

        @Override
        public final boolean equals(Object o) {
            // When this key holds no platform key, equality falls back to comparing name strings
            // by reference (==), not by content.
            if (mKey == null) {
                return o instanceof Key && ((Key<?>)o).mName == mName;
            }

            // A key with a platform key equals only another Key whose platform key is non-null and
            // equal to its own.
            return o instanceof Key && ((Key<?>)o).mKey != null && ((Key<?>)o).mKey.equals(mKey);
        }

        /**
         * Prefers the platform key's name, so LENS_FACING prints as
         * SCameraCharacteristics.Key(android.lens.facing); without a platform key it falls back to
         * mName.
         */
        @Override
        public String toString() {
            return String.format("SCameraCharacteristics.Key(%s)", mKey != null ? mKey.getName() : mName);
        }
    }
}
