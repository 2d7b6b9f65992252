/*
 * Immutable pairing of a message fingerprint with the content block that replaces that message's
 * content.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import im.crisp.client.internal.blocks.MessageBlock;

/**
 * Payload of the message:updated event: the new content of a message already cached.
 */
public final class MessageUpdatedEvent {

    /**
     * This is the same identifier as ChatMessage.getFingerprint, and it is the key to match on.
     */
    private final long fingerprint;
    @NonNull
    private final MessageBlock content;

    public MessageUpdatedEvent(long fingerprint, @NonNull MessageBlock content) {
        this.fingerprint = fingerprint;
        this.content = content;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    @NonNull
    public MessageBlock getContent() {
        return content;
    }
}
