/*
 * Models a text input block with a prompt text, an explanation, a user-entered value and a
 * required flag. Only a null value makes a required field invalid, so an empty string passes. The
 * excerpt is never serialized; mergeFrom copies it over from another InputField.
 */
package im.crisp.client.internal.blocks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class InputField extends MessageBlock {

    @SerializedName("id")
    private String id;

    @SerializedName("text")
    private String text;

    @SerializedName("explain")
    private String explain;

    @SerializedName("value")
    @Nullable
    private String value;

    @SerializedName("required")
    private boolean required;

    /**
     * Transient, so Gson's default exclusion leaves it out of both reading and writing JSON.
     */
    @SerializedName("excerpt")
    @Nullable
    private transient String excerpt;

    @NonNull
    public String getExplain() {
        return explain;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    public void setValue(@Nullable String value) {
        this.value = value;
    }

    @NonNull
    public String getExcerpt() {
        return excerpt != null ? excerpt : "";
    }

    public void setExcerpt(@Nullable String excerpt) {
        this.excerpt = excerpt;
    }

    @Override
    public boolean isInvalid() {
        // An empty string counts as a value here: required with value "" returns false, while
        // required with null returns true.
        return required && value == null;
    }

    @Override
    public void mergeFrom(@NonNull MessageBlock other) {
        if (other instanceof InputField) {
            excerpt = ((InputField) other).excerpt;
        }
    }
}
