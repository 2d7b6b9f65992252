/*
 * Resolves the chat screens' theme style ids, palette colors, color state lists and user-facing
 * strings from the settings the controller singleton currently holds. Most getters re-read those
 * settings on every call, so their results follow whatever settings are current, with no caching
 * here. Most colors and every string getter first consult the optional custom theme inside the
 * settings, and a non-null field there wins. Otherwise, colors come from color resources whose
 * names are built from the palette key plus a shade suffix, and strings come from bundled string
 * resources. A missing color resource yields 0, and a missing style yields id 0.
 */
package im.crisp.client.internal.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.customization.CustomTheme;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.utils.ColorUtils;
import im.crisp.client.internal.util.ResourceUtils;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Holds only static members and nested types. The nested ThemeColor and ChatStrings can call the
 * private getThemeOverrides because Java lets nested types reach private members of the enclosing
 * class.
 */
public final class ThemeHelper {

    /**
     * Looks up the NoActionBar style for the current palette by name at run time, which is why the
     * discouraged getIdentifier lint is suppressed. Only the first letter of the key is
     * capitalized, so BLUE_GREY with key "bluegrey" asks for the style ending
     * ".NoActionBar.Bluegrey", and DEFAULT asks for ".Blue". When the package has no style of that
     * name, getIdentifier returns 0 and that 0 is passed to the caller unchanged.
     */
    @SuppressLint("DiscouragedApi")
    public static int getNoActionBarThemeId(@NonNull Context context) {
        ThemeColor currentColor = ThemeColor.getThemeColor();
        // Locale.ROOT keeps the upper-casing independent of the device locale, so INDIGO's
        // "indigo" still becomes "Indigo" on a Turkish-locale device. substring(0, 1) needs a
        // non-empty key, and every constant's key is non-empty.
        String themeId = "Theme.Crisp.SDK.NoActionBar." + currentColor.getKey().substring(0, 1).toUpperCase(Locale.ROOT) + currentColor.getKey().substring(1);
        return context.getResources().getIdentifier(themeId, "style", context.getPackageName());
    }

    /**
     * Uses the same name-based lookup as getNoActionBarThemeId, but for the Dialog style family;
     * for example, DEEP_ORANGE asks for the style ending ".Dialog.Deeporange". Returns 0 when no
     * such style exists.
     */
    @SuppressLint("DiscouragedApi")
    public static int getDialogThemeId(@NonNull Context context) {
        ThemeColor currentColor = ThemeColor.getThemeColor();
        String themeId = "Theme.Crisp.SDK.Dialog." + currentColor.getKey().substring(0, 1).toUpperCase(Locale.ROOT) + currentColor.getKey().substring(1);
        return context.getResources().getIdentifier(themeId, "style", context.getPackageName());
    }

    /**
     * Returns null in two cases: no settings have arrived yet, or the settings carry no custom
     * theme. Every override-aware getter in this file calls this and treats null as "use the
     * bundled value".
     */
    @Nullable
    private static CustomTheme getThemeOverrides() {
        SettingsEvent settings = CrispController.getInstance().getSettings();
        CustomTheme theme = null;
        if (settings != null) {
            theme = settings.getCustomTheme();
        }
        return theme;
    }

    /**
     * Palettes the settings can select. The SerializedName value is the JSON spelling Gson matches
     * when deserializing, and the constructor key is the fragment used in resource and style
     * names. Multi-word names drop their underscore in the key, so "blue_grey" maps to "bluegrey"
     * and "light_blue" (LIGHT_GLUE) maps to "lightblue".
     */
    public enum ThemeColor {
        /**
         * JSON "default" deserializes to DEFAULT, which reuses the key "blue". DEFAULT and BLUE
         * therefore resolve to exactly the same colors and styles.
         */
        @SerializedName("default")
        DEFAULT("blue"),
        @SerializedName("amber")
        AMBER("amber"),
        @SerializedName("black")
        BLACK("black"),
        @SerializedName("blue")
        BLUE("blue"),
        @SerializedName("blue_grey")
        BLUE_GREY("bluegrey"),
        @SerializedName("light_blue")
        LIGHT_GLUE("lightblue"),
        @SerializedName("brown")
        BROWN("brown"),
        @SerializedName("cyan")
        CYAN("cyan"),
        @SerializedName("green")
        GREEN("green"),
        @SerializedName("light_green")
        LIGHT_GREEN("lightgreen"),
        @SerializedName("grey")
        GREY("grey"),
        @SerializedName("indigo")
        INDIGO("indigo"),
        @SerializedName("orange")
        ORANGE("orange"),
        @SerializedName("deep_orange")
        DEEP_ORANGE("deeporange"),
        @SerializedName("pink")
        PINK("pink"),
        @SerializedName("purple")
        PURPLE("purple"),
        @SerializedName("deep_purple")
        DEEP_PURPLE("deeppurple"),
        @SerializedName("red")
        RED("red"),
        @SerializedName("teal")
        TEAL("teal");

        /**
         * Fragments of the color resource names: THEME, then the key, then one suffix. For TEAL
         * with SHADE_700, the concatenation ends in "teal_shade700". If a fragment is renamed here
         * without renaming the color resources, every lookup of that shade returns 0.
         */
        private static final String THEME = "crisp_sdk_theme_";
        private static final String REGULAR = "_regular";
        private static final String SHADE_100 = "_shade100";
        private static final String SHADE_600 = "_shade600";
        private static final String SHADE_700 = "_shade700";
        private static final String SHADE_800 = "_shade800";
        private static final String SHADE_900 = "_shade900";

        /**
         * Returns the current palette from the latest settings. DEFAULT is chosen only when there
         * are no settings at all; when settings exist, their themeColor value is returned as is.
         */
        @NonNull
        public static ThemeColor getThemeColor() {
            SettingsEvent settings = CrispController.getInstance().getSettings();
            if (settings != null) {
                return settings.settings.themeColor;
            } else {
                return ThemeColor.DEFAULT;
            }
        }

        /**
         * Resolves a color resource by its built name in the host package. Returns 0, a fully
         * transparent color, when no resource has that name, so a missing shade draws nothing
         * instead of throwing.
         */
        @ColorInt
        @SuppressLint("DiscouragedApi")
        private static int getColor(@NonNull Context context, @NonNull String name) {
            int color = 0;
            Resources res = context.getResources();
            int id = res.getIdentifier(name, "color", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, so the color stays 0 and the lookup
            // below is skipped.
            if (id != 0) {
                color = res.getColor(id);
            }
            return color;
        }

        /**
         * Background for the segmented header buttons. The checked state uses shade 700 of the
         * current palette, or the custom shade-700 override when one is set.
         */
        @NonNull
        public static ColorStateList getSegmentedHeaderBackgroundColor(@NonNull Context context) {
            ThemeColor color = ThemeColor.getThemeColor();
            int checkedColor = color.getShade700(context);
            int uncheckedColor = Color.TRANSPARENT;

            // The empty state set must stay last, since it matches every state. Here the checked
            // state gets shade 700 and every other state is transparent.
            return new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{checkedColor, uncheckedColor});
        }

        /**
         * Background for the media-selection buttons. The checked state uses the palette's regular
         * color or its override; the unchecked state uses a fixed color resource that does not
         * change with the palette. The empty state set comes last, as in the header list, so it
         * catches only states the checked entry missed.
         */
        @NonNull
        public static ColorStateList getSegmentedMediaBackgroundColor(@NonNull Context context) {
            ThemeColor color = ThemeColor.getThemeColor();
            int checkedColor = color.getRegular(context);
            int uncheckedColor = context.getResources().getColor(R.color.crisp_sdk_chat_mediaselection_selectionbutton_background_unchecked);

            return new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{checkedColor, uncheckedColor});
        }

        /**
         * Text color for the media-selection buttons. The checked state uses getReverse, meaning
         * the custom reverse override or the theme's colorOnPrimary; the unchecked state uses a
         * fixed color resource.
         */
        @NonNull
        public static ColorStateList getSegmentedMediaTextColor(@NonNull Context context) {
            ThemeColor color = ThemeColor.getThemeColor();
            int checkedColor = color.getReverse(context);
            int uncheckedColor = context.getResources().getColor(R.color.crisp_sdk_chat_mediaselection_selectionbutton_text_unchecked);

            return new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{checkedColor, uncheckedColor});
        }

        /**
         * Tint for checkable icons. ColorStateList picks the first entry whose state set is fully
         * matched, so the order decides the result. Enabled and checked gives activeColor; enabled
         * but unchecked gives the fixed default icon color; anything else, meaning disabled, falls
         * through to the empty set and gets the dimmed color.
         */
        @NonNull
        public static ColorStateList getCheckableIconTint(@NonNull Context context, @ColorInt int activeColor) {
            // Reads colorOnSurface from the context's theme; getColor(0, 0) yields 0 if the theme
            // does not define it.
            TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{com.google.android.material.R.attr.colorOnSurface});
            int textColor = ta.getColor(0, 0);
            // The styled-attribute array must be recycled once its value is read so it can be
            // reused; nothing reads from it after this line.
            ta.recycle();
            int regularColor = context.getResources().getColor(R.color.crisp_sdk_chat_textview_buttons_icon_default);
            // The disabled color is colorOnSurface passed through ColorUtils.withAlpha with 0.38.
            // It therefore follows the theme's surface color, not the palette.
            int disabledColor = ColorUtils.withAlpha(textColor, 0.38F);
            // Worked case: a disabled, checked view has state_checked but not state_enabled. It
            // fails both of the first two entries and gets disabledColor. An enabled, checked view
            // matches the first entry and gets activeColor.
            return new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                            new int[]{android.R.attr.state_enabled},
                            new int[]{},
                    },
                    new int[]{
                            activeColor,
                            regularColor,
                            disabledColor,
                    }
            );
        }

        /**
         * Resource-name fragment for this palette. The theme id getters also use it as the source
         * of the capitalized style suffix.
         */
        private final String key;

        ThemeColor(String key) {
            this.key = key;
        }

        public final String getKey() {
            return this.key;
        }

        /**
         * Returns the palette's regular color. The custom regular color wins when set; otherwise
         * the color resource for this constant's key with the regular suffix is used. The override
         * comes from the settings' custom theme, not from this constant, so while an override is
         * present every constant returns the same value. The same holds for the other
         * override-aware shades.
         */
        @ColorInt
        public final int getRegular(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                Integer override = overrides.getColorRegular();
                // Null means the custom theme leaves this color unset. The check must come before
                // the return, because auto-unboxing a null Integer would throw.
                if (override != null) {
                    return override;
                }
            }
            // For CYAN, this resolves the resource ending "cyan_regular"; if that resource is
            // missing, the result is 0.
            return getColor(context, THEME + this.key + REGULAR);
        }

        /**
         * Shade 100: the custom shade-100 override if present, otherwise the "_shade100" resource
         * for this key, otherwise 0.
         */
        @ColorInt
        public final int getShade100(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                Integer override = overrides.getColorShade100();
                if (override != null) {
                    return override;
                }
            }
            return getColor(context, THEME + this.key + SHADE_100);
        }

        /**
         * Shade 600 has no override field, so it always comes from the resource for this key, or 0
         * if that is absent, even when a custom theme sets other shades.
         */
        @ColorInt
        public final int getShade600(@NonNull Context context) {
            return getColor(context, THEME + this.key + SHADE_600);
        }

        /**
         * Shade 700, which getSegmentedHeaderBackgroundColor uses for its checked state: the
         * override first, then the "_shade700" resource for this key.
         */
        @ColorInt
        public final int getShade700(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                Integer override = overrides.getColorShade700();
                if (override != null) {
                    return override;
                }
            }
            return getColor(context, THEME + this.key + SHADE_700);
        }

        /**
         * Like shade 600, shade 800 reads only the color resource and ignores any custom theme.
         */
        @ColorInt
        public final int getShade800(@NonNull Context context) {
            return getColor(context, THEME + this.key + SHADE_800);
        }

        /**
         * Shade 900: the custom shade-900 override first, then the "_shade900" resource for this
         * key, then 0.
         */
        @ColorInt
        public final int getShade900(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                Integer override = overrides.getColorShade900();
                if (override != null) {
                    return override;
                }
            }
            return getColor(context, THEME + this.key + SHADE_900);
        }

        /**
         * Reverse color: the custom reverse override if set. Otherwise there is no per-key
         * resource; the color is read from the context theme's colorOnPrimary, so the result
         * depends on the theme the context carries and not on this constant.
         */
        @ColorInt
        public final int getReverse(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                Integer override = overrides.getColorReverse();
                if (override != null) {
                    return override;
                }
            }
            // Uses the same read-then-recycle pattern as getCheckableIconTint; a theme without
            // colorOnPrimary yields 0.
            TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{com.google.android.material.R.attr.colorOnPrimary});
            int color = ta.getColor(0, 0);
            ta.recycle();
            return color;
        }
    }

    /**
     * String getters for the chat UI, all built on one rule: a non-null custom-theme field is
     * returned, otherwise the bundled string resource. Some getters fill the first literal "%1s"
     * in an override; replaceFirst treats "%1s" as a regex that matches exactly those three
     * characters. Bundled strings receive the same values as Android format arguments instead.
     */
    public static final class ChatStrings {
        /**
         * Returns the welcome line, personalized with the settings' name when settings exist. An
         * override takes precedence over the welcome variant chosen in the settings. Otherwise the
         * variant key selects a string resource, falling back to the default variant when the key
         * has no resource.
         */
        @NonNull
        public static String getWelcomeMessage(@NonNull Context context) {
            SettingsEvent settings = CrispController.getInstance().getSettings();
            // Stays null when no settings are loaded. That later selects the getString overload
            // without format arguments.
            String nickname = null;
            if (settings != null) {
                nickname = settings.name;
            }
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getThemeWelcomeChat();
                if (override != null) {
                    if (nickname != null) {
                        // Matcher.quoteReplacement keeps "$" and "\" in the name literal; without
                        // it, replaceFirst would treat "$" as a group reference and could throw.
                        // Only the first "%1s" is replaced, and an override without one is
                        // returned unchanged.
                        override = override.replaceFirst("%1s", Matcher.quoteReplacement(nickname));
                    }
                    return override;
                }
            }
            // "default" is used only when no settings exist; with settings, themeWelcome is taken
            // as is.
            String key = "default";
            if (settings != null) {
                key = settings.settings.themeWelcome;
            }
            // The resource name is the welcome prefix, the key, then "_chat". For key "default",
            // this names the same string as the fallback below.
            int id = ResourceUtils.getStringId(context, "crisp_sdk_theme_welcome_" + key + "_chat");
            // A zero id means there is no string of that name, so an unknown variant key still
            // shows the bundled default welcome instead of failing in getString.
            if (id == 0) {
                id = R.string.crisp_sdk_theme_welcome_default_chat;
            }
            // With a name, the string is formatted with it as the first argument. Without a name,
            // getString returns the resource text with no formatting applied, so any placeholder
            // in it stays as written.
            if (nickname != null) {
                return context.getString(id, nickname);
            } else {
                return context.getString(id);
            }
        }

        /**
         * Default chat text, chosen like the welcome message: the override first, then the
         * resource for the settings' themeText key, then the default variant when that resource is
         * missing. No name is substituted here.
         */
        @NonNull
        public static String getDefaultChatText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getThemeTextChat();
                if (override != null) {
                    return override;
                }
            }
            SettingsEvent settings = CrispController.getInstance().getSettings();
            String key = "default";
            if (settings != null) {
                key = settings.settings.themeText;
            }
            int id = ResourceUtils.getStringId(context, "crisp_sdk_theme_text_" + key + "_chat");
            if (id == 0) {
                id = R.string.crisp_sdk_theme_text_default_chat;
            }
            return context.getString(id);
        }

        /**
         * Header label for chat mode; it takes no arguments, so an override is returned verbatim.
         */
        @NonNull
        public static String getChatModeLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderModeChat();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_mode_chat);
        }

        /**
         * Header label for helpdesk mode; uses the same override-then-resource order as
         * getChatModeLabel.
         */
        @NonNull
        public static String getHelpdeskModeLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderModeHelpdesk();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_mode_helpdesk);
        }

        /**
         * Avatar tooltip with a count. The count is converted to a string on both paths, so the
         * resource receives a string argument. For example, count 3 with an override "%1s online"
         * gives "3 online".
         */
        @NonNull
        public static String getInitialAvatarTooltip(@NonNull Context context, int count) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderInitialAvatarWebsiteTooltip();
                if (override != null) {
                    return override.replaceFirst("%1s", Integer.toString(count));
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_initial_avatar_website_tooltip, Integer.toString(count));
        }

        /**
         * Joins nickname, a middle word and brand with single spaces. The override supplies only
         * the middle word, not a template. With nickname "Agent", middle word "from" and brand
         * "Store", the result is "Agent from Store".
         */
        @NonNull
        public static String getOngoingFromLabel(@NonNull Context context, @NonNull String nickname, @NonNull String brand) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderOngoingFrom();
                if (override != null) {
                    return nickname + ' ' + override + ' ' + brand;
                }
            }
            return nickname + ' ' + context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_from) + ' ' + brand;
        }

        /**
         * Online status label; override or resource, no arguments.
         */
        @NonNull
        public static String getOnlineStatusLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderOngoingStatusOnline();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_status_online);
        }

        /**
         * Away status label; override or resource, no arguments.
         */
        @NonNull
        public static String getAwayStatusLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderOngoingStatusAway();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_status_away);
        }

        /**
         * The duration text from DateFormatter.formatDuration is lowercased with the device's
         * default locale first. The same lowercased text then fills the override's first "%1s" or
         * the resource's first argument.
         */
        @NonNull
        public static String getMetricsStatusLabel(@NonNull Context context, long value) {
            String duration = DateFormatter.formatDuration(context, value).toLowerCase(Locale.getDefault());
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderOngoingStatusMetrics();
                if (override != null) {
                    return override.replaceFirst("%1s", duration);
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_status_metrics, duration);
        }

        /**
         * Works like getMetricsStatusLabel, but with a date formatted by DateFormatter.formatDate,
         * lowercased in the default locale, and placed into the override's first "%1s" or the
         * resource's argument.
         */
        @NonNull
        public static String getLastSeenLabel(@NonNull Context context, @NonNull Date date) {
            String formattedDate = DateFormatter.formatDate(context, date).toLowerCase(Locale.getDefault());
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderOngoingStatusLast();
                if (override != null) {
                    return override.replaceFirst("%1s", formattedDate);
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_status_last, formattedDate);
        }

        /**
         * Channels header label; override or resource.
         */
        @NonNull
        public static String getChannelsLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderChannels();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_channels);
        }

        /**
         * The caller's available text fills the override's first "%1s", or is passed as the
         * resource's format argument.
         */
        @NonNull
        public static String getContinueChannelLabel(@NonNull Context context, @NonNull String available) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderOngoingChannelContinue();
                if (override != null) {
                    return override.replaceFirst("%1s", available);
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue, available);
        }

        /**
         * Unlike getContinueChannelLabel, the email and phone continue labels take no argument.
         */
        @NonNull
        public static String getContinueEmailLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderOngoingChannelContinueEmail();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue_email);
        }

        @NonNull
        public static String getContinuePhoneLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderOngoingChannelContinuePhone();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue_phone);
        }

        /**
         * Helpdesk header labels for curated and result lists; each has its own override field.
         */
        @NonNull
        public static String getCuratedHelpdeskLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderHelpdeskCurated();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_helpdesk_curated);
        }

        @NonNull
        public static String getHelpdeskResultsLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHeaderHelpdeskResults();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_helpdesk_results);
        }

        /**
         * Alert shown for new messages; override or resource.
         */
        @NonNull
        public static String getNewMessagesAlert(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getAlertsNewMessages();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_alerts_new_messages);
        }

        /**
         * Alert for an invalid email; override or resource.
         */
        @NonNull
        public static String getInvalidEmailAlert(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getAlertsEmailInvalid();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_alerts_email_invalid);
        }

        /**
         * Two override fields and two resources are chosen by online. A missing override for the
         * chosen branch falls back to that branch's resource, never to the other branch's
         * override.
         */
        @NonNull
        public static String getWaitReplyAlert(@NonNull Context context, boolean online) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = null;
                if (online) {
                    override = overrides.getAlertsWaitReplyOnline();
                } else {
                    override = overrides.getAlertsWaitReplyAway();
                }
                if (override != null) {
                    return override;
                }
            }
            return online ?
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_wait_reply_online) :
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_wait_reply_away);
        }

        /**
         * force picks between the forced and default email warnings; a missing override for that
         * branch falls back to the matching resource.
         */
        @NonNull
        public static String getWarnReplyEmailAlert(@NonNull Context context, boolean force) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = null;
                if (force) {
                    override = overrides.getAlertsWarnReplyEmailForce();
                } else {
                    override = overrides.getAlertsWarnReplyEmailDefault();
                }
                if (override != null) {
                    return override;
                }
            }
            return force ?
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_email_force) :
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_email_default);
        }

        /**
         * Same branching as getWarnReplyEmailAlert, applied to the phone warnings.
         */
        @NonNull
        public static String getWarnReplyPhoneAlert(@NonNull Context context, boolean force) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = null;
                if (force) {
                    override = overrides.getAlertsWarnReplyPhoneForce();
                } else {
                    override = overrides.getAlertsWarnReplyPhoneDefault();
                }
                if (override != null) {
                    return override;
                }
            }
            return force ?
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_phone_force) :
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_phone_default);
        }

        /**
         * Picker tab labels and GIF search texts follow; each reads its own override field and has
         * no arguments.
         */
        @NonNull
        public static String getSmileysPickerLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getPickersSelectorSmileys();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_selector_smileys);
        }

        @NonNull
        public static String getGifsPickerLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getPickersSelectorGifs();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_selector_gifs);
        }

        @NonNull
        public static String getGifSearchHint(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getPickersGifSearch();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_gif_search);
        }

        @NonNull
        public static String getGifNoResultsText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getPickersGifNoResults();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_gif_no_results);
        }

        /**
         * The feedback rating title, placeholder and submit label are independent fields, so
         * overriding one leaves the others bundled.
         */
        @NonNull
        public static String getRateTitle(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFeedbackRateTitle();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_title);
        }

        @NonNull
        public static String getRatePlaceholder(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFeedbackRatePlaceholder();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_placeholder);
        }

        @NonNull
        public static String getRateSubmit(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFeedbackRateSubmit();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_submit);
        }

        /**
         * Read receipt info; override or resource.
         */
        @NonNull
        public static String getReadInfo(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageInfoRead();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_info_read);
        }

        /**
         * Text for retrying a failed message; override or resource.
         */
        @NonNull
        public static String getRetryError(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageErrorRetry();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_error_retry);
        }

        /**
         * enabled selects between the message field text and the disabled text; each branch has
         * its own override and resource.
         */
        @NonNull
        public static String getFormFieldMessage(@NonNull Context context, boolean enabled) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = null;
                if (enabled) {
                    override = overrides.getFormFieldMessage();
                } else {
                    override = overrides.getFormFieldDisabled();
                }
                if (override != null) {
                    return override;
                }
            }
            return enabled ?
                    context.getString(R.string.crisp_sdk_chat_chat_form_field_message) :
                    context.getString(R.string.crisp_sdk_chat_chat_form_field_disabled);
        }

        /**
         * The send hint, attach tooltip, attach progress texts and attach alerts below each map
         * one override field to one resource.
         */
        @NonNull
        public static String getSendHint(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFormSendHint();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_send_hint);
        }

        @NonNull
        public static String getAttachTooltip(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFormAttachTooltip();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_tooltip);
        }

        @NonNull
        public static String getPreparingAttachText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFormAttachWaitPreparing();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_wait_preparing);
        }

        @NonNull
        public static String getUploadingAttachText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFormAttachWaitUploading();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_wait_uploading);
        }

        /**
         * Alerts for attachment quota, size and generic errors; each has a separate override.
         */
        @NonNull
        public static String getQuotaAlert(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFormAttachAlertQuota();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_alert_quota);
        }

        @NonNull
        public static String getSizeAlert(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFormAttachAlertSize();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_alert_size);
        }

        @NonNull
        public static String getErrorAlert(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFormAttachAlertError();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_alert_error);
        }

        /**
         * Tooltips for the smiley and feedback buttons; override or resource.
         */
        @NonNull
        public static String getSmileyTooltip(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFormSmileyTooltip();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_smiley_tooltip);
        }

        @NonNull
        public static String getFeedbackTooltip(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getFormFeedbackTooltip();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_feedback_tooltip);
        }

        /**
         * Label for stopping a game; override or resource.
         */
        @NonNull
        public static String getStopGameLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getGameControlsStop();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_game_controls_stop);
        }

        /**
         * The identity, game and feedback message texts below map one-to-one to their override
         * fields; none take arguments.
         */
        @NonNull
        public static String getIdentityMainText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextIdentityMain();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_main);
        }

        @NonNull
        public static String getIdentityAskText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextIdentityAsk();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask);
        }

        @NonNull
        public static String getPickEmailText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextIdentityPickEmail();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_pick_email);
        }

        @NonNull
        public static String getPickPhoneText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextIdentityPickPhone();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_pick_phone);
        }

        @NonNull
        public static String getGameMainText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextGameMain();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_main);
        }

        @NonNull
        public static String getGameAskText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextGameAsk();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_ask);
        }

        @NonNull
        public static String getGamePickYesText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextGamePickYes();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_yes);
        }

        @NonNull
        public static String getGamePickNoText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextGamePickNo();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_no);
        }

        /**
         * The email and phone identity prompts come as pairs: an ask text and a field text, each
         * overridable separately.
         */
        @NonNull
        public static String getAskEmailText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextIdentityAskEmail();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_email);
        }

        @NonNull
        public static String getAskFieldEmailText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextIdentityAskFieldEmail();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_field_email);
        }

        @NonNull
        public static String getAskPhoneText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextIdentityAskPhone();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_phone);
        }

        @NonNull
        public static String getAskFieldPhoneText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextIdentityAskFieldPhone();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_field_phone);
        }

        /**
         * The feedback message texts cover the main prompt, the ask prompt, the rate and ignore
         * choices, and the submitted confirmation.
         */
        @NonNull
        public static String getFeedbackMainText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextFeedbackMain();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_main);
        }

        @NonNull
        public static String getFeedbackAskText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextFeedbackAsk();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_ask);
        }

        @NonNull
        public static String getPickRateText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextFeedbackPickRate();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_pick_rate);
        }

        @NonNull
        public static String getPickIgnoreText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextFeedbackPickIgnore();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_pick_ignore);
        }

        @NonNull
        public static String getFeedbackSubmittedText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getMessageTextFeedbackSubmitted();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_submitted);
        }

        /**
         * Offline main text and frozen label; override or resource.
         */
        @NonNull
        public static String getOfflineMainText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getOfflineMain();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_offline_main);
        }

        @NonNull
        public static String getFrozenLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getOfflineLabelFrozen();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_offline_label_frozen);
        }

        /**
         * The health main text, link label and updates label each read their own override field.
         */
        @NonNull
        public static String getHealthMainText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHealthMain();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_health_main);
        }

        @NonNull
        public static String getHealthLinkLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHealthLabelLink();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_health_label_link);
        }

        @NonNull
        public static String getHealthUpdatesLabel(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHealthLabelUpdates();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_health_label_updates);
        }

        /**
         * Helpdesk search empty text, unpopulated text and field text; override or resource, no
         * arguments.
         */
        @NonNull
        public static String getSearchEmptyText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHelpdeskSearchEmpty();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_empty);
        }

        @NonNull
        public static String getSearchUnpopulatedText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHelpdeskSearchUnpopulated();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_unpopulated);
        }

        @NonNull
        public static String getSearchFormFieldText(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHelpdeskSearchFormField();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_form_field);
        }

        /**
         * Tooltip for opening the helpdesk viewer; uses the same override-then-resource order as
         * every other getter here.
         */
        @NonNull
        public static String getViewerOpenTooltip(@NonNull Context context) {
            CustomTheme overrides = getThemeOverrides();
            if (overrides != null) {
                String override = overrides.getHelpdeskViewerOpenTooltip();
                if (override != null) {
                    return override;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_viewer_open_tooltip);
        }
    }
}
