/*
 * Holds the theme object read from the customization plugin's JSON; theme stays null when the JSON
 * has no theme key.
 */
package im.crisp.client.internal.plugin;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.customization.CustomTheme;

/**
 * The customization plugin of the settings: the website's own colours and labels.
 */
public final class CustomizationPlugin {

    @SerializedName("theme")
    private CustomTheme theme;

    public CustomTheme getTheme() {
        return theme;
    }
}
