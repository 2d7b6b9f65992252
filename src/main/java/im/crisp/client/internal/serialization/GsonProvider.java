/*
 * Builds the shared Gson instances for this client's JSON. Each has the same custom adapters and
 * factories; they differ only in which fields are skipped and whether output is indented. Callers
 * pick an instance through the static getters.
 */
package im.crisp.client.internal.serialization;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.message.MessageReceived;
import im.crisp.client.internal.message.MessageSent;
import im.crisp.client.internal.events.MessageUpdatedEvent;

import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Gson instance provider.
 */
public final class GsonProvider {
  /**
   * Gson consults later registrations first, so the ChatMessage transient factory sits in front of
   * ChatMessageAdapter and reaches it through getDelegateAdapter.
   */
  private static final GsonBuilder baseBuilder = new GsonBuilder()
    .registerTypeAdapter(ChatMessage.class, new ChatMessageAdapter())
    .registerTypeAdapter(Date.class, new DateAdapter())
    .registerTypeAdapter(SessionState.Interactions.Game.class, new GameAdapter())
    .registerTypeAdapter(SessionState.Interactions.Feedback.class, new FeedbackAdapter())
    .registerTypeAdapter(SessionState.Interactions.Identity.class, new IdentityAdapter())
    .registerTypeAdapter(MessageReceived.class, new MessageReceivedAdapter())
    .registerTypeAdapter(MessageSent.class, new MessageSentAdapter())
    .registerTypeAdapter(MessageUpdatedEvent.class, new MessageUpdatedDeserializer())
    .registerTypeAdapter(ChatMessage.MessageOrigin.class, new MessageOriginAdapter())
    .registerTypeAdapter(MessageAuthor.class, new UserDeserializer())
    .registerTypeAdapter(Uri.class, new UriAdapter())
    .registerTypeAdapterFactory(new MessageSendRequestAdapter())
    .registerTypeAdapterFactory(new ChatMessageTransientFactory())
    .registerTypeAdapterFactory(new SettingsEventAdapter());
  /**
   * The builder is shared and changed in place. Each create() takes the settings the builder has
   * at that moment, and each excludeFieldsWithModifiers call replaces the previous modifier set.
   */
  private static final Gson gson = baseBuilder.excludeFieldsWithModifiers(
    Modifier.STATIC,
    Modifier.TRANSIENT
  ).create();
  /**
   * Skips only static fields, so transient ones are serialized and parsed too.
   */
  private static final Gson gsonKeepTransient = baseBuilder.excludeFieldsWithModifiers(Modifier.STATIC).create();
  private static final Gson gsonPretty = baseBuilder.excludeFieldsWithModifiers(
    Modifier.STATIC,
    Modifier.TRANSIENT
  ).setPrettyPrinting().create();

  public static Gson getGson() {
    return gson;
  }

  public static Gson getGsonKeepTransient() {
    return gsonKeepTransient;
  }

  public static Gson getGsonPretty() {
    return gsonPretty;
  }
}
