package im.crisp.client.data;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Session event data object
 */
public final class SessionEvent {

    /**
     * Starts empty. Each setter adds a key here, and the same key replaces its earlier value.
     */
    @SerializedName("data")
    private final JsonObject data = new JsonObject();
    /**
     * Gson writes the fields under the keys data, text and color.
     */
    @SerializedName("text")
    private final String text;
    @SerializedName("color")
    private final Color color;

    /**
     * Create the session event's data object
     *
     * @param text              Event displayed text
     * @param color             Event color
     */
    public SessionEvent(@NonNull final String text, @NonNull final Color color) {
        this.text = text;
        this.color = color;
    }

    /**
     * Set the event boolean data point.
     *
     * @param key               Data point key
     * @param value             Boolean value
     */
    public final void setBool(@NonNull final String key, final boolean value) {
        data.addProperty(key, value);
    }

    /**
     * Set the event integer data point.
     *
     * @param key               Data point key
     * @param value             Integer value
     */
    public final void setInt(@NonNull final String key, final int value) {
        data.addProperty(key, value);
    }

    /**
     * Set the event string data point.
     *
     * @param key               Data point key
     * @param value             String value
     */
    public final void setString(@NonNull final String key, final String value) {
        // A null value is stored as JSON null by Gson's addProperty, not skipped.
        data.addProperty(key, value);
    }

    /**
     * Event displayed color
     */
    public enum Color {
        /**
         * Gson writes the annotated lowercase name, so BLUE is sent as "blue". Renaming a constant
         * leaves the wire value unchanged, but editing an annotation changes it.
         */
        @SerializedName("black")
        BLACK,
        @SerializedName("blue")
        BLUE,
        @SerializedName("brown")
        BROWN,
        @SerializedName("green")
        GREEN,
        @SerializedName("grey")
        GREY,
        @SerializedName("orange")
        ORANGE,
        @SerializedName("pink")
        PINK,
        @SerializedName("purple")
        PURPLE,
        @SerializedName("red")
        RED,
        @SerializedName("yellow")
        YELLOW,
    }

}
