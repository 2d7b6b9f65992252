/*
 * Parses message:sent event payloads: the inherited ChatMessageDeserializer logic reads the shared
 * message fields, and createMessage wraps them in a MessageSent. No delivery or display flags are
 * read afterwards, unlike in the ChatMessage adapter.
 */
package im.crisp.client.internal.serialization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.message.MessageSent;
import im.crisp.client.internal.preview.MessagePreview;

import java.util.Date;
import java.util.List;

/**
 * MessageSent deserializer.
 */
public final class MessageSentAdapter extends ChatMessageDeserializer<MessageSent> {
  /**
   * logPrefix belongs to the base class; it holds the event name so this adapter's log output
   * stays separate from the other message adapters.
   */
  public MessageSentAdapter() {
    super.logPrefix = "message:sent";
  }

  /**
   * Builds the event from the fields parsed by the base deserializer. MessageSent takes all of
   * them.
   */
  @Override
  protected MessageSent createMessage(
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
    // Arguments follow the constructor's declared parameter order.
    return new MessageSent(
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
