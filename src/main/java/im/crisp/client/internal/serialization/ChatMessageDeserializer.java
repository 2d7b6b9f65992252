package im.crisp.client.internal.serialization;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatMessage.MessageOrigin;
import im.crisp.client.internal.data.ChatMessage.MessageType;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.preview.MessagePreview;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Transform a ChatMessage Json object into an object of type T
 */
abstract class ChatMessageDeserializer<T> implements JsonDeserializer<T>  {
    /**
     * Logging prefix
     */
    @NonNull
    protected String logPrefix;

    /**
     * Returns null instead of throwing when the type has no content class, the content has the
     * wrong shape or parsing fails. A bad message is dropped rather than aborting the enclosing
     * parse. Subclasses choose the result type through createMessage.
     */
    public T deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {
        try {
            JsonObject object = json.getAsJsonObject();
            // fingerprint, from, origin, timestamp and type are read without a presence check; the
            // flags below are optional.
            long fingerprint = object.getAsJsonPrimitive("fingerprint").getAsLong();
            ChatMessage.From from = context.deserialize(object.getAsJsonPrimitive("from"), ChatMessage.From.class);
            // Absent is_me, read and removed all default to false.
            boolean me = object.has("is_me") && object.getAsJsonPrimitive("is_me").getAsBoolean();
            MessageOrigin origin = context.deserialize(object.getAsJsonPrimitive("origin"), MessageOrigin.class);
            List<MessagePreview> preview = null;
            // preview stays null when the key is missing or explicitly null.
            if (object.has("preview") && !object.get("preview").isJsonNull()) {
                preview = context.deserialize(object.getAsJsonArray("preview"), ChatMessage.PREVIEW_LIST_TYPE);
            }
            boolean read = object.has("read") && object.getAsJsonPrimitive("read").getAsBoolean();
            Date timestamp = context.deserialize(object.getAsJsonPrimitive("timestamp"), Date.class);
            MessageAuthor user = context.deserialize(object.getAsJsonObject("user"), MessageAuthor.class);
            boolean removed = object.has("removed") && object.getAsJsonPrimitive("removed").getAsBoolean();
            MessageType type = context.deserialize(object.getAsJsonPrimitive("type"), MessageType.class);
            // A type with no content class drops the whole message.
            Class contentClass = MessageType.TYPE_TO_CLASS.get(type);
            if (contentClass == null) {
                Log.e("Crisp",
                        logPrefix + ": type field - expected one of [text, file, animation, audio, picker, field, carousel] found " + type + ", ignoring...");
                return null;
            }
            JsonElement contentJson = object.has("content") ? object.get("content") : JsonNull.INSTANCE;
            MessageBlock content = null;
            // Text content arrives as a bare JSON string. Any other shape leaves content null, so
            // the message is dropped by the null return at the end.
            if (type == MessageType.TEXT) {
                if (contentJson.isJsonPrimitive() && contentJson.getAsJsonPrimitive().isString()) {
                    String contentText = contentJson.getAsString();
                    content = new TextBlock(contentText);
                }
            } else {
                // Non-text content must be a JSON object; anything else throws
                // IllegalStateException, which is caught below.
                content = context.deserialize(contentJson.getAsJsonObject(), contentClass);
            }
            if (content != null) {
                return createMessage(content, fingerprint, from, me, origin, preview, timestamp, type, read, user, removed);
            }
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException ex) {
            String message = ex.getLocalizedMessage();
            // getLocalizedMessage may be null, so a generic text is logged instead.
            if (message == null) {
                message = "Error while parsing message";
            }
            Log.e("Crisp",
                    logPrefix + ": " + json + "\n" + message + " ignoring...");
        } catch (JsonParseException ex) {
            String message = ex.getLocalizedMessage();
            if (message == null) {
                message = "Error while parsing message";
            }
            Log.e("Crisp",
                    logPrefix + ": " + json + "\n" + message + " ignoring...");
        }
        return null;
    }

    /**
     * Create a message object from received mandatory fields
     *
     * @param content     the content of the message.
     * @param fingerprint message fingerprint.
     * @param from        who sent the message.
     * @param me          whether the message was sent by the current user.
     * @param origin      from where the message was sent.
     * @param preview     a preview for the message, if any
     * @param timestamp   timestamp of the message.
     * @param type        the type of the message.
     * @param read        if the message was read or not.
     * @param user        the user who sent the message, if any.
     * @param removed     if the message was removed
     * @return the new object with the set content
     */
    protected abstract T createMessage(@NonNull MessageBlock content, long fingerprint, @NonNull ChatMessage.From from, boolean me, @NonNull MessageOrigin origin, @Nullable List<MessagePreview> preview, @NonNull Date timestamp, @NonNull ChatMessage.MessageType type, boolean read, @Nullable MessageAuthor user, boolean removed);
}
