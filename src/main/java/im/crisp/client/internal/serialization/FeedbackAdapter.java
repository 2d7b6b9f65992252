/*
 * Converts the feedback interaction state to and from its wire form, where three states are
 * strings and the ignored state is the boolean false. Reading is strict: any other value is
 * rejected with a JsonParseException.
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
 * {@link SessionState.Interactions.Feedback} serializer.
 */
public final class FeedbackAdapter implements JsonSerializer<SessionState.Interactions.Feedback>,
  JsonDeserializer<SessionState.Interactions.Feedback> {
  private static final String DEFAULT_KEY = "default";
  private static final String RATE_KEY = "rate";
  private static final String SUBMITTED_KEY = "submitted";
  /**
   * Written as a boolean, not a string, so IGNORE serializes to false.
   */
  private static final boolean IGNORE_KEY = false;

  @Override
  public JsonElement serialize(SessionState.Interactions.Feedback src, Type typeOfSrc, JsonSerializationContext context) {
    switch (src) {
      case DEFAULT:
        return new JsonPrimitive(DEFAULT_KEY);
      case RATE:
        return new JsonPrimitive(RATE_KEY);
      case SUBMITTED:
        return new JsonPrimitive(SUBMITTED_KEY);
      case IGNORE:
        return new JsonPrimitive(IGNORE_KEY);
    }
    // Reached only by a constant not matched above.
    return JsonNull.INSTANCE;
  }

  @Override
  public SessionState.Interactions.Feedback deserialize(
    JsonElement json,
    Type typeOfT,
    JsonDeserializationContext context
  ) throws JsonParseException {
    // Built up front; it names the element's class, such as JsonPrimitive, not the value.
    String exceptionExpected = "feedback field: expected false boolean or String, found " + json.getClass();
    try {
      // Non-primitives, including JSON null, make this throw IllegalStateException, which is
      // rethrown below as JsonParseException.
      JsonPrimitive primitive = json.getAsJsonPrimitive();
      if (primitive.isBoolean()) {
        // true has no state and falls through to the final throw, as do unknown strings and
        // numbers; for example "rate" gives RATE but "RATE" is rejected.
        if (!json.getAsBoolean()) {
          return SessionState.Interactions.Feedback.IGNORE;
        }
      } else if (primitive.isString()) {
        switch (json.getAsString()) {
          case DEFAULT_KEY:
            return SessionState.Interactions.Feedback.DEFAULT;
          case RATE_KEY:
            return SessionState.Interactions.Feedback.RATE;
          case SUBMITTED_KEY:
            return SessionState.Interactions.Feedback.SUBMITTED;
        }
      }
    } catch (IllegalStateException exc) {
      throw new JsonParseException(exc);
    }
    throw new JsonParseException(exceptionExpected);
  }
}
