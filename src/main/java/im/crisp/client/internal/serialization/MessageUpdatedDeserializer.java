/*
 * Builds a MessageUpdatedEvent from a 'message:updated' payload, which carries only a fingerprint
 * and new content. The fingerprint is looked up in ChatCache, and the cached message's type, not
 * anything in the payload, decides how the content is parsed. An update that arrives before its
 * message is cached is dropped. Every failure path logs and returns null instead of throwing.
 */
package im.crisp.client.internal.serialization;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatMessage.MessageType;
import im.crisp.client.internal.events.MessageUpdatedEvent;

import java.lang.reflect.Type;

/**
 * Deserialize the 'message:updated' event.
 */
public final class MessageUpdatedDeserializer implements JsonDeserializer<MessageUpdatedEvent> {
    @Override
    public MessageUpdatedEvent deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        try {
            JsonObject object = json.getAsJsonObject();
            long fingerprint = object.getAsJsonPrimitive("fingerprint").getAsLong();

            // Uses peekInstance, so a cache must already be set up when this runs.
            ChatMessage correspondingMessage = ChatCache.peekInstance().getMessage(fingerprint);
            if (correspondingMessage == null) {
                Log.e("Crisp",
                        "message:updated: message with fingerprint " + fingerprint + " not found, ignoring...");
                return null;
            }
            // The payload has no type field, so the original message's type is reused; an update
            // cannot change a message's kind.
            MessageType type = correspondingMessage.getType();
            Class contentClass = MessageType.TYPE_TO_CLASS.get(type);
            if (contentClass == null) {
                Log.e("Crisp",
                        "message:updated: type field - expected one of [text, file, animation, audio, picker, field, carousel] found " + type + ", ignoring...");
                return null;
            }
            JsonElement contentJson = object.get("content");
            MessageBlock content = null;
            // Text content must be a bare JSON string. Anything else, for example the number 5,
            // leaves content null and falls through to return null without logging.
            if (type == MessageType.TEXT) {
                if (contentJson.isJsonPrimitive() && contentJson.getAsJsonPrimitive().isString()) {
                    String contentText = contentJson.getAsString();
                    content = new TextBlock(contentText);
                }
            } else {
                // A non-object content here makes getAsJsonObject throw IllegalStateException,
                // which is caught below and logged.
                content = context.deserialize(contentJson.getAsJsonObject(), contentClass);
            }
            if (content != null) {
                return new MessageUpdatedEvent(fingerprint, content);
            }
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException ex) {
            // Some of these exceptions carry no message, so a generic one is used for the log
            // line.
            String message = ex.getLocalizedMessage();
            if (message == null) {
                message = "Error while parsing message";
            }
            Log.e("Crisp",
                    "message:updated: " + json + "\n" + message + " ignoring...");
        } catch (JsonParseException ex) {
            String message = ex.getLocalizedMessage();
            if (message == null) {
                message = "Error while parsing message";
            }
            Log.e("Crisp",
                    "message:updated: " + json + "\n" + message + " ignoring...");
        }
        // Reached after a logged exception or when no content block could be built.
        return null;
    }
}
