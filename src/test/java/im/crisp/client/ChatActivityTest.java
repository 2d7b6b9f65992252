/*
 * Drives the chat activity through Robolectric against a stub backend. Tests open a chat for a
 * named website setup and push operator events through TestSupport.operator. After idling the main
 * looper, they read the message list as rows of holder name and visible text. The tests cover
 * finishing without configuration, theming and bottom sheet dismissal, keyboard animation, day
 * grouping, sending, read marks and content width.
 */
package im.crisp.client;

import static im.crisp.client.TestSupport.await;
import static im.crisp.client.TestSupport.operator;
import static im.crisp.client.TestSupport.rows;
import static im.crisp.client.TestSupport.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.theme.ThemeHelper.ThemeColor;
import im.crisp.client.internal.util.KeyboardInsetsHandler;

import io.noties.markwon.ext.tables.TableRowSpan;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The application context, used to resolve theme colours in assertions.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetAll();
        // The stub backend is started for its effect only; these tests reach it through
        // TestSupport helpers.
        TestSupport.backend();
    }

    private static RecyclerView list(ChatActivity activity) {
        return activity.findViewById(R.id.crisp_sdk_chat_messages);
    }

    @Test
    public void withoutConfigurationTheActivityFinishes() {
        // Built without the extras TestSupport.openChat supplies, the activity finishes during
        // create.
        assertTrue(Robolectric.buildActivity(ChatActivity.class).create().get().isFinishing());
    }

    @Test
    public void opensExpandedThemedAndFinishesWhenHidden() {
        ChatActivity activity = TestSupport.openChat("website-acme");
        FrameLayout sheet = activity.findViewById(R.id.crisp_sdk_bottomsheet);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
        // The sheet opens fully expanded, not peeking.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        assertEquals("Acme", ((TextView) activity.findViewById(R.id.crisp_sdk_chat_header_title)).getText().toString());
        // The header shows the website name and takes the teal regular colour for the website-acme
        // setup.
        assertEquals(ThemeColor.TEAL.getRegular(context),
                ((ColorDrawable) activity.findViewById(R.id.crisp_sdk_chat_header).getBackground()).getColor());

        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Hiding the sheet finishes the activity, but not synchronously, so the test polls for it.
        await(activity::isFinishing);
    }

    /**
     * Builds insets with the IME at the given bottom height and visibility, to feed the handler as
     * if the system sent them.
     */
    private static WindowInsetsCompat keyboard(int height, boolean visible) {
        return new WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height))
                .setVisible(WindowInsetsCompat.Type.ime(), visible).build();
    }

    @Test
    public void theContentFollowsTheKeyboardDownAsItHides() {
        ChatActivity activity = TestSupport.openChat("website-plain");
        View overlay = activity.findViewById(R.id.crisp_sdk_overlay);
        KeyboardInsetsHandler handler = new KeyboardInsetsHandler(activity.getWindow());
        // The keyboard is first shown at 852 px, which sets the starting height for the hide.
        handler.onApplyWindowInsets(overlay, keyboard(852, true));

        // onPrepare must run before the hiding insets so that the handler knows an IME animation
        // is under way; 200 is its duration in ms.
        handler.onPrepare(new WindowInsetsAnimationCompat(WindowInsetsCompat.Type.ime(), null, 200));
        handler.onApplyWindowInsets(overlay, keyboard(0, false));
        // The first progress frame is still at the full 852 px, so no movement is expected yet.
        handler.onProgress(keyboard(852, false), Collections.emptyList());
        handler.onProgress(keyboard(400, false), Collections.emptyList());

        // The keyboard has dropped from 852 to 400, so the overlay is expected to move down by 852
        // − 400 = 452 px.
        assertEquals(452f, overlay.getTranslationY(), 0f);
    }

    @Test
    public void showsTheConversationByDayWithARowPerContent() {
        ChatActivity activity = TestSupport.openChat("website-plain");
        // Exactly 24 hours before now, so the first message lands on the previous calendar day and
        // gets its own date row.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"Earlier **news**\",\"timestamp\":" + yesterday + "}");
        operator("POST", "/messages", "{\"type\":\"file\",\"content\":{\"name\":\"terms.pdf\",\"type\":\"application/pdf\",\"url\":\"https://files.example/terms.pdf\"}}");
        // The image and animation URLs point at paths on the stub backend; the rows below only
        // check which holder was chosen.
        operator("POST", "/messages", "{\"type\":\"file\",\"content\":{\"name\":\"a.png\",\"type\":\"image/png\",\"url\":\"" + TestSupport.backend().url("/none.png") + "\"}}");
        operator("POST", "/messages", "{\"type\":\"animation\",\"content\":{\"url\":\"" + TestSupport.backend().url("/none.gif") + "\",\"type\":\"image/gif\"}}");
        // A duration of 75 seconds is shown as 1:15 in the audio row.
        operator("POST", "/messages", "{\"type\":\"audio\",\"content\":{\"type\":\"audio/mpeg\",\"url\":\"https://files.example/a.mp3\",\"duration\":75}}");
        operator("POST", "/messages", "{\"type\":\"field\",\"content\":{\"id\":\"f\",\"text\":\"Your name?\",\"explain\":\"First name\"}}");
        operator("POST", "/messages", "{\"type\":\"picker\",\"content\":{\"id\":\"p\",\"text\":\"Pick a plan\",\"choices\":[{\"label\":\"Pro\",\"value\":\"pro\"}]}}");
        operator("POST", "/messages", "{\"type\":\"carousel\",\"content\":{\"text\":\"Ideas\",\"targets\":[{\"title\":\"Slide\",\"description\":\"D\",\"actions\":[{\"label\":\"Go\",\"url\":\"https://brand.example/\"}]}]}}");
        operator("POST", "/typing", "{\"typing\":true}");
        // Operator events arrive asynchronously, so the test waits until the cache holds 10
        // entries.
        await(() -> ChatCache.peekInstance().getMessages().size() == 10);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> rows = rows(list(activity));

        // Twelve rows: the greeting, two date rows, the eight posted messages and the typing row.
        assertEquals(12, rows.size());
        assertEquals("TextHolder | Plain Shop | How can we help with Plain Shop?", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("DateHolder"));
        // The markdown bold is rendered, so the row text is just "Earlier news".
        assertEquals("TextHolder | Operator | Earlier news", rows.get(2));
        // A second date row separates yesterday's message from today's.
        assertTrue(rows.get(3).startsWith("DateHolder"));
        assertEquals("FileHolder | Operator | terms.pdf", rows.get(4));
        assertEquals("ImageHolder", rows.get(5));
        assertEquals("AnimationHolder", rows.get(6));
        assertEquals("AudioHolder | ▶ 1:15", rows.get(7));
        assertEquals("FieldHolder | Your name? | First name", rows.get(8));
        assertEquals("PickerHolder | Pick a plan | Pro", rows.get(9));
        assertEquals("CarouselHolder | Ideas | Slide | D | Go", rows.get(10));
        assertEquals("TypingHolder | •••", rows.get(11));
    }

    /**
     * Checks the hint, ignores an empty send, sends typed text, clears the field and waits for
     * delivery.
     */
    @Test
    public void sendsWhatIsTypedAndMarksItDelivered() {
        ChatActivity activity = TestSupport.openChat("website-plain");
        EditText field = activity.findViewById(R.id.crisp_sdk_chat_compose_field);
        assertEquals("Write a message…", field.getHint().toString());

        activity.findViewById(R.id.crisp_sdk_chat_compose_send).performClick();
        // Sending an empty field adds nothing, so only the greeting row remains.
        assertEquals(1, list(activity).getAdapter().getItemCount());

        field.setText("Hello there");
        activity.findViewById(R.id.crisp_sdk_chat_compose_send).performClick();
        // Row 2 because a date row now sits between the greeting and the new message.
        assertTrue(rows(list(activity)).get(2).contains("Hello there"));
        assertEquals("", field.getText().toString());
        await(() -> ChatCache.peekInstance().getMessages().get(1).isDelivered());
        // The stub backend's session records the visitor's text as its first message.
        assertEquals("Hello there", session().getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void operatorMessagesAppearAreSeenAndReadMarksShow() {
        ChatActivity activity = TestSupport.openChat("website-plain");
        ((EditText) activity.findViewById(R.id.crisp_sdk_chat_compose_field)).setText("Question");
        activity.findViewById(R.id.crisp_sdk_chat_compose_send).performClick();
        await(() -> ChatCache.peekInstance().getMessages().get(1).isDelivered());

        // The operator marks the visitor's messages read before answering.
        operator("POST", "/read", "{}");
        operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"Answer\"}");
        await(() -> list(activity).getAdapter().getItemCount() == 4);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> rows = rows(list(activity));
        // The visitor's message row now ends with the Read mark.
        assertEquals("TextHolder | Question | Read", rows.get(2));
        assertEquals("TextHolder | Operator | Answer", rows.get(3));
        // Showing the operator's answer is expected to send a read receipt, which the backend
        // records on that message.
        await(() -> session().getAsJsonArray("messages").get(1).getAsJsonObject().get("read").getAsBoolean());
        // Once seen, the answer no longer needs a read receipt.
        assertFalse(ChatCache.peekInstance().getMessages().get(2).needsReadReceipt());
    }

    @Test
    public void tablesAndImagesTakeTheRowsWidth() {
        ChatActivity activity = TestSupport.openChat("website-plain");
        // The returned fingerprint identifies the message's row through TestSupport.row.
        long image = operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"![logo](data:image/png;base64," + PNG_120_80 + ")\"}")
                .get("fingerprint").getAsLong();
        // The inline image loads asynchronously, so the test waits until its drawable has a
        // result.
        await(() -> image(TestSupport.row(list(activity), image)).hasResult());
        View imageRow = TestSupport.row(list(activity), image);
        TextView imageText = imageRow.findViewById(R.id.crisp_sdk_message_content);
        // Drawing the text once makes the image span size its drawable before the bounds are read.
        imageText.draw(new Canvas(Bitmap.createBitmap(imageText.getWidth(), imageText.getHeight(), Bitmap.Config.ARGB_8888)));
        // The image fills the row width minus the text view's horizontal padding.
        assertEquals(imageRow.getWidth() - imageText.getPaddingLeft() - imageText.getPaddingRight(), image(imageRow).getBounds().width());
        // The height keeps the 120:80 aspect the test expects of the embedded PNG: a 600 px width
        // gives 400 px.
        assertEquals(image(imageRow).getBounds().width() * 80 / 120, image(imageRow).getBounds().height());

        long table = operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"| Plan | Price |\\n|------|-------|\\n| Pro | 10 |\\n| Team | 25 |\"}")
                .get("fingerprint").getAsLong();
        long plain = operator("POST", "/messages", "{\"type\":\"text\",\"content\":\"Short\"}").get("fingerprint").getAsLong();
        View tableRow = TestSupport.row(list(activity), table);
        TextView tableText = tableRow.findViewById(R.id.crisp_sdk_message_content);
        // A message holding a table spans the whole row.
        assertEquals(tableRow.getWidth(), tableText.getWidth());
        assertTrue(((Spanned) tableText.getText()).getSpans(0, tableText.length(), TableRowSpan.class).length > 0);
        TextView plainText = TestSupport.row(list(activity), plain).findViewById(R.id.crisp_sdk_message_content);
        // Plain short text wraps its content, so it stays narrower than half the row, in contrast
        // to the table.
        assertTrue(plainText.getWidth() < tableRow.getWidth() / 2);
    }

    /**
     * Reads the first image span in a row's message text, which the width test relies on.
     */
    private static AsyncDrawable image(View row) {
        TextView text = row.findViewById(R.id.crisp_sdk_message_content);
        return ((Spanned) text.getText()).getSpans(0, text.length(), AsyncDrawableSpan.class)[0].getDrawable();
    }

    /**
     * An inline PNG sent as a data URL, so the image test needs no network.
     */
    private static final String PNG_120_80 = "iVBORw0KGgoAAAANSUhEUgAAAHgAAABQCAIAAABd+SbeAAAAg0lEQVR42u3QQQ0AAAgEoOtkJzvZ1hbOBxsJSPVwIApEi0a0aNEWRItGtGjRFkSLRrRo0YgWjWjRohEtGtGiRSNaNKJFi0a0aESLFo1o0YgWLRrRohEtWjSiRSNatGhEi0a0aNGIFo1o0aIRLRrRokUjWjSiRYtGtGhEixaNaNGI/mMBZR3VlcGNTbgAAAAASUVORK5CYII=";
}
