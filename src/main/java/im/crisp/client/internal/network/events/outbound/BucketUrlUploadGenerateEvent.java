/*
 * Holds the fields of one upload request, all set once by the constructor, plus a url that is
 * filled in later through setUrl; after construction only the url ever changes. Java serialization
 * writes the JsonForm returned by writeReplace in place of this object. Because the file Uri is
 * transient, Gson's default output and Java serialization both leave it out.
 */
package im.crisp.client.internal.network.events.outbound;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.util.ObjectStreamReader;

import java.io.Serializable;
import java.net.URL;

/**
 * A request for an upload URL (bucket:url:upload:generate) for a file the visitor picked; the
 * cache tracks one at a time, with the local file and, once uploaded, the file's URL.
 */
public final class BucketUrlUploadGenerateEvent implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    @SerializedName("size")
    private long size;

    /**
     * The local file: kept in the cache, not sent.
     */
    @SerializedName("file")
    private transient Uri file;

    /**
     * Null from construction until setUrl is called; nothing here clears it again.
     */
    @SerializedName("url")
    @Nullable
    private URL url;

    public BucketUrlUploadGenerateEvent(@NonNull String id, @NonNull String name, @NonNull String type,
                                        long size, @NonNull Uri file) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.size = size;
        this.file = file;
    }

    /**
     * Java serialization calls this and writes the returned JsonForm, built from the class and
     * this instance, instead of the object itself.
     */
    protected Object writeReplace() {
        return new ObjectStreamReader.JsonForm(BucketUrlUploadGenerateEvent.class, this);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Uri getFile() {
        return file;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    public void setUrl(@NonNull URL url) {
        this.url = url;
    }
}
