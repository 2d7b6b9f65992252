/*
 * Each constant carries its JSON key string, returned by getValue, for looking up the matching
 * entry in the plugins object.
 */
package im.crisp.client.internal.plugin;

import androidx.annotation.NonNull;

/**
 * Keys of the plugins object of the settings.
 */
public enum PluginType {
    CUSTOMIZATION("customization");

    private final String value;

    PluginType(String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }
}
