/*
 * Gson fills the three fields and the getters only read them; a field missing from the JSON keeps
 * its default, so enabled is false, url is null and timestamp is 0.
 */
package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * What the settings API answers before the settings: whether the chat is on and where its socket
 * is.
 */
public final class Prelude {

    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("url")
    private URL url;

    @SerializedName("timestamp")
    private long timestamp;

    public boolean isEnabled() {
        return enabled;
    }

    public URL getUrl() {
        return url;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
