/*
 * Writes an origin as its value string. Reading checks the URN prefix first, so any value that
 * starts with URN's value and a colon becomes URN. Otherwise it looks for an origin whose value
 * equals the string exactly, and throws JsonParseException when none does.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.ChatMessage.MessageOrigin;

import java.lang.reflect.Type;

/**
 * "chat" and "email" are read by name, and every "urn:..." origin as URN.
 */
final class MessageOriginAdapter implements JsonSerializer<MessageOrigin>, JsonDeserializer<MessageOrigin> {

    @Override
    public JsonElement serialize(MessageOrigin src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }

    @Override
    public MessageOrigin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A JSON object or array is read as an empty string, which can never carry the URN prefix.
        String value = json.isJsonPrimitive() ? json.getAsString() : "";
        if (value.startsWith(MessageOrigin.URN.getValue() + ":")) {
            return MessageOrigin.URN;
        }
        for (MessageOrigin origin : MessageOrigin.values()) {
            if (origin.getValue().equals(value)) {
                return origin;
            }
        }
        throw new JsonParseException("origin field: unknown origin " + json);
    }
}
