/*
 * Checks that ThemeHelper's style IDs, colours and strings follow the settings saved in ChatCache.
 * A test saves settings through settings() and then reads them through ThemeHelper, ThemeColor and
 * ChatStrings. setUp resets shared state and sets the website ID before any settings are saved.
 */
package im.crisp.client.internal.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import im.crisp.client.R;
import im.crisp.client.TestSupport;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.theme.ThemeHelper.ChatStrings;
import im.crisp.client.internal.theme.ThemeHelper.ThemeColor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetAll();
        ChatCache.getInstance(context).setWebsite("website-a");
    }

    /**
     * Parses the JSON, calls normalize and saves the result in the current cache, so ThemeHelper
     * calls made afterwards see these settings.
     */
    private void settings(String json) {
        SettingsEvent settings = GsonProvider.getGson().fromJson(json, SettingsEvent.class);
        settings.normalize();
        ChatCache.peekInstance().saveSettings(settings);
    }

    @Test
    public void themeColorPicksItsStylesAndShades() {
        // With no saved settings, the blue NoActionBar theme is the default.
        assertEquals(R.style.Theme_Crisp_SDK_NoActionBar_Blue, ThemeHelper.getNoActionBarThemeId(context));

        // The key "deep_purple" is expected to select the Deeppurple styles and the
        // crisp_sdk_theme_deeppurple colour resources.
        settings("{\"settings\":{\"color_theme\":\"deep_purple\"},\"plugins\":{}}");

        assertEquals(R.style.Theme_Crisp_SDK_NoActionBar_Deeppurple, ThemeHelper.getNoActionBarThemeId(context));
        assertEquals(R.style.Theme_Crisp_SDK_Dialog_Deeppurple, ThemeHelper.getDialogThemeId(context));
        ThemeColor color = ThemeColor.getThemeColor();
        assertEquals(context.getColor(R.color.crisp_sdk_theme_deeppurple_regular), color.getRegular(context));
        assertEquals(context.getColor(R.color.crisp_sdk_theme_deeppurple_shade900), color.getShade900(context));
        assertNotEquals(ThemeColor.TEAL.getRegular(context), color.getRegular(context));
    }

    @Test
    public void customThemeOverridesWinOverBundledValues() {
        // The customization plugin overrides the regular colour and three labels on top of the
        // teal theme. The "$1" in the website name is expected to reach the welcome message as
        // plain text.
        settings("{\"name\":\"Acme $1\",\"settings\":{\"color_theme\":\"teal\"},\"plugins\":{\"customization\":{\"theme\":{"
                + "\"colors\":{\"regular\":\"#102030\"},"
                + "\"labels\":{\"header_mode_chat\":\"Talk\",\"theme_welcome_chat\":\"Hey from %1s\","
                + "\"header_ongoing_status_metrics\":\"Back in %1s\"}}}}}");
        ThemeColor color = ThemeColor.getThemeColor();

        // The override wins for the regular colour, while shade 700, which is not overridden,
        // falls back to the bundled teal resource.
        assertEquals(0xFF102030, color.getRegular(context));
        assertEquals(context.getColor(R.color.crisp_sdk_theme_teal_shade700), color.getShade700(context));
        assertEquals("Talk", ChatStrings.getChatModeLabel(context));
        // The helpdesk label has no override, so the bundled "Help" is used.
        assertEquals("Help", ChatStrings.getHelpdeskModeLabel(context));
        assertEquals("Hey from Acme $1", ChatStrings.getWelcomeMessage(context));
        // 7200 seconds is filled into the custom "%1s" template as "2 hours".
        assertEquals("Back in 2 hours", ChatStrings.getMetricsStatusLabel(context, 7200));
    }

    @Test
    public void labelsFillTheirPlaceholders() {
        // The unrecognised welcome_message value "unknown" leaves the bundled welcome text, which
        // is filled with the website name.
        settings("{\"name\":\"Acme\",\"settings\":{\"welcome_message\":\"unknown\"},\"plugins\":{}}");

        assertEquals("How can we help with Acme?", ChatStrings.getWelcomeMessage(context));
        // 300 seconds becomes "5 minutes", and a date 180000 ms ago becomes "3 minutes ago".
        assertEquals("Usually replies in 5 minutes", ChatStrings.getMetricsStatusLabel(context, 300));
        assertEquals("Last seen 3 minutes ago",
                ChatStrings.getLastSeenLabel(context, new Date(System.currentTimeMillis() - 180_000)));
        assertEquals("Continue on email", ChatStrings.getContinueChannelLabel(context, "email"));
        assertEquals("Ann from Acme", ChatStrings.getOngoingFromLabel(context, "Ann", "Acme"));
    }
}
