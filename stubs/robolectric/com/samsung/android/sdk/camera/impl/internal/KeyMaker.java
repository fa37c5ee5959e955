// Stand-in for the device's system jar class of this name (in /system/framework/scamera_sdk_util.jar,
// loaded by name by SDKUtil): makes camera2 keys from a name and a type, and tells whether the
// device knows a key. This device knows the platform's own keys and no vendor keys.
package com.samsung.android.sdk.camera.impl.internal;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.utils.TypeReference;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class KeyMaker {
    private static final int KEY_CHARACTERISTIC = 0;
    private static final int KEY_CAPTURE_REQUEST = 1;

    private KeyMaker() {
    }

    /**
     * args: the key name, its value type (a java.lang.reflect.Type) and the kind of key (0
     * characteristics, 1 capture request, 2 capture result).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object createKey(int version, Object[] args) {
        String name = (String) args[0];
        TypeReference type = TypeReference.createSpecializedTypeReference((Type) args[1]);
        int kind = (Integer) args[2];
        if (kind == KEY_CHARACTERISTIC) {
            return new CameraCharacteristics.Key(name, type);
        } else if (kind == KEY_CAPTURE_REQUEST) {
            return new CaptureRequest.Key(name, type);
        }
        return new CaptureResult.Key(name, type);
    }

    /**
     * args: a camera2 key. True when a public key of the same kind has its name.
     */
    public static boolean isKeyExist(int version, Object[] args) {
        Object key = args[0];
        Class<?> holder = key instanceof CameraCharacteristics.Key ? CameraCharacteristics.class
                : key instanceof CaptureRequest.Key ? CaptureRequest.class : CaptureResult.class;
        String name = key.toString();
        for (Field field : holder.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == key.getClass()) {
                try {
                    if (name.equals(String.valueOf(field.get(null)))) {
                        return true;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return false;
    }
}
