/*
 * Turns a ChatMessage JSON object into a ChatMessage in two passes. First, the inherited
 * deserializer builds the message from its stored fields through createMessage. Then this class
 * reads the local delivery and display flags from the same object. The second pass runs only when
 * the first returned a message, and its failures are logged, not thrown, so a malformed flag never
 * discards an otherwise usable message.
 */
package im.crisp.client.internal.serialization;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.preview.MessagePreview;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * ChatMessage deserializer.
 */
public final class ChatMessageAdapter extends ChatMessageDeserializer<ChatMessage> {
  public ChatMessageAdapter() {
    // Labels this adapter's warnings as coming from ChatMessage parsing.
    super.logPrefix = ChatMessage.class.getSimpleName();
  }

  @Override
  public ChatMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    ChatMessage message = super.deserialize(json, typeOfT, context);
    if (message != null) {
      try {
        JsonObject obj = json.getAsJsonObject();
        Date sendTimestamp = null;
        // A sendTimestamp that is absent or JSON null leaves the timestamp from the first pass in
        // place. Otherwise it is parsed through the context, so the Date adapter registered on the
        // Gson instance handles it.
        JsonElement sendTimestampElement = obj.has("sendTimestamp") ? obj.get("sendTimestamp") : null;
        if (sendTimestampElement != null && !sendTimestampElement.isJsonNull()) {
          sendTimestamp = context.deserialize(sendTimestampElement.getAsJsonPrimitive(), Date.class);
        }
        // Each flag defaults to false when its key is missing, so {"delivering": true} gives
        // delivering true and the other four false.
        boolean delivering = obj.has("delivering") && obj.getAsJsonPrimitive("delivering").getAsBoolean();
        boolean deliveryFailed = obj.has("deliveryFailed") && obj.getAsJsonPrimitive("deliveryFailed").getAsBoolean();
        boolean isFirstMessageStreak = obj.has("isFirstMessageStreak") && obj.getAsJsonPrimitive("isFirstMessageStreak").getAsBoolean();
        boolean isLastMessageStreak = obj.has("isLastMessageStreak") && obj.getAsJsonPrimitive("isLastMessageStreak").getAsBoolean();
        boolean displayReadMark = obj.has("displayReadMark") && obj.getAsJsonPrimitive("displayReadMark").getAsBoolean();

        // Every value is parsed before any setter runs, so a parse failure leaves the message
        // exactly as the first pass built it.
        message.setTimestamp(sendTimestamp != null ? sendTimestamp : message.getTimestamp());
        message.setDelivering(delivering);
        message.setDeliveryFailed(deliveryFailed);
        message.setFirstMessageStreak(isFirstMessageStreak);
        message.setLastMessageStreak(isLastMessageStreak);
        message.setDisplayReadMark(displayReadMark);
      } catch (IllegalStateException | JsonParseException exc) {
        Log.w(
          "Crisp",
          super.logPrefix + ": " + json + "\n" + (exc.getLocalizedMessage() == null ? "Error while parsing transient fields of message" : exc.getLocalizedMessage()) + " ignoring..."
        );
      }
    }
    return message;
  }

  /**
   * Hook for the base deserializer: passes each parsed field straight to the ChatMessage
   * constructor, in the same order.
   */
  @Override
  protected ChatMessage createMessage(
    @NonNull final MessageBlock content,
    final long fingerprint,
    @NonNull final ChatMessage.From from,
    final boolean me,
    @NonNull final ChatMessage.MessageOrigin origin,
    final @Nullable List<MessagePreview> preview,
    @NonNull final Date timestamp,
    @NonNull final ChatMessage.MessageType type,
    final boolean read,
    final @Nullable MessageAuthor user,
    final boolean removed
  ) {
    return new ChatMessage(
      content,
      fingerprint,
      from,
      me,
      origin,
      preview,
      timestamp,
      type,
      read,
      user,
      removed
    );
  }
}
