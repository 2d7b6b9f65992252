package im.crisp.client.internal.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.request.MessageSendRequest;

/**
 * Complementary adapter for {@code MessageSendRequest}.
 */
public final class ChatMessageAdapter2 extends TransientFieldFactory<MessageSendRequest> {
    ChatMessageAdapter2() {
        super(MessageSendRequest.class);
    }

    /**
     * Custom write logic for serializing the content of text messages.
     *
     * @param write MessageSendRequest object that contains content to be serialized.
     * @param read  Target JSON with additional injected content block.
     */
    @Override
    protected void writeTransient(MessageSendRequest write, JsonElement read) {
        // Text content is written as a bare string under content, the shape the message
        // deserializers expect for TEXT. The cast assumes a TEXT request always holds a TextBlock.
        if (write.getType() == ChatMessage.MessageType.TEXT) {
            read.getAsJsonObject().add("content", new JsonPrimitive(((TextBlock) write.getContent()).getText()));
        }
    }

    @Override
    protected void readTransient(JsonElement read, MessageSendRequest write) {
    }
}
