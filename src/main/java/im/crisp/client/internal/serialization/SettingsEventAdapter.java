package im.crisp.client.internal.serialization;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.plugin.CustomizationPlugin;
import im.crisp.client.internal.plugin.PluginType;

/**
 * Complementary adapter for {@code SettingsEvent},
 * saves some unexposed elements
 */
public final class SettingsEventAdapter extends TransientFieldFactory<SettingsEvent> {
    SettingsEventAdapter() {
        super(SettingsEvent.class);
    }

    /**
     * Placeholder
     *
     * @param event   object to be serialized
     * @param element target json
     */
    @Override
    protected void writeTransient(SettingsEvent event, JsonElement element) {
    }

    /**
     * Read data from the settings that are not exposed on SettingsEvent class.
     *
     * @param element JsonElement extracted from GSON serialization.
     * @param event   Target object to be filled.
     */
    @Override
    protected void readTransient(JsonElement element, SettingsEvent event) {
        // Non-object input leaves the event untouched.
        JsonObject json = element.isJsonObject() ? element.getAsJsonObject() : null;
        if (json != null) {
            JsonElement settings = json.get("settings");
            // A missing, explicit null or empty settings object is replaced with Settings.DEFAULT.
            // A populated one keeps whatever normal deserialization produced.
            if (settings == null || settings.isJsonNull() ||
                    (settings.isJsonObject() && settings.getAsJsonObject().size() == 0)) {
                event.settings = Settings.DEFAULT;
            }

            JsonElement plugins = json.get("plugins");
            // Missing plugins, or plugins in any other shape, are ignored, as is a missing or
            // non-object customization entry.
            if (plugins != null && plugins.isJsonObject()) {
                JsonObject pluginInfo = plugins.getAsJsonObject();
                JsonElement customization = pluginInfo.get(PluginType.CUSTOMIZATION.getValue());
                if (customization != null && customization.isJsonObject()) {
                    try {
                        // The customization plugin is parsed separately with the shared Gson. A
                        // parse failure is logged and leaves customization unset while the rest of
                        // the event is kept.
                        Gson gson = GsonProvider.getGson();
                        CustomizationPlugin customizationPlugin = gson.fromJson(customization, CustomizationPlugin.class);
                        event.setCustomization(customizationPlugin);
                    } catch (JsonParseException ex) {
                        Log.e("CRISP", "Settings - Failed to load customization plugin. Ignoring...");
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
