/*
 * Holds the customization plugin's colour and label maps as Gson fills them, and maps each theme
 * slot to one fixed key. Colour getters go through color, which parses the stored text into an
 * ARGB int, and label getters go through label, which returns the stored text as is. Both helpers
 * turn a missing map or a missing key into null, and the caller then falls back. Nothing here
 * writes the maps, so an instance only reads after parsing.
 */
package im.crisp.client.internal.customization;

import android.graphics.Color;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The website's own colours and labels, from the customization plugin. Each getter gives null where
 * the website sets nothing (or an unreadable colour), so the bundled value is used.
 */
public final class CustomTheme {

    /**
     * Colours as "#RRGGBB", keyed regular, shade_100, shade_700, shade_900 and reverse.
     */
    @SerializedName("colors")
    @Nullable
    private Map<String, String> colors;

    /**
     * Labels keyed by the snake-case name of their getter, such as "header_mode_chat".
     */
    @SerializedName("labels")
    @Nullable
    private Map<String, String> labels;

    /**
     * Looks the key up and parses it with Color.parseColor; for example "#FF0000" gives
     * 0xFFFF0000, which is opaque red.
     */
    @Nullable
    private Integer color(String key) {
        // A null map (colors absent from the JSON) and a missing key both stop here as null,
        // before any parsing is tried.
        String value = colors != null ? colors.get(key) : null;
        try {
            // parseColor throws IllegalArgumentException on text it cannot read, such as "#12345"
            // with five digits. That becomes null, so one bad colour never fails the whole theme.
            return value != null ? Color.parseColor(value) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns the stored text with no trimming and no blank check. Only a null map or a missing
     * key gives null.
     */
    @Nullable
    private String label(String key) {
        return labels != null ? labels.get(key) : null;
    }

    /**
     * Each colour getter passes one fixed key to color. The key must match the JSON key exactly,
     * or the getter silently returns null and the bundled colour is used.
     */
    @Nullable
    public Integer getColorRegular() {
        return color("regular");
    }

    @Nullable
    public Integer getColorReverse() {
        return color("reverse");
    }

    /**
     * Each shade is read on its own, so a website can set shade_100 and leave shade_900 unset, and
     * callers must null-check each shade separately.
     */
    @Nullable
    public Integer getColorShade100() {
        return color("shade_100");
    }

    @Nullable
    public Integer getColorShade700() {
        return color("shade_700");
    }

    @Nullable
    public Integer getColorShade900() {
        return color("shade_900");
    }

    /**
     * Every label getter passes one literal key to label. No other list of keys exists, so adding
     * a label means adding a getter with its key, and a mistyped key reads as null.
     */
    @Nullable
    public String getAlertsEmailInvalid() {
        return label("alerts_email_invalid");
    }

    @Nullable
    public String getAlertsNewMessages() {
        return label("alerts_new_messages");
    }

    /**
     * The away and online variants are separate keys, and either one may be missing while the
     * other is set.
     */
    @Nullable
    public String getAlertsWaitReplyAway() {
        return label("alerts_wait_reply_away");
    }

    @Nullable
    public String getAlertsWaitReplyOnline() {
        return label("alerts_wait_reply_online");
    }

    /**
     * Email and phone each have a default and a force variant, which makes four independent keys;
     * any subset of them may be null.
     */
    @Nullable
    public String getAlertsWarnReplyEmailDefault() {
        return label("alerts_warn_reply_email_default");
    }

    @Nullable
    public String getAlertsWarnReplyEmailForce() {
        return label("alerts_warn_reply_email_force");
    }

    @Nullable
    public String getAlertsWarnReplyPhoneDefault() {
        return label("alerts_warn_reply_phone_default");
    }

    @Nullable
    public String getAlertsWarnReplyPhoneForce() {
        return label("alerts_warn_reply_phone_force");
    }

    /**
     * The feedback form's placeholder, submit and title labels are three separate keys, each
     * falling back on its own.
     */
    @Nullable
    public String getFeedbackRatePlaceholder() {
        return label("feedback_rate_placeholder");
    }

    @Nullable
    public String getFeedbackRateSubmit() {
        return label("feedback_rate_submit");
    }

    @Nullable
    public String getFeedbackRateTitle() {
        return label("feedback_rate_title");
    }

    /**
     * Attachment alerts cover error, quota and size as three keys. A website that sets only one
     * leaves the other two null.
     */
    @Nullable
    public String getFormAttachAlertError() {
        return label("form_attach_alert_error");
    }

    @Nullable
    public String getFormAttachAlertQuota() {
        return label("form_attach_alert_quota");
    }

    @Nullable
    public String getFormAttachAlertSize() {
        return label("form_attach_alert_size");
    }

    @Nullable
    public String getFormAttachTooltip() {
        return label("form_attach_tooltip");
    }

    /**
     * Preparing and uploading are two distinct wait labels read from separate keys.
     */
    @Nullable
    public String getFormAttachWaitPreparing() {
        return label("form_attach_wait_preparing");
    }

    @Nullable
    public String getFormAttachWaitUploading() {
        return label("form_attach_wait_uploading");
    }

    @Nullable
    public String getFormFeedbackTooltip() {
        return label("form_feedback_tooltip");
    }

    @Nullable
    public String getFormFieldDisabled() {
        return label("form_field_disabled");
    }

    @Nullable
    public String getFormFieldMessage() {
        return label("form_field_message");
    }

    @Nullable
    public String getFormSendHint() {
        return label("form_send_hint");
    }

    @Nullable
    public String getFormSmileyTooltip() {
        return label("form_smiley_tooltip");
    }

    @Nullable
    public String getGameControlsStop() {
        return label("game_controls_stop");
    }

    /**
     * The header labels below cover channels, helpdesk, mode and ongoing status. All are flat keys
     * in the same labels map; there is no nested object.
     */
    @Nullable
    public String getHeaderChannels() {
        return label("header_channels");
    }

    @Nullable
    public String getHeaderHelpdeskCurated() {
        return label("header_helpdesk_curated");
    }

    @Nullable
    public String getHeaderHelpdeskResults() {
        return label("header_helpdesk_results");
    }

    @Nullable
    public String getHeaderInitialAvatarWebsiteTooltip() {
        return label("header_initial_avatar_website_tooltip");
    }

    @Nullable
    public String getHeaderModeChat() {
        return label("header_mode_chat");
    }

    @Nullable
    public String getHeaderModeHelpdesk() {
        return label("header_mode_helpdesk");
    }

    /**
     * Continuing on a channel has a base key plus email and phone variants, and each falls back on
     * its own.
     */
    @Nullable
    public String getHeaderOngoingChannelContinue() {
        return label("header_ongoing_channel_continue");
    }

    @Nullable
    public String getHeaderOngoingChannelContinueEmail() {
        return label("header_ongoing_channel_continue_email");
    }

    @Nullable
    public String getHeaderOngoingChannelContinuePhone() {
        return label("header_ongoing_channel_continue_phone");
    }

    @Nullable
    public String getHeaderOngoingFrom() {
        return label("header_ongoing_from");
    }

    /**
     * The four ongoing-status keys (away, last, metrics, online) are looked up independently, with
     * no order or precedence between them.
     */
    @Nullable
    public String getHeaderOngoingStatusAway() {
        return label("header_ongoing_status_away");
    }

    @Nullable
    public String getHeaderOngoingStatusLast() {
        return label("header_ongoing_status_last");
    }

    @Nullable
    public String getHeaderOngoingStatusMetrics() {
        return label("header_ongoing_status_metrics");
    }

    @Nullable
    public String getHeaderOngoingStatusOnline() {
        return label("header_ongoing_status_online");
    }

    /**
     * The health labels are read like any other label, from keys beginning with health_.
     */
    @Nullable
    public String getHealthLabelLink() {
        return label("health_label_link");
    }

    @Nullable
    public String getHealthLabelUpdates() {
        return label("health_label_updates");
    }

    @Nullable
    public String getHealthMain() {
        return label("health_main");
    }

    /**
     * The helpdesk search keys cover the empty, form-field and unpopulated cases, one key for
     * each.
     */
    @Nullable
    public String getHelpdeskSearchEmpty() {
        return label("helpdesk_search_empty");
    }

    @Nullable
    public String getHelpdeskSearchFormField() {
        return label("helpdesk_search_form_field");
    }

    @Nullable
    public String getHelpdeskSearchUnpopulated() {
        return label("helpdesk_search_unpopulated");
    }

    @Nullable
    public String getHelpdeskViewerOpenTooltip() {
        return label("helpdesk_viewer_open_tooltip");
    }

    @Nullable
    public String getMessageErrorRetry() {
        return label("message_error_retry");
    }

    @Nullable
    public String getMessageInfoRead() {
        return label("message_info_read");
    }

    /**
     * The feedback prompt's labels use the message_text_feedback_ prefix, with separate keys for
     * the ask, main, both picks and submitted texts.
     */
    @Nullable
    public String getMessageTextFeedbackAsk() {
        return label("message_text_feedback_ask");
    }

    @Nullable
    public String getMessageTextFeedbackMain() {
        return label("message_text_feedback_main");
    }

    @Nullable
    public String getMessageTextFeedbackPickIgnore() {
        return label("message_text_feedback_pick_ignore");
    }

    @Nullable
    public String getMessageTextFeedbackPickRate() {
        return label("message_text_feedback_pick_rate");
    }

    @Nullable
    public String getMessageTextFeedbackSubmitted() {
        return label("message_text_feedback_submitted");
    }

    /**
     * The game prompt has ask, main and two pick keys, pick_no and pick_yes.
     */
    @Nullable
    public String getMessageTextGameAsk() {
        return label("message_text_game_ask");
    }

    @Nullable
    public String getMessageTextGameMain() {
        return label("message_text_game_main");
    }

    @Nullable
    public String getMessageTextGamePickNo() {
        return label("message_text_game_pick_no");
    }

    @Nullable
    public String getMessageTextGamePickYes() {
        return label("message_text_game_pick_yes");
    }

    /**
     * The identity prompt splits into ask, field and pick keys, each with email and phone
     * variants, plus a generic ask and main.
     */
    @Nullable
    public String getMessageTextIdentityAsk() {
        return label("message_text_identity_ask");
    }

    @Nullable
    public String getMessageTextIdentityAskEmail() {
        return label("message_text_identity_ask_email");
    }

    @Nullable
    public String getMessageTextIdentityAskFieldEmail() {
        return label("message_text_identity_ask_field_email");
    }

    @Nullable
    public String getMessageTextIdentityAskFieldPhone() {
        return label("message_text_identity_ask_field_phone");
    }

    @Nullable
    public String getMessageTextIdentityAskPhone() {
        return label("message_text_identity_ask_phone");
    }

    @Nullable
    public String getMessageTextIdentityMain() {
        return label("message_text_identity_main");
    }

    @Nullable
    public String getMessageTextIdentityPickEmail() {
        return label("message_text_identity_pick_email");
    }

    @Nullable
    public String getMessageTextIdentityPickPhone() {
        return label("message_text_identity_pick_phone");
    }

    @Nullable
    public String getOfflineLabelFrozen() {
        return label("offline_label_frozen");
    }

    @Nullable
    public String getOfflineMain() {
        return label("offline_main");
    }

    /**
     * The picker labels cover GIF search text and the selector tabs for GIFs and smileys.
     */
    @Nullable
    public String getPickersGifNoResults() {
        return label("pickers_gif_no_results");
    }

    @Nullable
    public String getPickersGifSearch() {
        return label("pickers_gif_search");
    }

    @Nullable
    public String getPickersSelectorGifs() {
        return label("pickers_selector_gifs");
    }

    @Nullable
    public String getPickersSelectorSmileys() {
        return label("pickers_selector_smileys");
    }

    /**
     * theme_text_chat and theme_welcome_chat are plain label keys here. Inside this class they
     * have no tie to the themeText and themeWelcome settings strings.
     */
    @Nullable
    public String getThemeTextChat() {
        return label("theme_text_chat");
    }

    @Nullable
    public String getThemeWelcomeChat() {
        return label("theme_welcome_chat");
    }
}
