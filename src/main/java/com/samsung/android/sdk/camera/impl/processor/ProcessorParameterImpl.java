/*
 * Adapts the SDK's processor parameter keys to a native parameter store. Gets and sets are routed
 * by key name through two static command tables, and names with no command fall back to plain
 * native storage. The still input and output format getters report NV21 as YUV_420_888, and the
 * single-format setters store YUV_420_888 as NV21, so callers only ever see YUV_420_888 for those
 * keys. The filter effect key bypasses the native store and lives in mFilter, where it is held and
 * handed out as clones. getAllAvailableKeys reflects over the key holder class hierarchy and keeps
 * only keys named in the native AVAILABLE_KEY_LIST.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.graphics.ImageFormat;

import com.samsung.android.sdk.camera.impl.filter.CameraFilterManagerImpl;
import com.samsung.android.sdk.camera.impl.internal.GetCommand;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.SetCommand;
import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;
import com.samsung.android.sdk.camera.processor.SCameraEffectProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProcessorParameterImpl extends SCameraProcessorParameter {
    /**
     * Custom getters keyed by key name; getBase reads any name missing here straight from
     * mNativeParameter.
     */
    private static final Map<String, GetCommand> sGetCommandMap = new HashMap<>();
    /**
     * Custom setters keyed by key name; only the two single-format keys and the filter effect have
     * entries, so the format list keys are set without NV21 translation.
     */
    private static final Map<String, SetCommand> sSetCommandMap = new HashMap<>();

    static {
        // Entries of the array returned by metadata.get are overwritten in place, so a stored
        // [NV21, JPEG] comes back as [YUV_420_888, JPEG]; a missing value returns null.
        sGetCommandMap.put(SCameraProcessor.STILL_INPUT_FORMAT_LIST.getName(),
                new GetCommand() {
                    @Override
                    public <T> T getValue(ProcessorParameterImpl outer, NativeProcessorParameters metadata,
                                          NativeProcessorParameters.Key<T> key) {
                        int[] list = (int[]) metadata.get(key);
                        if (list != null) {
                            for (int i = 0; i < list.length; ++i) {
                                if (list[i] == ImageFormat.NV21) {
                                    list[i] = ImageFormat.YUV_420_888;
                                }
                            }
                        }
                        return (T) list;
                    }
                });
        sGetCommandMap.put(SCameraProcessor.STILL_OUTPUT_FORMAT_LIST.getName(),
                new GetCommand() {
                    @Override
                    public <T> T getValue(ProcessorParameterImpl outer, NativeProcessorParameters metadata,
                                          NativeProcessorParameters.Key<T> key) {
                        int[] list = (int[]) metadata.get(key);
                        if (list != null) {
                            for (int i = 0; i < list.length; ++i) {
                                if (list[i] == ImageFormat.NV21) {
                                    list[i] = ImageFormat.YUV_420_888;
                                }
                            }
                        }
                        return (T) list;
                    }
                });
        // Only an exact NV21 is rewritten; null and every other format pass through unchanged.
        sGetCommandMap.put(SCameraProcessor.STILL_INPUT_FORMAT.getName(),
                new GetCommand() {
                    @Override
                    public <T> T getValue(ProcessorParameterImpl outer, NativeProcessorParameters metadata,
                                          NativeProcessorParameters.Key<T> key) {
                        Integer format = (Integer) metadata.get(key);
                        if (format != null && format == ImageFormat.NV21) {
                            format = ImageFormat.YUV_420_888;
                        }
                        return (T) format;
                    }
                });
        sGetCommandMap.put(SCameraProcessor.STILL_OUTPUT_FORMAT.getName(),
                new GetCommand() {
                    @Override
                    public <T> T getValue(ProcessorParameterImpl outer, NativeProcessorParameters metadata,
                                          NativeProcessorParameters.Key<T> key) {
                        Integer format = (Integer) metadata.get(key);
                        if (format != null && format == ImageFormat.NV21) {
                            format = ImageFormat.YUV_420_888;
                        }
                        return (T) format;
                    }
                });

        // Reads mFilter instead of the native store, so the key argument is ignored; returns null
        // until a filter has been set, and a clone otherwise so caller edits never reach the held
        // filter.
        sGetCommandMap.put(SCameraEffectProcessor.FILTER_EFFECT.getName(),
                new GetCommand() {
                    @Override
                    public <T> T getValue(ProcessorParameterImpl outer, NativeProcessorParameters metadata,
                                          NativeProcessorParameters.Key<T> key) {
                        if (outer.mFilter != null) {
                            return (T) outer.mFilter.clone();
                        }
                        return null;
                    }
                });

        // Inverse of the matching getter: YUV_420_888 is stored as NV21, and any other value, null
        // included, is stored as given.
        sSetCommandMap.put(SCameraProcessor.STILL_INPUT_FORMAT.getName(),
                new SetCommand() {
                    @Override
                    public <T> void setValue(ProcessorParameterImpl outer, NativeProcessorParameters metadata,
                                             NativeProcessorParameters.Key<T> key, T value) {
                        Integer format = (Integer) value;
                        if (format != null && format == ImageFormat.YUV_420_888) {
                            format = ImageFormat.NV21;
                        }
                        metadata.set(key, (T) format);
                    }
                });
        sSetCommandMap.put(SCameraProcessor.STILL_OUTPUT_FORMAT.getName(),
                new SetCommand() {
                    @Override
                    public <T> void setValue(ProcessorParameterImpl outer, NativeProcessorParameters metadata,
                                             NativeProcessorParameters.Key<T> key, T value) {
                        Integer format = (Integer) value;
                        if (format != null && format == ImageFormat.YUV_420_888) {
                            format = ImageFormat.NV21;
                        }
                        metadata.set(key, (T) format);
                    }
                });

        // Only a FilterImpl is accepted; any other value, null included, leaves mFilter as it was,
        // so this key cannot clear the filter, and nothing is written to the native store.
        sSetCommandMap.put(SCameraEffectProcessor.FILTER_EFFECT.getName(),
                new SetCommand() {
                    @Override
                    public <T> void setValue(ProcessorParameterImpl outer, NativeProcessorParameters metadata,
                                             NativeProcessorParameters.Key<T> key, T value) {
                        if (value instanceof CameraFilterManagerImpl.FilterImpl) {
                            ((CameraFilterManagerImpl.FilterImpl) value).clone();
                            outer.mFilter = ((CameraFilterManagerImpl.FilterImpl) value).clone();
                        }
                    }
                });
    }

    /**
     * Backing store for every key except the filter effect; getNativeParameter exposes this same
     * instance.
     */
    protected final NativeProcessorParameters mNativeParameter = new NativeProcessorParameters();
    private final Class<?> mHolderType;

    /**
     * Set only through the FILTER_EFFECT setter and always to a clone of the caller's filter.
     */
    private CameraFilterManagerImpl.FilterImpl mFilter;

    /**
     * Flattening params and unflattening into this instance's own new store leaves later sets here
     * out of the params object.
     */
    public ProcessorParameterImpl(NativeProcessorParameters params, Class<?> type) {
        super(type);
        mNativeParameter.unflatten(params.flatten());
        mHolderType = type;
    }

    /**
     * Starts with an empty native store.
     */
    public ProcessorParameterImpl(Class<?> type) {
        super(type);
        mHolderType = type;
    }

    @Override
    protected Class<?> getKeyHolderClass() {
        return mHolderType;
    }

    public NativeProcessorParameters getNativeParameter() {
        return mNativeParameter;
    }

    /**
     * Builds a native key with the same name and type reference, then uses the name to pick a
     * custom getter or a direct read.
     */
    @Override
    public <T> T getBase(Key<T> key, TypeReferenceForSDK<T> type) {
        NativeProcessorParameters.Key<T> nativeKey = new NativeProcessorParameters.Key<>(key.getName(), type);

        GetCommand getCommand = sGetCommandMap.get(key.getName());

        if (getCommand != null) {
            return getCommand.getValue(this, mNativeParameter, nativeKey);
        } else {
            return mNativeParameter.get(nativeKey);
        }
    }

    /**
     * Walks the holder class and each superclass up to, but not including, Object. The result
     * follows reflection field order, not the order of AVAILABLE_KEY_LIST; for example, a declared
     * STILL_INPUT_FORMAT field is returned only if its name appears in that list.
     */
    public List<Key<?>> getAllAvailableKeys() {
        List<String> availableKeyList = Arrays.asList(get(AVAILABLE_KEY_LIST));
        List<Key<?>> keyList = new ArrayList<>();

        Class<?> type = getKeyHolderClass();
        do {
            Field[] fields = type.getDeclaredFields();

            for (Field field : fields) {
                // Matches fields whose declared type Key can be assigned to, i.e. Key itself or a
                // supertype of it.
                if (field.getType().isAssignableFrom(Key.class)) {
                    Key<?> key = null;
                    try {
                        key = (Key<?>) field.get(this);
                    } catch (IllegalArgumentException e) {
                        throw new AssertionError("Can't get IllegalAccessException", e);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError("Can't get IllegalArgumentException", e);
                    }

                    if (availableKeyList.contains(key.getName())) {
                        keyList.add(key);
                    }
                }
            }

        } while (!(type = type.getSuperclass()).equals(Object.class));
        return keyList;
    }

    /**
     * Mirrors getBase: same native key construction, then a custom setter by name or a direct
     * write.
     */
    @Override
    public <T> void setBase(Key<T> key, TypeReferenceForSDK<T> type, T value) {
        NativeProcessorParameters.Key<T> nativeKey = new NativeProcessorParameters.Key<>(key.getName(), type);

        SetCommand setCommand = sSetCommandMap.get(key.getName());

        if (setCommand != null) {
            setCommand.setValue(this, mNativeParameter, nativeKey, value);
        } else {
            mNativeParameter.set(nativeKey, value);
        }
    }
}
