/*
 * Tests the public Crisp calls and the internal singletons behind them (ClientManager, ChatCache,
 * CrispController, Dispatcher) against the backend started by TestSupport. setUp resets all shared
 * state before each test and starts the backend. It also installs a ClientManager listener that
 * appends one line per callback to the screen list, so tests can assert on what the host app was
 * told. Most tests follow the same order: configure a website, buffer visitor data, start the
 * chat, then compare what TestSupport.session() reports for the joined session. Waits go through
 * await on the cache or the session rather than on fixed sleeps.
 */
package im.crisp.client;

import static im.crisp.client.TestSupport.await;
import static im.crisp.client.TestSupport.operator;
import static im.crisp.client.TestSupport.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.blocks.InputField;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.core.Dispatcher;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.manager.ClientManager;
import im.crisp.client.internal.model.HelpdeskArticle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class CrispTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Callback log in arrival order, holding entries such as "received <fingerprint>", "search" or
     * "article <id>"; tests compare whole entries or positions in it.
     */
    private final List<String> screen = new ArrayList<>();
    /**
     * Kept so a test can cut the live connections and watch the client rejoin.
     */
    private Backend backend;

    @Before
    public void setUp() {
        TestSupport.resetAll();
        backend = TestSupport.backend();
        ClientManager.getInstance().setListener(new ClientManager.Listener() {
            @Override
            public void onMessageReceived(ChatMessage message) {
                screen.add("received " + message.getFingerprint());
            }

            @Override
            public void onSearchHelpdesk() {
                screen.add("search");
            }

            @Override
            public void onOpenArticle(HelpdeskArticle.Params article) {
                screen.add("article " + article.getArticleId());
            }
        });
    }

    /**
     * Looked up on every call rather than stored, so a test always sees the instance that exists
     * at that moment, for example after TestSupport.resetCache().
     */
    private ChatCache cache() {
        return ChatCache.peekInstance();
    }

    @Test
    public void configureJoinsTheWebsiteWithItsToken() {
        Crisp.configure(context, "website-acme");
        Crisp.setTokenID(context, "token-1");
        // The second configure and token-3 are made between suspend and resume; the assertions
        // below expect the joined session to keep website-acme and token-1.
        Crisp.suspend();
        Crisp.configure(context, "website-plain", "token-2");
        Crisp.setTokenID(context, "token-3");
        Crisp.resume();

        TestSupport.startChat(context);

        assertEquals("website-acme", session().get("website_id").getAsString());
        assertEquals("token-1", session().get("token_id").getAsString());
    }

    @Test
    public void anotherWebsiteDropsWhatWasBuffered() {
        Crisp.configure(context, "website-acme");
        assertTrue(Crisp.setUserEmail("visitor@acme.example"));
        Crisp.configure(context, "website-acme", "token-1");
        Crisp.setUserNickname("Kept");
        // Only this last switch to a different website is checked: neither the email nor the
        // nickname buffered for website-acme may reach the website-plain session.
        Crisp.configure(context, "website-plain");

        TestSupport.startChat(context);

        JsonObject session = session();
        assertEquals("website-plain", session.get("website_id").getAsString());
        assertFalse(session.has("email"));
        assertFalse(session.has("nickname"));
    }

    @Test
    public void visitorDataIsBufferedUntilTheSessionJoins() throws Exception {
        Crisp.configure(context, "website-acme");
        assertNull(Crisp.getSessionIdentifier(context));
        Crisp.setSessionBool("vip", true);
        Crisp.setSessionInt("visits", 1);
        // The second call replaces the first, so data holds visits 2, as asserted below.
        Crisp.setSessionInt("visits", 2);
        Crisp.setSessionString("plan", "pro");
        Crisp.setSessionSegment("a");
        // With true, the list replaces the segments buffered so far: a is dropped, b and c remain,
        // and d is then appended, giving ["b","c","d"].
        Crisp.setSessionSegments(Arrays.asList("b", "c"), true);
        Crisp.setSessionSegment("d");
        SessionEvent event = new SessionEvent("Signed up", SessionEvent.Color.GREEN);
        event.setString("source", "ad");
        Crisp.pushSessionEvent(event);
        // A malformed email, a malformed phone and an ftp avatar URL are all refused with false;
        // only the valid values that follow must appear in the session.
        assertFalse(Crisp.setUserEmail("not an email"));
        assertFalse(Crisp.setUserPhone("call me"));
        assertFalse(Crisp.setUserAvatar("ftp://avatars.example/a.png"));
        assertTrue(Crisp.setUserEmail("visitor@acme.example"));
        assertTrue(Crisp.setUserPhone("+33 6 12 34 56 78"));
        assertTrue(Crisp.setUserAvatar("https://avatars.example/a.png"));
        Crisp.setUserNickname("Visitor");
        Crisp.setUserCompany(new Company("Acme", new URL("https://acme.example"), "Rockets"));

        TestSupport.startChat(context);
        // Company is the last value buffered, so the wait targets it before every field is read.
        await(() -> session().has("company"));

        JsonObject session = session();
        assertEquals(Crisp.getSessionIdentifier(context), session.get("session_id").getAsString());
        // The expected JSON keeps the keys in the order they were set: vip, visits, plan.
        assertEquals("{\"vip\":true,\"visits\":2,\"plan\":\"pro\"}", session.get("data").toString());
        assertEquals("[\"b\",\"c\",\"d\"]", session.get("segments").toString());
        assertEquals("[{\"data\":{\"source\":\"ad\"},\"text\":\"Signed up\",\"color\":\"green\"}]", session.get("events").toString());
        assertEquals("visitor@acme.example", session.get("email").getAsString());
        assertEquals("+33 6 12 34 56 78", session.get("phone").getAsString());
        assertEquals("https://avatars.example/a.png", session.get("avatar").getAsString());
        assertEquals("Visitor", session.get("nickname").getAsString());
        assertEquals("Acme", session.getAsJsonObject("company").get("name").getAsString());

        // Once joined, setters change the live session directly; the refused email leaves the
        // earlier address in place.
        Crisp.setUserNickname("Later");
        Crisp.setSessionSegment("e");
        assertFalse(Crisp.setUserEmail("still@not"));
        await(() -> session().get("nickname").getAsString().equals("Later"));
        await(() -> session().get("segments").toString().equals("[\"b\",\"c\",\"d\",\"e\"]"));
        assertEquals("visitor@acme.example", session().get("email").getAsString());
    }

    @Test
    public void resetStartsANewSessionOrClearsTheCache() {
        Crisp.configure(context, "website-acme");
        TestSupport.startChat(context);
        String first = Crisp.getSessionIdentifier(context);
        Dispatcher.getInstance().sendTextMessage("Before reset");

        // With a session joined, reset is expected to move to a new session id and leave the
        // message list empty.
        Crisp.resetChatSession(context);
        await(() -> !first.equals(Crisp.getSessionIdentifier(context)));

        assertEquals(Crisp.getSessionIdentifier(context), cache().getSession().getSessionId());
        assertTrue(cache().getMessages().isEmpty());

        String second = Crisp.getSessionIdentifier(context);
        // After resume the identifier reads null, so the reset below runs with no session: the
        // cache session is cleared and the buffered nickname must not reach the next session.
        Crisp.resume();
        assertNull(Crisp.getSessionIdentifier(context));
        Crisp.setUserNickname("Buffered");
        Crisp.resetChatSession(context);
        assertNull(cache().getSession());
        // A reconnect is needed to join again; the new id must differ from the one before and
        // carry no nickname.
        CrispController.getInstance().reconnect();
        await(() -> Crisp.getSessionIdentifier(context) != null);
        assertNotEquals(second, Crisp.getSessionIdentifier(context));
        assertFalse(session().has("nickname"));
    }

    @Test
    public void restartSessionJoinsANewSessionWhenTheChatOpensAgain() {
        Crisp.configure(context, "website-acme");
        ActivityController<ChatActivity> chat = TestSupport.openChatScreen();
        String old = Crisp.getSessionIdentifier(context);
        Dispatcher.getInstance().sendTextMessage("Before restart");
        // The first screen is fully torn down before restartSession, so the next screen opens on a
        // new session.
        chat.pause().stop().destroy();

        Crisp.restartSession(context);
        Crisp.setUserNickname("After Restart");
        ChatActivity activity = TestSupport.openChatScreen().get();
        EditText field = activity.findViewById(R.id.crisp_sdk_chat_compose_field);
        field.setText("Hello again");
        activity.findViewById(R.id.crisp_sdk_chat_compose_send).performClick();

        // With the chat screen open, another entry comes before the visitor's text in the cache,
        // so index 1 is the sent message; without a screen, as in messagesTravelBothWays, it is
        // index 0.
        await(() -> cache().getMessages().get(1).isDelivered());
        assertNotEquals(old, Crisp.getSessionIdentifier(context));
        assertEquals("Hello again", session().getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("After Restart", session().get("nickname").getAsString());
        // Reads the old session from the operator side to show that the nickname set after the
        // restart went only to the new one.
        assertFalse(operator(old, "GET", "", null).has("nickname"));
        assertEquals("TextHolder | Acme | How can we help with Acme?",
                TestSupport.rows(activity.findViewById(R.id.crisp_sdk_chat_messages)).get(0));
    }

    @Test
    public void configureOnAnotherWebsiteBuffersForItsSession() {
        Crisp.configure(context, "website-acme");
        ActivityController<ChatActivity> chat = TestSupport.openChatScreen();
        String acme = Crisp.getSessionIdentifier(context);
        Dispatcher.getInstance().sendTextMessage("On Acme");
        chat.pause().stop().destroy();

        // Switching website with a token, then buffering a nickname and a data key: both must land
        // in the website-plain session and never in the Acme one.
        Crisp.configure(context, "website-plain", "token-plain");
        Crisp.setUserNickname("Bea Plain");
        Crisp.setSessionString("shop", "plain");
        TestSupport.openChatScreen();

        JsonObject session = session();
        assertEquals("website-plain", session.get("website_id").getAsString());
        assertEquals("token-plain", session.get("token_id").getAsString());
        // Nickname and data are awaited together because they arrive after the join, not with it.
        await(() -> session().has("nickname") && session().getAsJsonObject("data").has("shop"));
        assertEquals("Bea Plain", session().get("nickname").getAsString());
        JsonObject old = operator(acme, "GET", "", null);
        assertFalse(old.has("nickname"));
        assertFalse(old.getAsJsonObject("data").has("shop"));
    }

    @Test
    public void settingsOfTheWebsiteConfiguredBeforeAreNotKept() {
        Crisp.configure(context, "website-acme");
        TestSupport.openChatScreen().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The chat starts and stops again, as its screen does, without running the main looper:
        // Acme's settings arrive then, and are handled only after configure on Plain.
        Crisp.onChatStarted(context);
        CrispController.getInstance().start(context);
        Crisp.onChatStopped(context);
        long end = System.currentTimeMillis() + 10_000;
        // Busy-waits until the main looper has queued work, meaning Acme's settings reply is
        // posted but not yet handled; it gives up after ten seconds.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.onSpinWait();
        }
        // Configuring Plain before idling makes the queued Acme settings run after the switch, and
        // they must leave no settings in the cache.
        Crisp.configure(context, "website-plain");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cache().getSettings());

        ChatActivity activity = TestSupport.openChatScreen().get();
        assertEquals("Plain Shop", ((TextView) activity.findViewById(R.id.crisp_sdk_chat_header_title)).getText().toString());
        assertEquals("TextHolder | Plain Shop | How can we help with Plain Shop?",
                TestSupport.rows(activity.findViewById(R.id.crisp_sdk_chat_messages)).get(0));
    }

    @Test
    public void messagesTravelBothWays() {
        Crisp.configure(context, "website-acme");
        TestSupport.startChat(context);

        // True means the text went out over a joined session; the message is then awaited as
        // delivered and must no longer be pending.
        assertTrue(Dispatcher.getInstance().sendTextMessage("Hello"));
        await(() -> cache().getMessages().get(0).isDelivered());
        assertFalse(cache().isPending(cache().getMessages().get(0).getFingerprint()));
        assertEquals("Hello", session().getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString());

        // The operator POST answers with the new message's fingerprint, which is used to find the
        // message in the cache and to patch it later.
        long fingerprint = operator("POST", "/messages", "{\"type\":\"field\",\"content\":{\"id\":\"name\",\"text\":\"Name?\",\"explain\":\"Your name\"}}")
                .get("fingerprint").getAsLong();
        await(() -> cache().containsMessage(fingerprint));
        assertTrue(screen.contains("received " + fingerprint));
        assertTrue(cache().getMessage(fingerprint).isFromOperator());

        // The PATCH fills in the field's value, and the cached InputField must show the new value.
        operator("PATCH", "/messages/" + fingerprint, "{\"content\":{\"id\":\"name\",\"text\":\"Name?\",\"explain\":\"Your name\",\"value\":\"Bob\"}}");
        await(() -> "Bob".equals(((InputField) cache().getMessage(fingerprint).getContent()).getValue()));

        // Typing true adds a placeholder message under CrispController.TYPING_ID; typing false
        // removes it.
        operator("POST", "/typing", "{\"typing\":true}");
        await(() -> cache().containsMessage(CrispController.TYPING_ID));
        operator("POST", "/typing", "{\"typing\":false}");
        await(() -> !cache().containsMessage(CrispController.TYPING_ID));
    }

    @Test
    public void helpdeskRequestsWaitForSettingsAndTheChat() {
        Crisp.configure(context, "website-acme");
        // Before the chat starts these requests are held and the listener logs nothing.
        Crisp.searchHelpdesk(context);
        Crisp.openHelpdeskArticle(context, "getting-started", "en");
        assertTrue(screen.isEmpty());

        TestSupport.startChat(context);
        // After start, only the article request appears in the log; the earlier search does not.
        assertEquals(Arrays.asList("article getting-started"), screen);
        Crisp.searchHelpdesk(context);
        assertEquals("search", screen.get(1));

        // After switching to website-plain with a fresh cache, neither request reaches the
        // listener once settings load, so the log keeps its two entries.
        Crisp.configure(context, "website-plain");
        TestSupport.resetCache();
        CrispController.getInstance().start(context);
        await(() -> cache().getSettings() != null);
        Crisp.searchHelpdesk(context);
        Crisp.openHelpdeskArticle(context, "other", "en", "query", "category");
        assertEquals(2, screen.size());
    }

    @Test
    public void aLostConnectionRejoinsTheSessionAndSendsWhatWaited() {
        Crisp.configure(context, "website-acme");
        TestSupport.startChat(context);
        String id = Crisp.getSessionIdentifier(context);

        // While the connection is down, setEmail returns false and the new message stays pending.
        backend.dropConnections();
        await(() -> !CrispController.getInstance().isConnected());
        assertFalse(Dispatcher.getInstance().setEmail("visitor@acme.example"));
        Dispatcher.getInstance().sendTextMessage("While offline");
        assertTrue(cache().isPending(cache().getMessages().get(0).getFingerprint()));

        // The client reconnects on its own to the same session id, and the waiting message is
        // delivered exactly once.
        await(() -> CrispController.getInstance().isConnected());
        assertEquals(id, Crisp.getSessionIdentifier(context));
        await(() -> cache().getMessages().get(0).isDelivered());
        assertEquals(1, session().getAsJsonArray("messages").size());
    }

    @Test
    public void nothingIsSentWithoutASession() {
        Crisp.configure(context, "website-acme");
        // Without a started chat there is no session, so every Dispatcher call returns false and
        // nothing connects.
        assertFalse(Dispatcher.getInstance().sendTextMessage("Nobody here"));
        assertFalse(Dispatcher.getInstance().setNickname("Ghost"));
        assertFalse(Dispatcher.getInstance().sendSessionData(new JsonObject()));
        assertFalse(CrispController.getInstance().isConnected());
    }
}
