/*
 * Describes a file attachment by name, MIME type and URL. isImage checks the type against a fixed
 * list of image MIME types, and open passes the URL on to LinkUtils as a string.
 */
package im.crisp.client.internal.blocks;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.util.LinkUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class FileField extends MessageBlock {

    public enum MimeType {
        BMP("image/bmp"),
        XBMP("image/x-bitmap"),
        GIF("image/gif"),
        XICON("image/x-icon"),
        JPG("image/jpg"),
        JPEG("image/jpeg"),
        PNG("image/png"),
        TIFF("image/tiff");

        private final String mimeType;

        MimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    public static final String DEFAULT_MIME_TYPE = "image/jpeg";
    /**
     * The image types isImage accepts; both "image/jpg" and "image/jpeg" are listed.
     */
    private static final List<String> SUPPORTED_MIME_TYPES = Arrays.asList(
            MimeType.BMP.mimeType, MimeType.XBMP.mimeType, MimeType.GIF.mimeType, MimeType.XICON.mimeType,
            MimeType.JPG.mimeType, MimeType.JPEG.mimeType, MimeType.PNG.mimeType, MimeType.TIFF.mimeType
    );

    @SerializedName("name")
    private String fileName;

    @SerializedName("type")
    private String type;

    @SerializedName("url")
    private URL url;

    public FileField(@NonNull String fileName, @NonNull String type, @NonNull URL url) {
        this.fileName = fileName;
        this.type = type;
        this.url = url;
    }

    public boolean isImage() {
        // The type is lower-cased with Locale.ROOT, so "IMAGE/PNG" matches "image/png". The match
        // must otherwise be exact, so "image/png; q=1" is not treated as an image.
        return SUPPORTED_MIME_TYPES.contains(type.toLowerCase(Locale.ROOT));
    }

    public String getName() {
        return fileName;
    }

    public URL getUrl() {
        return url;
    }

    public void open(@NonNull Context context) {
        // The url can be null when the block was deserialized without one; in that case nothing is
        // opened.
        if (url == null) {
            return;
        }

        LinkUtils.open(context, url.toExternalForm());
    }
}
