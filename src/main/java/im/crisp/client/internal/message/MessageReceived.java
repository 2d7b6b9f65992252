/*
 * Adds no state or behaviour to ChatMessage, so every field lives in the parent; the subclass lets
 * a received message be told apart from a sent one by its type alone.
 */
package im.crisp.client.internal.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.preview.MessagePreview;

import java.util.Date;
import java.util.List;

/**
 * Payload of the message:received event.
 */
public final class MessageReceived extends ChatMessage {

    /**
     * Passes every argument through in the same order, so any change to ChatMessage's constructor
     * must be mirrored here.
     */
    public MessageReceived(@NonNull MessageBlock content, long fingerprint, @NonNull From from, boolean me,
              @NonNull MessageOrigin origin, @Nullable List<MessagePreview> preview,
              @NonNull Date timestamp, @NonNull MessageType type, boolean read,
              @Nullable MessageAuthor user, boolean removed) {
        super(content, fingerprint, from, me, origin, preview, timestamp, type, read, user, removed);
    }
}
