/*
 * Writes a Date as its epoch milliseconds and reads it back the same way, so 1500 becomes a Date
 * 1.5 seconds after the epoch.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Dates travel as milliseconds since the epoch.
 */
final class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A non-primitive fails getAsJsonPrimitive with IllegalStateException, and text such as
        // "abc" fails getAsLong with NumberFormatException; both become a JsonParseException that
        // names the bad value.
        try {
            return new Date(json.getAsJsonPrimitive().getAsLong());
        } catch (IllegalStateException | NumberFormatException exc) {
            throw new JsonParseException("date: expected milliseconds, found " + json, exc);
        }
    }
}
