/*
 * Converts the identity interaction state to and from JSON: UNDECIDED, EMAIL and PHONE are the
 * strings "default", "email" and "phone", and PROVIDED_OR_NOT_REQUIRED is the boolean false.
 * Parsing accepts only those four values and throws JsonParseException on anything else.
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
 * {@link SessionState.Interactions.Identity} serializer.
 */
public final class IdentityAdapter implements JsonSerializer<SessionState.Interactions.Identity>,
  JsonDeserializer<SessionState.Interactions.Identity> {
  private static final String DEFAULT_KEY = "default";
  private static final String EMAIL_KEY = "email";
  private static final String PHONE_KEY = "phone";

  @Override
  public JsonElement serialize(SessionState.Interactions.Identity src, Type typeOfSrc, JsonSerializationContext context) {
    switch (src) {
      case UNDECIDED:
        return new JsonPrimitive(DEFAULT_KEY);
      case EMAIL:
        return new JsonPrimitive(EMAIL_KEY);
      case PHONE:
        return new JsonPrimitive(PHONE_KEY);
      case PROVIDED_OR_NOT_REQUIRED:
        return new JsonPrimitive(Boolean.FALSE);
    }
    // Reached only by a constant not matched above, and written as JSON null.
    return JsonNull.INSTANCE;
  }

  @Override
  public SessionState.Interactions.Identity deserialize(
    JsonElement json,
    Type typeOfT,
    JsonDeserializationContext context
  ) throws JsonParseException {
    // Names the element's class, not its value.
    String exceptionExpected = "identity field: expected false boolean or String, found " + json.getClass();
    try {
      // JSON null, objects and arrays are not primitives and throw IllegalStateException here, so
      // unlike the game adapter, a null identity is an error.
      JsonPrimitive primitive = json.getAsJsonPrimitive();
      if (primitive.isBoolean()) {
        // A true boolean has no matching state and drops to the final throw.
        if (!json.getAsBoolean()) {
          return SessionState.Interactions.Identity.PROVIDED_OR_NOT_REQUIRED;
        }
      } else if (primitive.isString()) {
        // Matching is exact and case-sensitive: "email" gives EMAIL while "Email" is rejected.
        switch (json.getAsString()) {
          case DEFAULT_KEY:
            return SessionState.Interactions.Identity.UNDECIDED;
          case EMAIL_KEY:
            return SessionState.Interactions.Identity.EMAIL;
          case PHONE_KEY:
            return SessionState.Interactions.Identity.PHONE;
        }
      }
    } catch (IllegalStateException exc) {
      throw new JsonParseException(exc);
    }
    throw new JsonParseException(exceptionExpected);
  }
}
