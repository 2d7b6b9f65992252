/*
 * Reads cached object graphs and swaps each JsonForm for the object it describes. JsonForm stores
 * the target class together with Gson JSON text, both of which are Serializable. The stream calls
 * resolveObject on every object as it is read, so nested values are replaced in place.
 */
package im.crisp.client.internal.util;

import androidx.annotation.NonNull;

import im.crisp.client.internal.serialization.GsonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Reads what the cache wrote with ObjectOutputStream. Objects whose content is not Serializable
 * are written as a {@link JsonForm} (through their writeReplace) and turned back into themselves
 * here; malformed JSON throws JsonParseException.
 */
public final class ObjectStreamReader extends ObjectInputStream {

    public ObjectStreamReader(@NonNull InputStream in) throws IOException {
        super(in);
        // Without this call, resolveObject is never invoked and readers would get raw JsonForm
        // instances back.
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) {
        return obj instanceof JsonForm ? ((JsonForm) obj).toObject() : obj;
    }

    /**
     * An object as the JSON of the Gson that keeps transient fields.
     */
    public static final class JsonForm implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Stored next to the JSON because fromJson needs the concrete class to rebuild the value.
         */
        private final Class<?> type;
        private final String json;

        public JsonForm(@NonNull Class<?> type, @NonNull Object value) {
            this.type = type;
            // The JSON is produced at construction time, so later changes to value are not
            // captured.
            this.json = GsonProvider.getGsonKeepTransient().toJson(value, type);
        }

        /**
         * Private, so only the enclosing reader's resolveObject turns a form back into its object.
         */
        private Object toObject() {
            return GsonProvider.getGsonKeepTransient().fromJson(json, type);
        }
    }
}
