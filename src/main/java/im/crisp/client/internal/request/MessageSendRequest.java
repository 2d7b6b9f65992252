/*
 * Copies type, content, fingerprint and timestamp from a ChatMessage once, at construction, into
 * the fields Gson writes. Later reassignments on the message do not reach the request, though the
 * content field refers to the same block object. MessageSendRequestAdapter reads getType and
 * getContent to rewrite text content.
 */
package im.crisp.client.internal.request;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.data.ChatMessage;

import java.util.Date;

/**
 * A message the visitor sends (message:send); text content goes out as a bare string.
 */
public final class MessageSendRequest {

    @SerializedName("type")
    private final ChatMessage.MessageType type;

    @SerializedName("content")
    private final MessageBlock content;

    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("timestamp")
    private final Date timestamp;

    public MessageSendRequest(@NonNull ChatMessage message) {
        this.type = message.getType();
        this.content = message.getContent();
        this.fingerprint = message.getFingerprint();
        this.timestamp = message.getTimestamp();
    }

    @NonNull
    public ChatMessage.MessageType getType() {
        return type;
    }

    @NonNull
    public MessageBlock getContent() {
        return content;
    }
}
