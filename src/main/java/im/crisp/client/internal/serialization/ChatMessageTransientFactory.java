/*
 * Plugs ChatMessage into the transient-field step: on writing, a text message's text is put into
 * the JSON under "content"; on parsing, nothing is read back.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.data.ChatMessage;

/**
 * ChatMessage transient fields factory.
 */
public final class ChatMessageTransientFactory extends TransientFieldFactory<ChatMessage> {
  /*default*/ ChatMessageTransientFactory() {
    super(ChatMessage.class);
  }

  @Override
  protected void readTransient(JsonElement json, ChatMessage message) {
  }

  @Override
  protected void writeTransient(ChatMessage message, JsonElement json) {
    if (message.getType() == ChatMessage.MessageType.TEXT) {
      // JsonObject.add replaces any "content" member the delegate already wrote.
      json.getAsJsonObject().add("content", new JsonPrimitive(((TextBlock) message.getContent()).getText()));
    }
  }
}
