/*
 * Parses hand-built JSON with the shared Gson from GsonProvider and checks the typed results. It
 * covers message content per type, malformed messages becoming null entries without failing the
 * list, received and sent socket events, message updates resolved against ChatCache, settings
 * defaults with the customization theme, and the wire values of the interaction-state enums. setUp
 * resets shared state before each test, so the ChatCache singleton that
 * resolvesUpdatesAgainstTheCachedMessage fills starts empty every time.
 */
package im.crisp.client.internal.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.TestSupport;
import im.crisp.client.internal.blocks.AnimationBlock;
import im.crisp.client.internal.blocks.Carousel;
import im.crisp.client.internal.blocks.ChoiceField;
import im.crisp.client.internal.blocks.FileField;
import im.crisp.client.internal.blocks.InputField;
import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.blocks.VideoBlock;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatMessage.MessageType;
import im.crisp.client.internal.data.SessionState.Interactions.Feedback;
import im.crisp.client.internal.data.SessionState.Interactions.Game;
import im.crisp.client.internal.data.SessionState.Interactions.Identity;
import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.events.MessageUpdatedEvent;
import im.crisp.client.internal.message.MessageReceived;
import im.crisp.client.internal.message.MessageSent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GsonProviderTest {

    private final Gson gson = GsonProvider.getGson();

    /**
     * Builds one message JSON string. The timestamp is 1700000000000 plus the fingerprint, and the
     * user ID is from plus "-1", so fingerprint 1 from "operator" gets timestamp 1700000000001 and
     * user "operator-1". The content argument is spliced in raw, so it must already be valid JSON.
     */
    static String message(long fingerprint, String from, String type, String content) {
        return "{\"fingerprint\":" + fingerprint + ",\"from\":\"" + from + "\",\"origin\":\"chat\","
                + "\"timestamp\":" + (1700000000000L + fingerprint) + ",\"type\":\"" + type + "\","
                + "\"content\":" + content + ",\"user\":{\"user_id\":\"" + from + "-1\","
                + "\"nickname\":\"Ann\",\"type\":\"operator\"}}";
    }

    @Before
    public void setUp() {
        TestSupport.resetAll();
    }

    @Test
    public void parsesEachMessageTypeAndDropsMalformedOnes() {
        // Entries 8 and 9 are malformed on purpose: a number as text content, and the unknown type
        // "sticker". Entry 11 has its content key removed. Entry 12 has a null nickname and an
        // empty avatar object.
        String json = "[" + String.join(",",
                message(1, "operator", "text", "\"Hello\""),
                message(2, "operator", "file", "{\"name\":\"a.png\",\"type\":\"image/png\",\"url\":\"https://files.example/a.png\"}"),
                message(3, "operator", "animation", "{\"url\":\"https://files.example/a.gif\",\"type\":\"image/gif\"}"),
                message(4, "operator", "audio", "{\"type\":\"audio/mpeg\",\"url\":\"https://files.example/a.mp3\",\"duration\":12}"),
                message(5, "operator", "picker", "{\"id\":\"p\",\"text\":\"Pick\",\"choices\":[{\"label\":\"A\",\"value\":\"a\",\"selected\":true}]}"),
                message(6, "operator", "field", "{\"id\":\"f\",\"text\":\"Name\",\"explain\":\"Your name\",\"required\":true}"),
                message(7, "operator", "carousel", "{\"text\":\"Pick one\",\"targets\":[{\"title\":\"T\",\"description\":\"D\",\"actions\":[{\"label\":\"Go\",\"url\":\"https://brand.example/\"}]}]}"),
                message(8, "operator", "text", "42"),
                message(9, "operator", "sticker", "{}"),
                message(10, "user", "text", "\"Hi\""),
                message(11, "operator", "text", "null").replace("\"content\":null,", ""),
                message(12, "operator", "text", "\"Bye\"").replace("\"nickname\":\"Ann\"", "\"nickname\":null,\"avatar\":{}")) + "]";

        // The anonymous TypeToken subclass carries the generic List<ChatMessage> type; a plain
        // class literal can't carry it.
        List<ChatMessage> messages = gson.fromJson(json, new TypeToken<List<ChatMessage>>() {
        }.getType());

        // All twelve slots remain. A message that fails to parse becomes null at its own index; it
        // is not removed, and the whole parse does not fail.
        assertEquals(12, messages.size());
        assertEquals("Hello", ((TextBlock) messages.get(0).getContent()).getText());
        assertTrue(((FileField) messages.get(1).getContent()).isImage());
        assertNotNull(((AnimationBlock) messages.get(2).getContent()).getUrl());
        assertEquals(12, ((VideoBlock) messages.get(3).getContent()).getDuration());
        assertTrue(((ChoiceField) messages.get(4).getContent()).getChoices().get(0).isSelected());
        // A required field with no value is expected to report itself as invalid.
        assertTrue(((InputField) messages.get(5).getContent()).isInvalid());
        assertEquals("Go", ((Carousel) messages.get(6).getContent()).getTargets().get(0).getActions().get(0).getLabel());
        // Index 7 (numeric text content) and index 8 (the unknown type) are the nulls.
        assertNull(messages.get(7));
        assertNull(messages.get(8));
        ChatMessage first = messages.get(0);
        assertEquals(MessageType.TEXT, first.getType());
        // Serializing the message back writes the origin "chat" it was parsed from.
        assertEquals("chat", gson.toJsonTree(first).getAsJsonObject().get("origin").getAsString());
        assertEquals(1700000000001L, first.getTimestamp().getTime());
        assertTrue(first.isFromOperator());
        assertEquals("operator-1", first.getAuthor().getUserId());
        assertTrue(messages.get(9).isFromUser());
        // A text message with no content key is dropped to null.
        assertNull(messages.get(10));
        // A null nickname and an empty avatar object don't make the message fail; the author ID is
        // still read.
        assertEquals("operator-1", messages.get(11).getAuthor().getUserId());
    }

    @Test
    public void parsesReceivedAndSentEventsWithPreviewAndUrnOrigin() {
        // The origin becomes "urn:plugin:bot" and a link preview array is added.
        String received = message(11, "operator", "text", "\"Look\"")
                .replace("\"origin\":\"chat\"", "\"origin\":\"urn:plugin:bot\",\"preview\":[{\"url\":\"https://a.example\",\"title\":\"A\"}]");
        MessageReceived event = gson.fromJson(received, MessageReceived.class);
        // Serialized as ChatMessage, the plugin origin is expected to come out as just "urn",
        // while the preview URL survives.
        assertEquals("urn", gson.toJsonTree(event, ChatMessage.class).getAsJsonObject().get("origin").getAsString());
        assertEquals("https://a.example", gson.toJsonTree(event, ChatMessage.class).getAsJsonObject()
                .getAsJsonArray("preview").get(0).getAsJsonObject().get("url").getAsString());

        MessageSent sent = gson.fromJson(message(12, "user", "text", "\"Hi\""), MessageSent.class);
        assertEquals(12, sent.getFingerprint());
        // A user text message whose content is an object can't be a text block, so the sent event
        // parses to null.
        assertNull(gson.fromJson(message(13, "user", "text", "{}"), MessageSent.class));
    }

    @Test
    public void resolvesUpdatesAgainstTheCachedMessage() {
        // The website, the session and then a field message with fingerprint 20 are stored in the
        // cache before any update is parsed.
        ChatCache cache = ChatCache.getInstance(RuntimeEnvironment.getApplication());
        cache.setWebsite("website-a");
        cache.saveSession(gson.fromJson("{\"session_id\":\"session_1\"}", SessionJoinedEvent.class));
        cache.addMessage(gson.fromJson(message(20, "operator", "field", "{\"id\":\"f\",\"text\":\"Name\",\"explain\":\"x\"}"), ChatMessage.class));

        MessageUpdatedEvent update = gson.fromJson(
                "{\"fingerprint\":20,\"content\":{\"id\":\"f\",\"text\":\"Name\",\"explain\":\"x\",\"value\":\"Bob\"}}",
                MessageUpdatedEvent.class);
        // The update carries only a fingerprint and content. Its content is expected to parse as
        // an InputField, the type of the cached message 20.
        assertEquals("Bob", ((InputField) update.getContent()).getValue());
        // Fingerprint 21 is not in the cache, so the update gives null.
        assertNull(gson.fromJson("{\"fingerprint\":21,\"content\":\"x\"}", MessageUpdatedEvent.class));
        // Message 20 is cached, but a string can't be read as field content, so this also gives
        // null.
        assertNull(gson.fromJson("{\"fingerprint\":20,\"content\":\"not an object\"}", MessageUpdatedEvent.class));
    }

    @Test
    public void settingsGetDefaultsAndTheCustomizationPluginAsTheme() {
        SettingsEvent settings = gson.fromJson("{\"name\":\"Acme\",\"settings\":{},\"plugins\":{\"customization\":"
                + "{\"theme\":{\"colors\":{\"regular\":\"#112233\",\"shade_700\":\"bad\"},\"labels\":{\"header_mode_chat\":\"Talk\"}}}}}",
                SettingsEvent.class);
        // assertSame requires the shared Settings.DEFAULT instance itself for an empty settings
        // object, not an equal copy.
        assertSame(Settings.DEFAULT, settings.settings);
        // "#112233" becomes 0xFF112233 with an opaque alpha. The unparsable "bad" shade becomes
        // null instead of raising an error.
        assertEquals(0xFF112233, (int) settings.getCustomTheme().getColorRegular());
        assertNull(settings.getCustomTheme().getColorShade700());
        assertEquals("Talk", settings.getCustomTheme().getHeaderModeChat());

        // plugins is an array here rather than an object, so no custom theme is read. The key
        // "deep_orange" comes back as "deeporange".
        SettingsEvent plain = gson.fromJson("{\"settings\":{\"color_theme\":\"deep_orange\"},\"plugins\":[]}", SettingsEvent.class);
        assertNull(plain.getCustomTheme());
        assertEquals("deeporange", plain.settings.themeColor.getKey());
        // A missing settings object also yields the shared default.
        assertSame(Settings.DEFAULT, gson.fromJson("{\"name\":\"Bare\"}", SettingsEvent.class).settings);
    }

    @Test
    public void interactionStatesReadAndWriteTheirWireValues() {
        // The wire values mix booleans and strings: Feedback.IGNORE and
        // Identity.PROVIDED_OR_NOT_REQUIRED are written as false, while Game.POSSIBLE is written
        // as "default". Reading works the other way, so JSON false gives
        // Game.ALREADY_PLAYED_OR_DECLINED.
        assertEquals("false", gson.toJson(Feedback.IGNORE));
        assertEquals("\"rate\"", gson.toJson(Feedback.RATE));
        assertEquals(Feedback.SUBMITTED, gson.fromJson("\"submitted\"", Feedback.class));
        assertEquals(Feedback.IGNORE, gson.fromJson("false", Feedback.class));
        assertEquals("\"default\"", gson.toJson(Game.POSSIBLE));
        assertEquals(Game.ALREADY_PLAYED_OR_DECLINED, gson.fromJson("false", Game.class));
        // A JSON null gives a null Game rather than an error.
        assertNull(gson.fromJson("null", Game.class));
        assertEquals("false", gson.toJson(Identity.PROVIDED_OR_NOT_REQUIRED));
        assertEquals(Identity.PHONE, gson.fromJson("\"phone\"", Identity.class));
        assertEquals(Identity.UNDECIDED, gson.fromJson("\"default\"", Identity.class));

        // Any value outside a mapping throws JsonParseException: true for Feedback, an unknown
        // string for Game, an object for Identity.
        assertThrows(JsonParseException.class, () -> gson.fromJson("true", Feedback.class));
        assertThrows(JsonParseException.class, () -> gson.fromJson("\"chess\"", Game.class));
        assertThrows(JsonParseException.class, () -> gson.fromJson("{}", Identity.class));
    }
}
