// Stand-in for the phone's camera description lists (the platform's CameraCharacteristics key
// lists): a key is listed when the camera's available-keys list names it, and for getKeys() when
// it also has a value. (Robolectric's own path for these lists fails on CameraCharacteristics.)
package standin;

import android.hardware.camera2.CameraCharacteristics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(CameraCharacteristics.class)
public class StandInCameraCharacteristics extends ShadowCameraCharacteristics {

    @RealObject
    private CameraCharacteristics mCharacteristics;

    @Implementation
    protected List<CameraCharacteristics.Key<?>> getKeys() {
        Object keyClass = CameraCharacteristics.Key.class;
        @SuppressWarnings("unchecked")
        Class<CameraCharacteristics.Key<?>> typedKeyClass = (Class<CameraCharacteristics.Key<?>>) keyClass;
        return keys(CameraCharacteristics.class, typedKeyClass, true,
                mCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CHARACTERISTICS_KEYS));
    }

    @Implementation
    protected <TKey> List<TKey> getAvailableKeyList(Class<?> metadataClass, Class<TKey> keyClass, int[] filterTags,
            boolean includeSynthetic) {
        // includeSynthetic is ignored and a null filterTags throws here; the platform lists every
        // key for null and adds synthetic keys when asked.
        return keys(metadataClass, keyClass, false, filterTags);
    }

    /** The public static keys of type whose tag is in tags (and, if asked, that have a value here). */
    @SuppressWarnings("unchecked")
    private <TKey> List<TKey> keys(Class<?> type, Class<TKey> keyClass, boolean withValue, int[] tags) {
        List<TKey> keys = new ArrayList<TKey>();
        for (Field field : type.getDeclaredFields()) {
            if (!field.getType().isAssignableFrom(keyClass) || !Modifier.isStatic(field.getModifiers())
                    || !Modifier.isPublic(field.getModifiers())) {
                continue;
            }
            try {
                TKey key = keyClass.cast(field.get(null));
                int tag = CameraStandIn.tag((String) keyClass.getMethod("getName").invoke(key));
                boolean listed = false;
                for (int listedTag : tags) {
                    listed |= (listedTag == tag);
                }
                if (listed && (!withValue || mCharacteristics.get((CameraCharacteristics.Key<Object>) key) != null)) {
                    keys.add(key);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return Collections.unmodifiableList(keys);
    }
}
