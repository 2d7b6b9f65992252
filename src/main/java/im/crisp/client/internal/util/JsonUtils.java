/*
 * Small helpers that test, merge into and empty Gson JsonObject instances in place.
 */
package im.crisp.client.internal.util;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

final public class JsonUtils {

    public static boolean isEmpty(@NonNull JsonObject jsonObject) {
        return jsonObject.size() == 0;
    }

    // Copies all entries from source into target
    public static void copyAll(@NonNull JsonObject source, @NonNull JsonObject target) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            // A key present in both objects ends up holding the source's value.
            target.add(entry.getKey(), entry.getValue());
        }
    }

    // Removes all entries from a JsonObject
    public static void clear(@NonNull JsonObject jsonObject) {
        // Iterating over a copy of the keys avoids changing the live key set while looping over
        // it, which would throw ConcurrentModificationException.
        for (String key : Set.copyOf(jsonObject.keySet())) {
            jsonObject.remove(key);
        }
    }

}
