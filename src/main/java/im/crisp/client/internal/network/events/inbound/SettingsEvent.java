/*
 * Gson fills most fields from the settings payload; websiteId and url also have setters, and
 * customization is set only through setCustomization. When settings may be missing, normalize must
 * run before isHelpdeskEnabled or isReadStatusEnabled, since both read the settings object
 * directly. Java serialization stores a JsonForm, through writeReplace, instead of the fields.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.customization.CustomTheme;
import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.data.settings.ContactChannel;
import im.crisp.client.internal.plugin.CustomizationPlugin;
import im.crisp.client.internal.util.ObjectStreamReader;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

/**
 * The website's settings, as the settings REST API gives them, with the website ID and the socket
 * URL of the prelude.
 */
public final class SettingsEvent implements Serializable {

    @SerializedName("website_id")
    private String websiteId;

    @SerializedName("url")
    private URL url;

    @SerializedName("name")
    public String name;

    @SerializedName("helpdesk_url")
    @Nullable
    private String helpdeskUrl;

    @SerializedName("settings")
    public Settings settings;

    @SerializedName("options")
    public Options options;

    /**
     * Kept as sent, so that the cached copy is read back like the original.
     */
    @SerializedName("plugins")
    private JsonElement plugins;

    /**
     * Transient, so Java serialization skips it and Gson by default neither reads nor writes it;
     * getCustomTheme returns null until setCustomization runs.
     */
    @Nullable
    private transient CustomizationPlugin customization;

    /**
     * Java serialization writes this JsonForm in place of the event.
     */
    protected Object writeReplace() {
        return new ObjectStreamReader.JsonForm(SettingsEvent.class, this);
    }

    public String getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(@NonNull String websiteId) {
        this.websiteId = websiteId;
    }

    /**
     * @return The URL of the realtime socket.
     */
    public URL getUrl() {
        return url;
    }

    public void setUrl(@NonNull URL url) {
        this.url = url;
    }

    public void setCustomization(@NonNull CustomizationPlugin customization) {
        this.customization = customization;
    }

    @Nullable
    public CustomTheme getCustomTheme() {
        // Null when no customization was set; otherwise whatever theme the customization returns.
        return customization != null ? customization.getTheme() : null;
    }

    /**
     * @return Where the website's helpdesk is: its search and articles are below, by locale.
     */
    @Nullable
    public String getHelpdeskUrl() {
        return helpdeskUrl;
    }

    public boolean isHelpdeskEnabled() {
        // Throws NullPointerException if settings is null, that is, when it was absent and
        // normalize has not run.
        return settings.helpdesk;
    }

    public boolean isReadStatusEnabled() {
        return settings.readStatus;
    }

    /**
     * Gives the parts the website left out their defaults.
     */
    public void normalize() {
        // Missing settings take the shared Settings.DEFAULT object itself.
        if (settings == null) settings = Settings.DEFAULT;
        if (options == null) options = new Options();
        // After normalize, getChannels never returns null, because an absent list becomes empty.
        if (options.channels == null) options.channels = new ArrayList<>(0);
    }

    /**
     * How the visitor is asked for a way to be reached.
     */
    public static final class Options {

        /**
         * Gson sets these from the options object; booleans missing there stay false.
         */
        @SerializedName("channel_picker")
        private boolean channelPicker;

        @SerializedName("channel_required")
        private boolean channelRequired;

        @SerializedName("channels")
        private ArrayList<ContactChannel> channels;

        public boolean isChannelPickerEnabled() {
            return channelPicker;
        }

        public boolean isChannelRequired() {
            return channelRequired;
        }

        @NonNull
        public ArrayList<ContactChannel> getChannels() {
            // Null if the payload had no channels and normalize has not run yet.
            return channels;
        }
    }
}
