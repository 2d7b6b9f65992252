/*
 * Each contact channel holds a lower-case value and a capitalised display label.
 */
package im.crisp.client.internal.data.settings;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * A channel on which the visitor can be reached.
 */
public enum ContactChannel {
    @SerializedName("email")
    EMAIL("email", "Email"),
    @SerializedName("phone")
    PHONE("phone", "Phone");

    private final String value;
    private final String label;

    ContactChannel(String value, String label) {
        this.value = value;
        this.label = label;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @NonNull
    public String getLabel() {
        return label;
    }
}
