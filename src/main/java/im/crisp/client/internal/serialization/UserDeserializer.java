/*
 * Turns a JSON user object into a MessageAuthor, or null when no author can be identified. Each of
 * the four keys is read only when it is a JSON string; any other shape, missing key or JSON null
 * becomes null, so bad fields never throw. The type string goes through the context to become an
 * AuthorType, and the avatar is parsed as a URL. An author needs a user_id, or else a website
 * type.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.data.MessageAuthor.AuthorType;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Transform a valid JSON segment according to {@link com.google.gson.JsonDeserializer} syntax
 * into a {@link im.crisp.client.internal.data.MessageAuthor} object.
 */
public final class UserDeserializer implements JsonDeserializer<MessageAuthor> {
    /**
     * JSON key identifying the user ID.
     */
    private static final String USER_ID_KEY = "user_id";
    /**
     * JSON key identifying the user type.
     */
    private static final String TYPE_KEY = "type";
    /**
     * JSON key identifying the user nickname.
     */
    private static final String NICKNAME_KEY = "nickname";
    /**
     * JSON key identifying the user avatar.
     */
    private static final String AVATAR_KEY = "avatar";

    @Override
    public MessageAuthor deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        MessageAuthor result = null;
        if (json.isJsonObject()) {
            JsonObject userSpecs = json.getAsJsonObject();
            // instanceof is false for a missing key, a JSON null, an array or an object, which
            // keeps getAsJsonPrimitive from failing on those shapes.
            JsonPrimitive userIdPrimitive = userSpecs.get(USER_ID_KEY) instanceof JsonPrimitive ? userSpecs.getAsJsonPrimitive(USER_ID_KEY) : null;
            // A numeric id such as 42 is a primitive but not a string, so userId stays null.
            String userId = (userIdPrimitive != null && userIdPrimitive.isString()) ? userIdPrimitive.getAsString() : null;
            JsonPrimitive typePrimitive = userSpecs.get(TYPE_KEY) instanceof JsonPrimitive ? userSpecs.getAsJsonPrimitive(TYPE_KEY) : null;
            String type = (typePrimitive != null && typePrimitive.isString()) ? typePrimitive.getAsString() : null;
            AuthorType authorType = (type != null) ? context.deserialize(typePrimitive, MessageAuthor.AuthorType.class) : null;
            JsonPrimitive nicknamePrimitive = userSpecs.get(NICKNAME_KEY) instanceof JsonPrimitive ? userSpecs.getAsJsonPrimitive(NICKNAME_KEY) : null;
            String nickname = (nicknamePrimitive != null && nicknamePrimitive.isString()) ? nicknamePrimitive.getAsString() : null;
            JsonPrimitive avatarPrimitive = userSpecs.get(AVATAR_KEY) instanceof JsonPrimitive ? userSpecs.getAsJsonPrimitive(AVATAR_KEY) : null;
            String avatarRaw = (avatarPrimitive != null && avatarPrimitive.isString()) ? avatarPrimitive.getAsString() : null;
            URL avatar;
            try {
                // A malformed avatar such as "not a url" drops only the avatar; the author is
                // still built.
                avatar = (avatarRaw != null) ? new URL(avatarRaw) : null;
            } catch (MalformedURLException ignored) {
                avatar = null;
            }
            // Example: {"user_id":"u1"} gives an author with null nickname, type and avatar.
            if (userId != null) {
                result = new MessageAuthor(userId, nickname, authorType, avatar);
            } else if (AuthorType.WEBSITE.equals(authorType)) {
                result = new MessageAuthor(authorType, nickname, avatar);
            }
        }
        return result;
    }
}
