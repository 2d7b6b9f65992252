/*
 * Feeds date-grouped chat messages through MessageAdapter into a real RecyclerView and compares
 * the row descriptions that TestSupport.rows returns: holder type, author name, text and status
 * labels. Each test first fills the shared byDate map. rows() then attaches a fresh adapter built
 * from that map and from a SettingsEvent whose only setting is read_status. setUp resets shared
 * state and gives the list a LinearLayoutManager, since RecyclerView lays out no rows without a
 * layout manager.
 */
package im.crisp.client.internal.messages;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.TestSupport;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.util.ClientInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {

    /**
     * One day in milliseconds. Each message timestamp is 5 days after the epoch plus the
     * fingerprint in milliseconds, so fingerprint 3 gets 5 * DAY + 3.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * A TreeMap keeps the date groups in key order. The expected row order therefore needs
     * ClientInfo.UNDATED_START to sort before new Date(5 * DAY), and UNDATED_END after it.
     */
    private final TreeMap<Date, ArrayList<ChatMessage>> byDate = new TreeMap<>();
    /**
     * The list's context is wrapped in an SDK theme so the holders' layouts can resolve their
     * theme attributes when inflated.
     */
    private final RecyclerView list = new RecyclerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.Theme_Crisp_SDK_NoActionBar_Blue));

    @Before
    public void setUp() {
        TestSupport.resetAll();
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
    }

    /**
     * Messages are parsed with the app's own Gson, so its parsing rules apply. content is spliced
     * in as raw JSON, so a text body must arrive already quoted. The author always gets type
     * operator and a nickname equal to the user ID, even for messages from the user.
     */
    private static ChatMessage message(long fingerprint, String from, String user, String type, String content, boolean read) {
        return GsonProvider.getGson().fromJson("{\"fingerprint\":" + fingerprint + ",\"from\":\"" + from
                + "\",\"origin\":\"chat\",\"timestamp\":" + (5 * DAY + fingerprint) + ",\"type\":\"" + type
                + "\",\"read\":" + read + ",\"content\":" + content + ",\"user\":{\"user_id\":\"" + user
                + "\",\"nickname\":\"" + user + "\",\"type\":\"operator\"}}", ChatMessage.class);
    }

    private static ChatMessage text(long fingerprint, String from, String user, boolean read) {
        // A text body is "m" plus the fingerprint, so fingerprint 3 shows as "m3" in the row
        // descriptions.
        return message(fingerprint, from, user, "text", "\"m" + fingerprint + "\"", read);
    }

    private List<String> rows(boolean readStatus) {
        SettingsEvent settings = GsonProvider.getGson().fromJson(
                "{\"settings\":{\"read_status\":" + readStatus + "},\"plugins\":{}}", SettingsEvent.class);
        // A new adapter is built on every call, so one test can render the same byDate twice with
        // read status on and then off.
        list.setAdapter(new MessageAdapter(byDate, settings));
        return TestSupport.rows(list);
    }

    @Test
    public void rowTypesFollowContentAndLocalIds() {
        String choices = "{\"text\":\"Q\",\"choices\":[{\"label\":\"A\",\"value\":\"a\"}]}";
        // Messages with negative fingerprints are local ones. The expected rows map -10002 to the
        // identity prompt, -10004 to the game invite, -10005 to feedback and -10003 to typing,
        // whatever their own type and content.
        byDate.put(ClientInfo.UNDATED_START, new ArrayList<>(Collections.singletonList(
                message(-10002, "operator", "website", "picker", choices, true))));
        byDate.put(new Date(5 * DAY), new ArrayList<>(Arrays.asList(
                message(1, "operator", "ann", "picker", choices, false),
                message(2, "operator", "ann", "file", "{\"name\":\"a.PNG\",\"type\":\"IMAGE/PNG\",\"url\":\"https://f.example/a\"}", false),
                message(-10004, "operator", "website", "picker", choices, true),
                message(-10005, "operator", "website", "picker", choices, true))));
        byDate.put(ClientInfo.UNDATED_END, new ArrayList<>(Collections.singletonList(
                message(-10003, "operator", "website", "text", "\"\"", true))));

        List<String> rows = rows(true);

        // Six messages give seven rows. Only the dated group adds a DateHolder row; the two
        // undated groups add none.
        assertEquals(7, rows.size());
        assertEquals(Arrays.asList("IdentityHolder", "DateHolder", "PickerHolder", "ImageHolder", "GameInviteHolder",
                "FeedbackHolder", "TypingHolder"), names(rows));
        // Message 2 sits at position 3, after the identity row (0), the date row (1) and the
        // picker (2).
        assertEquals(3, ((MessageAdapter) list.getAdapter()).getPositionForMessage(2));
        // With position 3 as the argument, the expected IDs are the two unread server messages, 1
        // and 2. The local messages, all marked read, are not included.
        assertEquals(Arrays.asList(1L, 2L), ((MessageAdapter) list.getAdapter()).getSeenMessageIds(3));
    }

    @Test
    public void authorsShowWhenTheSenderChanges() {
        byDate.put(new Date(5 * DAY), new ArrayList<>(Arrays.asList(
                text(1, "operator", "ann", true), text(2, "operator", "ann", true),
                text(3, "operator", "bob", true), text(4, "user", "visitor", false))));

        // subList(1, 5) skips the date row. The author name appears on ann's first message and
        // again when bob takes over. The user's own message m4 shows no name.
        assertEquals(Arrays.asList("TextHolder | ann | m1", "TextHolder | m2", "TextHolder | bob | m3", "TextHolder | m4"),
                rows(true).subList(1, 5));
    }

    @Test
    public void onlyTheLastReadOwnMessageShowsReadAndFailedOnesShowRetry() {
        ChatMessage failed = text(4, "user", "visitor", false);
        failed.setDeliveryFailed(true);
        byDate.put(new Date(5 * DAY), new ArrayList<>(Arrays.asList(
                text(1, "user", "visitor", true), text(2, "user", "visitor", true),
                text(3, "operator", "ann", true), failed)));

        // m1 and m2 are both read own messages, but only the later one, m2, carries "Read". The
        // message flagged as failed shows the retry label instead.
        assertEquals(Arrays.asList("TextHolder | m1", "TextHolder | m2 | Read", "TextHolder | ann | m3",
                "TextHolder | m4 | Not sent. Tap to retry."), rows(true).subList(1, 5));
        // With read_status off, the same m2 row has no "Read" label.
        assertEquals("TextHolder | m2", rows(false).get(2));
    }

    private static List<String> names(List<String> rows) {
        List<String> names = new ArrayList<>();
        // The holder type is the text before the first space of a row description.
        for (String row : rows) names.add(row.split(" ")[0]);
        return names;
    }
}
