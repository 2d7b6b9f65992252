/*
 * Only holds the url, website and title that Gson fills in from JSON; there are no accessors here.
 */
package im.crisp.client.internal.preview;

import com.google.gson.annotations.SerializedName;

/**
 * Preview of a link found in a message.
 */
public final class MessagePreview {

    @SerializedName("url")
    private String url;

    @SerializedName("website")
    private String website;

    @SerializedName("title")
    private String title;
}
