/*
 * Gson-mapped chatbox settings whose field initialisers act as defaults. A key missing from the
 * JSON keeps its initial value; for example, readStatus stays true.
 */
package im.crisp.client.internal.data;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.theme.ThemeHelper.ThemeColor;

/**
 * The website's chatbox settings.
 */
public final class Settings {

    /**
     * Used when the website sends no settings.
     */
    public static final Settings DEFAULT = new Settings();

    @SerializedName("color_theme")
    public ThemeColor themeColor = ThemeColor.DEFAULT;

    @SerializedName("text_theme")
    public String themeText = "default";

    @SerializedName("welcome_message")
    public String themeWelcome = "default";

    /**
     * helpdesk has no initialiser, so it stays false unless the JSON sets it true.
     */
    @SerializedName("helpdesk")
    public boolean helpdesk;

    @SerializedName("read_status")
    public boolean readStatus = true;
}
