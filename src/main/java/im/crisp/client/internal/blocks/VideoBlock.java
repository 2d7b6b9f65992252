/*
 * Holds a deserialized video block with a media type, URL and duration; only the URL and duration
 * have getters.
 */
package im.crisp.client.internal.blocks;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public final class VideoBlock extends MessageBlock {

    @SerializedName("type")
    private String mediaType;

    @SerializedName("url")
    private URL url;

    @SerializedName("duration")
    private int duration;

    public URL getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }
}
