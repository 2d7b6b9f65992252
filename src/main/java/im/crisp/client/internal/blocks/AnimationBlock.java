/*
 * Animated image content whose url and type fields are filled only by Gson from message JSON; only
 * the URL has a getter.
 */
package im.crisp.client.internal.blocks;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * Animated image (GIF) content.
 */
public final class AnimationBlock extends MessageBlock {

    @SerializedName("url")
    private URL url;

    @SerializedName("type")
    private String type;

    public URL getUrl() {
        return url;
    }
}
