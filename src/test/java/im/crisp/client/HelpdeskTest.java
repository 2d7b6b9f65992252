/*
 * Tests the helpdesk panel inside ChatActivity: searching, opening articles in the WebView viewer,
 * going back, and a website that has no helpdesk. The helpers read only visible views, so a hidden
 * TextView reads as empty text. results() reduces each result row to its first line.
 */
package im.crisp.client;

import static im.crisp.client.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpdeskTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ChatActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetAll();
        TestSupport.backend();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // An empty string can mean hidden or blank, so asserting "" also passes when the view is
        // gone.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String results() {
        LinearLayout results = activity.findViewById(R.id.crisp_sdk_helpdesk_results);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < results.getChildCount(); i++) {
            // Keeps each result view's first line and adds a semicolon after it; two results give
            // "Getting started;Shipping times;".
            titles.append(((TextView) results.getChildAt(i)).getText().toString().split("\n")[0]).append(';');
        }
        return titles.toString();
    }

    private String page() {
        // This is the last URL the Robolectric WebView shadow recorded, not a rendered page.
        return shadowOf((WebView) activity.findViewById(R.id.crisp_sdk_helpdesk_viewer_page)).getLastLoadedUrl();
    }

    @Test
    public void searchListsMatchesAndOpensThemInTheViewer() {
        activity = TestSupport.openChat("website-acme");
        Crisp.searchHelpdesk(context);
        // An empty query lists the two popular articles, with the prompt in the status line and
        // "Popular articles" as the header.
        await(() -> results().equals("Getting started;Shipping times;"));
        assertTrue(shown(R.id.crisp_sdk_helpdesk));
        assertTrue(!shown(R.id.crisp_sdk_chat_messages));
        assertEquals("Type to search our help articles.", text(R.id.crisp_sdk_helpdesk_status));
        assertEquals("Popular articles", text(R.id.crisp_sdk_helpdesk_header));
        EditText search = activity.findViewById(R.id.crisp_sdk_helpdesk_search);
        assertEquals("Search our help…", search.getHint().toString());

        // A query with no match shows the empty status and hides the header; a matching query does
        // the reverse.
        search.setText("zebra");
        await(() -> text(R.id.crisp_sdk_helpdesk_status).equals("No articles found."));
        assertEquals("", text(R.id.crisp_sdk_helpdesk_header));
        search.setText("send back");
        await(() -> results().equals("Refunds and returns;"));
        assertEquals("Results", text(R.id.crisp_sdk_helpdesk_header));
        assertEquals("", text(R.id.crisp_sdk_helpdesk_status));

        ((LinearLayout) activity.findViewById(R.id.crisp_sdk_helpdesk_results)).getChildAt(0).performClick();
        assertTrue(shown(R.id.crisp_sdk_helpdesk_viewer));
        assertTrue(page().endsWith("/helpdesk/website-acme/en/article/refunds/"));
        // The first back press closes the viewer and shows the list again; the second one leaves
        // the helpdesk and shows the chat, whose mode label then reads Help.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shown(R.id.crisp_sdk_helpdesk));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shown(R.id.crisp_sdk_chat_messages));
        assertEquals("Help", text(R.id.crisp_sdk_chat_header_mode));
    }

    @Test
    public void anArticleAskedForEarlyOpensOnceTheChatHasSettings() {
        Crisp.configure(context, "website-acme");
        // Asked for before any chat exists, with language fr; the viewer is awaited because it
        // opens only once the chat has its settings.
        Crisp.openHelpdeskArticle(context, "shipping-times", "fr", "delivery");
        activity = TestSupport.openChat("website-acme");

        await(() -> shown(R.id.crisp_sdk_helpdesk_viewer));
        assertTrue(page().endsWith("/helpdesk/website-acme/fr/article/shipping-times/"));
        assertEquals("Chat", text(R.id.crisp_sdk_chat_header_mode));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shown(R.id.crisp_sdk_chat_messages));
    }

    @Test
    public void withoutAHelpdeskNothingOpens() {
        activity = TestSupport.openChat("website-plain");
        // website-plain has no helpdesk, so both requests leave the chat shown and keep the
        // helpdesk views and the mode label hidden.
        Crisp.searchHelpdesk(context);
        Crisp.openHelpdeskArticle(context, "refunds", "en");
        assertTrue(shown(R.id.crisp_sdk_chat_messages));
        assertTrue(!shown(R.id.crisp_sdk_helpdesk) && !shown(R.id.crisp_sdk_helpdesk_viewer));
        assertTrue(!shown(R.id.crisp_sdk_chat_header_mode));
    }
}
