/*
 * Tests the interactive rows of the chat: the welcome, the identity prompt, the feedback rating,
 * the game prompt, operator fields, pickers, carousels and resending a failed message.
 * Operator-side changes go through TestSupport.operator, and the answers are checked in the
 * session's answers and interactions objects. Helpers find views by visible text or by type and
 * click them, then idle the main looper so posted UI updates land before any assertion. After each
 * change the test looks a row up again by fingerprint rather than reusing the old view.
 */
package im.crisp.client;

import static im.crisp.client.TestSupport.await;
import static im.crisp.client.TestSupport.operator;
import static im.crisp.client.TestSupport.rows;
import static im.crisp.client.TestSupport.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import im.crisp.client.internal.blocks.ChoiceField;
import im.crisp.client.internal.blocks.InputField;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.data.ChatMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Lets a test stop acknowledgements and cut connections to force a failed delivery.
     */
    private Backend backend;
    private ChatActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetAll();
        backend = TestSupport.backend();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChatCache cache() {
        return ChatCache.peekInstance();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.crisp_sdk_chat_messages);
    }

    /**
     * Prompts use fixed ids such as CrispController.IDENTITY_ID as their fingerprint, so the same
     * lookup finds both prompts and operator messages.
     */
    private View row(long fingerprint) {
        return TestSupport.row(list(), fingerprint);
    }

    /**
     * Depth-first search for the first visible TextView whose text contains the string. A hidden
     * view cuts off its whole subtree, so text under it is never found, and the result is null
     * when nothing matches.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        // Fails with the searched text as the message when no visible view holds it.
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // The cast fails with a ClassCastException if the latest dialog is not an AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private JsonObject answers() {
        return session().getAsJsonObject("answers");
    }

    @Test
    public void theWelcomeOpensTheConversation() {
        activity = TestSupport.openChat("website-acme");
        assertEquals("TextHolder | Acme | How can we help with Acme?", rows(list()).get(0));
    }

    @Test
    public void theIdentityPromptSendsAValidEmail() {
        activity = TestSupport.openChat("website-acme");
        View prompt = row(CrispController.IDENTITY_ID);
        assertNotNull(find(prompt, "how do you want us to get back to you?"));
        // The input exists but stays hidden until a channel is chosen; input() finds it even while
        // hidden.
        assertFalse(input(prompt).isShown());

        click(prompt, "Email");
        // Choosing Email changes the row, so it is fetched again before its hint is read.
        prompt = row(CrispController.IDENTITY_ID);
        assertEquals("Your email", input(prompt).getHint().toString());
        input(prompt).setText("not-an-email");
        click(prompt, "Send");
        assertEquals("This email looks invalid.", ShadowToast.getTextOfLatestToast());
        // A refused email shows a toast and keeps the prompt in the cache.
        assertTrue(cache().containsMessage(CrispController.IDENTITY_ID));

        input(row(CrispController.IDENTITY_ID)).setText("ada@acme.example");
        click(row(CrispController.IDENTITY_ID), "Send");
        await(() -> session().has("email"));
        assertEquals("ada@acme.example", session().get("email").getAsString());
        await(() -> answers().has("identity"));
        assertEquals("email", answers().get("identity").getAsString());
        // Once answered, the identity interaction turns false and the prompt leaves the cache.
        assertFalse(session().getAsJsonObject("interactions").get("identity").getAsBoolean());
        assertFalse(cache().containsMessage(CrispController.IDENTITY_ID));
    }

    @Test
    public void theFeedbackPromptSendsTheRating() {
        activity = TestSupport.openChat("website-plain");
        // Setting feedback to rate through the session state makes the feedback prompt appear.
        operator("POST", "/state", "{\"interactions\":{\"feedback\":\"rate\"}}");
        click(row(CrispController.FEEDBACK_ID), "Rate");

        AlertDialog form = dialog();
        assertNotNull(find(form.getWindow().getDecorView(), "Rate this conversation"));
        assertEquals("Tell us more (optional)", input(form.getWindow().getDecorView()).getHint().toString());
        ((RatingBar) first(form.getWindow().getDecorView(), RatingBar.class)).setRating(4);
        input(form.getWindow().getDecorView()).setText("Quick and kind");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        await(() -> answers().has("rating"));
        assertEquals(4, answers().get("rating").getAsInt());
        assertEquals("Quick and kind", answers().get("comment").getAsString());
        // Submitting turns feedback to submitted and replaces the prompt with the thanks text.
        assertEquals("submitted", session().getAsJsonObject("interactions").get("feedback").getAsString());
        assertNotNull(find(row(CrispController.FEEDBACK_ID), "Thanks for your rating!"));
    }

    @Test
    public void theIdentityChannelCanChangeAfterARejectedValue() {
        activity = TestSupport.openChat("website-acme");
        click(row(CrispController.IDENTITY_ID), "Email");
        input(row(CrispController.IDENTITY_ID)).setText("grace@");
        click(row(CrispController.IDENTITY_ID), "Send");
        assertEquals("This email looks invalid.", ShadowToast.getTextOfLatestToast());

        // After a refused value the channel can still change; Phone switches the hint and accepts
        // the number.
        click(row(CrispController.IDENTITY_ID), "Phone");
        View prompt = row(CrispController.IDENTITY_ID);
        assertEquals("Your phone number", input(prompt).getHint().toString());
        input(prompt).setText("+33 6 12 34 56 78");
        click(prompt, "Send");
        await(() -> answers().has("identity"));
        assertEquals("phone", answers().get("identity").getAsString());
        assertEquals("+33 6 12 34 56 78", session().get("phone").getAsString());
    }

    @Test
    public void aRatingAskedAgainReplacesTheThanks() {
        activity = TestSupport.openChat("website-plain");
        operator("POST", "/state", "{\"interactions\":{\"feedback\":\"submitted\"}}");
        await(() -> cache().containsMessage(CrispController.FEEDBACK_ID));

        // Asking for a rating again turns the thanks row back into a picker with no thanks text.
        operator("POST", "/state", "{\"interactions\":{\"feedback\":\"rate\"}}");
        await(() -> cache().getMessage(CrispController.FEEDBACK_ID).getType() == ChatMessage.MessageType.PICKER);
        assertNotNull(find(row(CrispController.FEEDBACK_ID), "No thanks"));
        assertEquals(null, find(row(CrispController.FEEDBACK_ID), "Thanks for your rating!"));
    }

    @Test
    public void eitherGameAnswerIsRecorded() {
        activity = TestSupport.openChat("website-plain");
        operator("POST", "/state", "{\"interactions\":{\"game\":\"default\"}}");
        // "No thanks" records decline, turns the game interaction false and removes the prompt.
        click(row(CrispController.GAME_ID), "No thanks");

        await(() -> answers().has("game"));
        assertEquals("decline", answers().get("game").getAsString());
        assertFalse(session().getAsJsonObject("interactions").get("game").getAsBoolean());
        assertFalse(cache().containsMessage(CrispController.GAME_ID));
    }

    @Test
    public void fieldsPickersAndLinksAnswerTheOperator() {
        activity = TestSupport.openChat("website-plain");
        long field = operator("POST", "/messages", "{\"type\":\"field\",\"content\":{\"id\":\"f\",\"text\":\"Your name?\",\"explain\":\"First name\",\"required\":true}}")
                .get("fingerprint").getAsLong();
        row(field).performClick();
        // The field is required, so confirming it empty only marks the content invalid.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(cache().getMessage(field).getContent().isInvalid());

        row(field).performClick();
        input(dialog().getWindow().getDecorView()).setText("Bob");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No visitor text was sent, so the session's messages array holds the field at index 0 and
        // the picker at index 1.
        await(() -> session().getAsJsonArray("messages").get(0).getAsJsonObject().getAsJsonObject("content").has("value"));
        assertEquals("Bob", ((InputField) cache().getMessage(field).getContent()).getValue());
        // Once answered, the field is locked.
        assertTrue(cache().getMessage(field).isLocked());

        long picker = operator("POST", "/messages", "{\"type\":\"picker\",\"content\":{\"id\":\"p\",\"text\":\"Plan?\",\"choices\":["
                + "{\"label\":\"Pro\",\"value\":\"pro\",\"selected\":true},{\"label\":\"Team\",\"value\":\"team\"},"
                + "{\"label\":\"Pricing\",\"value\":\"pricing\",\"action\":{\"type\":\"link\",\"target\":\"https://acme.example/pricing\"}}]}}")
                .get("fingerprint").getAsLong();
        // Picking Team selects choice 1 and clears Pro, which came preselected.
        click(row(picker), "Team");
        await(() -> session().getAsJsonArray("messages").get(1).getAsJsonObject().getAsJsonObject("content")
                .getAsJsonArray("choices").get(1).getAsJsonObject().get("selected").getAsBoolean());
        assertFalse(session().getAsJsonArray("messages").get(1).getAsJsonObject().getAsJsonObject("content")
                .getAsJsonArray("choices").get(0).getAsJsonObject().get("selected").getAsBoolean());
        click(row(picker), "Pricing");
        // A choice with a link action starts an activity with its target URL.
        assertEquals("https://acme.example/pricing", shadowOf(context).getNextStartedActivity().getDataString());

        long carousel = operator("POST", "/messages", "{\"type\":\"carousel\",\"content\":{\"text\":\"Ideas\",\"targets\":[{\"title\":\"T\",\"description\":\"D\",\"actions\":[{\"label\":\"Visit\",\"url\":\"https://brand.example/\"}]}]}}")
                .get("fingerprint").getAsLong();
        // A carousel action opens its url the same way.
        click(row(carousel), "Visit");
        assertEquals("https://brand.example/", shadowOf(context).getNextStartedActivity().getDataString());
    }

    @Test
    public void theChoicesOfARemovedPickerSendNothing() {
        activity = TestSupport.openChat("website-plain");
        long picker = operator("POST", "/messages", "{\"type\":\"picker\",\"removed\":true,\"content\":{\"id\":\"p\",\"text\":\"Plan?\","
                + "\"choices\":[{\"label\":\"Pro\",\"value\":\"pro\"}]}}").get("fingerprint").getAsLong();
        View choice = find(row(picker), "Pro");
        assertFalse(choice.isEnabled());
        // The tap is made of real touch events, which a disabled view does not turn into a click,
        // unlike performClick.
        choice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        choice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertFalse(((ChoiceField) cache().getMessage(picker).getContent()).getChoices().get(0).isSelected());
    }

    @Test
    public void aFailedMessageIsSentAgainOnClick() {
        activity = TestSupport.openChat("website-plain");
        // Without acknowledgements the message reaches the backend but is never confirmed.
        backend.setAcknowledging(false);
        ((EditText) activity.findViewById(R.id.crisp_sdk_chat_compose_field)).setText("Still there?");
        activity.findViewById(R.id.crisp_sdk_chat_compose_send).performClick();
        long fingerprint = cache().getMessages().get(cache().getMessages().size() - 1).getFingerprint();
        await(() -> session().getAsJsonArray("messages").size() == 1);
        // Acknowledging is turned back on before the drop, so the retry after the reconnect can
        // succeed while the first attempt fails.
        backend.setAcknowledging(true);
        backend.dropConnections();

        await(() -> cache().getMessage(fingerprint).isDeliveryFailed());
        assertNotNull(find(row(fingerprint), "Not sent. Tap to retry."));
        await(() -> CrispController.getInstance().isConnected());
        row(fingerprint).performClick();

        await(() -> cache().getMessage(fingerprint).isDelivered());
        assertEquals(null, find(row(fingerprint), "Not sent"));
        // The retry is expected to leave a single copy in the session.
        assertEquals(1, session().getAsJsonArray("messages").size());
    }

    @Test
    public void theSessionStateDecidesThePrompts() {
        activity = TestSupport.openChat("website-plain");
        // website-plain shows no identity prompt at the start, unlike website-acme.
        assertFalse(cache().containsMessage(CrispController.IDENTITY_ID));
        operator("POST", "/state", "{\"interactions\":{\"feedback\":\"rate\",\"game\":\"default\"}}");
        await(() -> cache().containsMessage(CrispController.GAME_ID));
        // "No thanks" records ignore with no rating and removes the feedback prompt.
        click(row(CrispController.FEEDBACK_ID), "No thanks");
        await(() -> answers().has("feedback"));
        assertEquals("ignore", answers().get("feedback").getAsString());
        assertFalse(answers().has("rating"));
        assertFalse(cache().containsMessage(CrispController.FEEDBACK_ID));

        // Submitted brings a plain, non-interactive thanks row, and game false removes the game
        // prompt.
        operator("POST", "/state", "{\"interactions\":{\"feedback\":\"submitted\",\"game\":false}}");
        await(() -> !cache().containsMessage(CrispController.GAME_ID));
        ChatMessage thanks = cache().getMessage(CrispController.FEEDBACK_ID);
        assertEquals(ChatMessage.MessageType.TEXT, thanks.getType());
        assertFalse(thanks.isInteractive());
        List<String> rows = rows(list());
        // The thanks must be the last row; the row text is used as the failure message.
        assertTrue(rows.get(rows.size() - 1), rows.get(rows.size() - 1).endsWith("Thanks for your rating!"));
    }

    /**
     * Unlike find, this returns the first EditText even when it is hidden.
     */
    private static EditText input(View root) {
        return (EditText) first(root, EditText.class);
    }

    /**
     * Depth-first search for the first view of the given type, hidden or not; null when there is
     * none.
     */
    private static View first(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
