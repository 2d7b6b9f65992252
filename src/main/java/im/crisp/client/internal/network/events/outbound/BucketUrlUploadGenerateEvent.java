package im.crisp.client.internal.network.events.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.util.ObjectStreamReader;

import java.io.Serializable;
import java.net.URL;

/**
 * A request for an upload URL (bucket:url:upload:generate); the cache tracks one at a time.
 */
public final class BucketUrlUploadGenerateEvent implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("url")
    private URL url;

    protected Object writeReplace() {
        return new ObjectStreamReader.JsonForm(BucketUrlUploadGenerateEvent.class, this);
    }

    public String getId() {
        return id;
    }

    public void setUrl(@NonNull URL url) {
        this.url = url;
    }
}
