/*
 * Converts the game interaction state to and from JSON: POSSIBLE is the string "default",
 * ALREADY_PLAYED_OR_DECLINED is false, and JSON null reads back as no state. Any other input fails
 * with JsonParseException.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.SessionState;

import java.lang.reflect.Type;

/**
 * {@link SessionState.Interactions.Game} serializer.
 */
public final class GameAdapter implements JsonSerializer<SessionState.Interactions.Game>,
  JsonDeserializer<SessionState.Interactions.Game> {
  private static final String DEFAULT_KEY = "default";

  @Override
  public JsonElement serialize(SessionState.Interactions.Game src, Type typeOfSrc, JsonSerializationContext context) {
    switch (src) {
      case POSSIBLE:
        return new JsonPrimitive(DEFAULT_KEY);
      case ALREADY_PLAYED_OR_DECLINED:
        return new JsonPrimitive(Boolean.FALSE);
    }
    // Any constant not matched above is written as JSON null.
    return JsonNull.INSTANCE;
  }

  @Override
  public SessionState.Interactions.Game deserialize(
    JsonElement json,
    Type typeOfT,
    JsonDeserializationContext context
  ) throws JsonParseException {
    // Checked first because getAsJsonPrimitive would throw on JSON null. Unlike the feedback and
    // identity adapters, here null is a valid input that maps to no state.
    if (json.isJsonNull()) {
      return null;
    }
    String exceptionExpected = "game field: expected false boolean, default String or null, found " + json.getClass();
    try {
      JsonPrimitive primitive = json.getAsJsonPrimitive();
      if (primitive.isBoolean()) {
        // Only false is accepted; true falls through to the throw, as does any string other than
        // "default".
        if (!json.getAsBoolean()) {
          return SessionState.Interactions.Game.ALREADY_PLAYED_OR_DECLINED;
        }
      } else if (primitive.isString()) {
        if (DEFAULT_KEY.equals(json.getAsString())) {
          return SessionState.Interactions.Game.POSSIBLE;
        }
      }
    } catch (IllegalStateException exc) {
      throw new JsonParseException(exc);
    }
    throw new JsonParseException(exceptionExpected);
  }
}
