/*
 * Plugs into TransientFieldFactory for MessageSendRequest. writeTransient receives the request
 * together with its JSON element, and here it replaces the content member for text messages only.
 * Requests of every other type keep their default form.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.request.MessageSendRequest;

/**
 * Complementary adapter for {@code MessageSendRequest}.
 */
public final class MessageSendRequestAdapter extends TransientFieldFactory<MessageSendRequest> {
    /**
     * Package-private, so only the serialization package creates it.
     */
    MessageSendRequestAdapter() {
        super(MessageSendRequest.class);
    }

    /**
     * Custom write logic for serializing the content of text messages.
     *
     * @param request MessageSendRequest object that contains content to be serialized.
     * @param json    Target JSON with additional injected content block.
     */
    @Override
    protected void writeTransient(MessageSendRequest request, JsonElement json) {
        // Text content is written as a bare string under content, the shape the message
        // deserializers expect for TEXT. The cast assumes a TEXT request always holds a TextBlock.
        if (request.getType() == ChatMessage.MessageType.TEXT) {
            // JsonObject.add replaces any content member already present, so a TextBlock holding
            // "hi" ends up as "content": "hi".
            json.getAsJsonObject().add("content", new JsonPrimitive(((TextBlock) request.getContent()).getText()));
        }
    }

    @Override
    protected void readTransient(JsonElement json, MessageSendRequest request) {
    }
}
