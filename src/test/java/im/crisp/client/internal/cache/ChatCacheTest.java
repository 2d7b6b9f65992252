/*
 * Exercises ChatCache on top of a fresh SDK state. Each test starts with resetAll and a cache
 * holding a website and a joined session. Messages are built from JSON through the SDK's own Gson,
 * as they would arrive from the server. restart() drops the instance and reloads it from disk to
 * prove what persists. The tests cover message ordering and grouping by day, author streak flags,
 * unread state, acknowledgement and pending messages, and clearing a session together with its
 * upload.
 */
package im.crisp.client.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import im.crisp.client.TestSupport;
import im.crisp.client.internal.blocks.InputField;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.serialization.GsonProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ChatCacheTest {

    private final Gson gson = GsonProvider.getGson();
    private final Context context = RuntimeEnvironment.getApplication();
    private ChatCache cache;

    /**
     * A message at the given hour of a day in the device's time zone, written by the given user.
     */
    private ChatMessage message(long fingerprint, String from, String userId, int day, int hour, String type, String content) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, day, hour, 0, 0);
        return gson.fromJson("{\"fingerprint\":" + fingerprint + ",\"from\":\"" + from + "\",\"origin\":\"chat\","
                + "\"timestamp\":" + calendar.getTimeInMillis() + ",\"type\":\"" + type + "\",\"content\":" + content
                + ",\"user\":{\"user_id\":\"" + userId + "\",\"type\":\"operator\"}}", ChatMessage.class);
    }

    private ChatMessage text(long fingerprint, String from, String userId, int day, int hour) {
        // Content is the quoted string "m" plus the fingerprint, for example "m3".
        return message(fingerprint, from, userId, day, hour, "text", "\"m" + fingerprint + "\"");
    }

    @Before
    public void setUp() {
        TestSupport.resetAll();
        cache = ChatCache.getInstance(context);
        cache.setWebsite("Website-A");
        // A joined session is saved up front, so clearSession and the persistence checks have one
        // to act on.
        cache.saveSession(gson.fromJson("{\"session_id\":\"session_1\"}", SessionJoinedEvent.class));
    }

    /**
     * A client-side flag of the cached message, as the cache writes it.
     */
    private boolean state(long fingerprint, String flag) {
        // The transient-keeping Gson writes client-side flags that the plain one skips; a flag
        // absent from the output makes getAsBoolean throw.
        return GsonProvider.getGsonKeepTransient().toJsonTree(cache.getMessage(fingerprint), ChatMessage.class)
                .getAsJsonObject().get(flag).getAsBoolean();
    }

    private ChatCache restart() {
        TestSupport.resetCache();
        return ChatCache.getInstance(context);
    }

    @Test
    public void keepsEverythingAcrossARestart() {
        cache.setToken("token-1");
        cache.saveSettings(gson.fromJson("{\"name\":\"Acme\",\"settings\":{\"color_theme\":\"teal\"},\"plugins\":{}}", SettingsEvent.class));
        ChatMessage field = message(4, "operator", "op", 2, 9, "field", "{\"id\":\"f\",\"text\":\"Name\",\"explain\":\"x\"}");
        ((InputField) field.getContent()).setExcerpt("typed so far");
        // Messages are added out of order. Their times are: 3 at day 3, 10h; 2 at day 2, 12h; 4 at
        // day 2, 9h; 1 at day 2, 11h; 5 at day 3, 11h.
        cache.addMessage(text(3, "user", "visitor", 3, 10));
        cache.addMessage(text(2, "operator", "op", 2, 12));
        cache.addMessage(field);
        cache.addMessage(text(1, "user", "visitor", 2, 11));
        cache.addMessage(text(5, "user", "visitor", 3, 11));
        // Only message 1 is acknowledged with true, so after the restart 1 is not pending, while
        // user message 3, never acknowledged, still is.
        cache.acknowledgeMessage(text(1, "user", "visitor", 2, 11), true);
        cache.markMessagesSeen(Collections.singletonList(2L));
        cache.deleteMessage(5);

        ChatCache restarted = restart();

        assertEquals("Website-A", restarted.getWebsite());
        assertEquals("token-1", restarted.getToken());
        assertEquals("Acme", restarted.getSettings().name);
        assertEquals("teal", restarted.getSettings().settings.themeColor.getKey());
        assertEquals("session_1", restarted.getSession().getSessionId());
        List<Long> order = new ArrayList<>();
        for (ChatMessage m : restarted.getMessages()) order.add(m.getFingerprint());
        // Sorted by timestamp, not by insertion: 4 (9h), 1 (11h) and 2 (12h) on day 2, then 3 on
        // day 3, with 5 deleted.
        assertEquals(Arrays.asList(4L, 1L, 2L, 3L), order);
        TreeMap<Date, ArrayList<ChatMessage>> byDate = restarted.getMessagesByDate();
        // Two local days give two keys: day 2 holds three messages and day 3 holds one.
        assertEquals(2, byDate.size());
        assertEquals(3, byDate.firstEntry().getValue().size());
        assertEquals(1, byDate.lastEntry().getValue().size());
        assertFalse(restarted.isPending(1));
        assertTrue(restarted.isPending(3));
        assertFalse(restarted.isPending(2));
        assertTrue(restarted.getMessage(2).isSeen());
        assertFalse(restarted.containsMessage(5));
        // The excerpt set on the field block before it was added survives the restart.
        assertEquals("typed so far", ((InputField) restarted.getMessage(4).getContent()).getExcerpt());
    }

    @Test
    public void pairsMessagesOfTheSameAuthor() {
        cache.addMessage(text(1, "operator", "op", 2, 9));
        cache.addMessage(text(2, "operator", "op", 2, 10));
        cache.addMessage(text(3, "user", "visitor", 2, 11));

        // Messages 1 and 2 share an author, so 1 opens the streak and is not its last; 3 has a
        // different author and opens a new streak.
        assertTrue(state(1, "isFirstMessageStreak"));
        assertFalse(state(2, "isFirstMessageStreak"));
        assertFalse(state(1, "isLastMessageStreak"));
        assertTrue(state(3, "isFirstMessageStreak"));
        // Adding a fingerprint already cached returns false and leaves the count at three.
        assertFalse(cache.addMessage(text(2, "operator", "op", 2, 10)));
        assertEquals(3, cache.getMessages().size());
    }

    @Test
    public void findsUnreadAndTheLatestVisibleMessage() {
        cache.addMessage(text(1, "operator", "op", 2, 9));
        cache.addMessage(text(2, "operator", "op", 2, 10));
        // Operator messages count as unread until they are marked seen; the latest visible message
        // is the one with the later timestamp.
        assertTrue(cache.hasUnreadMessages());
        assertEquals(2, cache.getLastVisibleMessage().getFingerprint());

        cache.markMessagesSeen(Arrays.asList(1L, 2L));
        assertFalse(cache.hasUnreadMessages());
    }

    @Test
    public void acknowledgesSentMessages() {
        cache.addMessage(text(1, "user", "visitor", 2, 9));
        cache.addMessage(text(2, "user", "visitor", 2, 10));
        cache.getMessage(1).setDelivering(true);

        // Acknowledging with true clears the delivering flag and the pending state without marking
        // the message delivered, which leaves only message 2 pending.
        ChatMessage pendingAck = cache.acknowledgeMessage(text(1, "user", "visitor", 2, 9), true);
        assertFalse(state(1, "delivering"));
        assertFalse(pendingAck.isDelivered());
        assertFalse(cache.isPending(1));
        assertEquals(1, cache.getPendingMessages().size());

        // Acknowledging with false marks the message delivered but keeps it pending; an unknown
        // fingerprint returns null.
        assertTrue(cache.acknowledgeMessage(text(2, "user", "visitor", 2, 10), false).isDelivered());
        assertTrue(cache.isPending(2));
        assertNull(cache.acknowledgeMessage(text(9, "user", "visitor", 2, 10), false));
    }

    @Test
    public void clearsTheSessionWithItsMessagesAndUpload() throws Exception {
        cache.addMessage(text(1, "user", "visitor", 2, 9));
        BucketUrlUploadGenerateEvent upload = gson.fromJson("{\"id\":\"up-1\"}", BucketUrlUploadGenerateEvent.class);
        // Only one upload runs at a time: a second start is refused while up-1 is in progress.
        assertTrue(cache.startUpload(upload));
        assertFalse(cache.startUpload(gson.fromJson("{\"id\":\"up-2\"}", BucketUrlUploadGenerateEvent.class)));
        assertTrue(cache.completeUpload(upload, new URL("https://files.example/up-1")));
        assertNotNull(cache.getUpload());

        // clearSession removes the session, its messages and the upload; the restart shows the
        // removal was written to disk.
        assertTrue(cache.clearSession());

        assertNull(cache.getSession());
        assertTrue(cache.getMessages().isEmpty());
        assertNull(cache.getUpload());
        assertNull(restart().getSession());
    }
}
