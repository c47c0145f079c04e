/*
 * Makes independent copies of parameter Bundles. deepCopy walks Bundles, lists and primitive or
 * String arrays recursively, and SelectCopy uses it to copy a whole Bundle and then keep only the
 * wanted keys. Values of any other type are passed through as the same object.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.utility;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Copies of parameter objects.
 */
public final class ObjectCopy {

    private ObjectCopy() {
    }

    /**
     * Returns a deep copy of the entries of src whose keys are in keys.
     */
    public static Bundle SelectCopy(Bundle src, Collection<String> keys) {
        // A null source or key set gives an empty Bundle, never null.
        if (src == null || keys == null) {
            return new Bundle();
        }
        // The copy is made first and keys are removed from it afterwards, so src is never changed.
        Bundle dst = (Bundle) deepCopy(src);
        // Walking a HashSet copy of the keys lets dst lose entries without changing the set being
        // walked.
        for (String key : new HashSet<>(dst.keySet())) {
            if (!keys.contains(key)) {
                dst.remove(key);
            }
        }
        return dst;
    }

    /**
     * Deep copy of Bundles, lists and arrays (immutable values are shared).
     */
    @SuppressWarnings("unchecked")
    public static Object deepCopy(Object obj) {
        if (obj instanceof Bundle) {
            // The copy constructor keeps each value's type; nested containers are then replaced
            // by their own copies.
            Bundle dst = new Bundle((Bundle) obj);
            // Entries are replaced while looping, so the loop walks a separate copy of the key
            // set.
            for (String key : new HashSet<>(dst.keySet())) {
                Object value = dst.get(key);
                if (value instanceof Bundle) {
                    dst.putBundle(key, (Bundle) deepCopy(value));
                } else if (value instanceof ArrayList) {
                    // After copying, the element type is judged only by the first element; an
                    // empty list is stored with putParcelableArrayList.
                    ArrayList<Object> list = (ArrayList<Object>) deepCopy(value);
                    if (!list.isEmpty() && list.get(0) instanceof String) {
                        dst.putStringArrayList(key, (ArrayList<String>) (ArrayList<?>) list);
                    } else if (!list.isEmpty() && list.get(0) instanceof Integer) {
                        dst.putIntegerArrayList(key, (ArrayList<Integer>) (ArrayList<?>) list);
                    } else {
                        dst.putParcelableArrayList(key, (ArrayList<Parcelable>) (ArrayList<?>) list);
                    }
                } else if (value instanceof byte[]) {
                    // Cloning an array copies only its slots, which is enough for primitives and
                    // immutable Strings.
                    dst.putByteArray(key, ((byte[]) value).clone());
                } else if (value instanceof int[]) {
                    dst.putIntArray(key, ((int[]) value).clone());
                } else if (value instanceof long[]) {
                    dst.putLongArray(key, ((long[]) value).clone());
                } else if (value instanceof String[]) {
                    dst.putStringArray(key, ((String[]) value).clone());
                }
            }
            return dst;
        } else if (obj instanceof List) {
            // Any List, not only an ArrayList, comes back as a new ArrayList whose elements are
            // each copied.
            List<Object> dst = new ArrayList<>();
            for (Object o : (List<?>) obj) {
                dst.add(deepCopy(o));
            }
            return dst;
        } else if (obj instanceof byte[]) {
            return ((byte[]) obj).clone();
        } else if (obj instanceof int[]) {
            return ((int[]) obj).clone();
        } else if (obj instanceof long[]) {
            return ((long[]) obj).clone();
        } else if (obj instanceof String[]) {
            return ((String[]) obj).clone();
        }
        // Anything else, including null and Parcelables, is returned as the same object.
        return obj;
    }
}
