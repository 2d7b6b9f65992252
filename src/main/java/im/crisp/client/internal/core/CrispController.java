package im.crisp.client.internal.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/**
 * Runs the chat: settings, the realtime connection and the session.
 */
public final class CrispController {

    private static CrispController instance;

    @NonNull
    public static synchronized CrispController getInstance() {
        if (instance == null) {
            instance = new CrispController();
        }
        return instance;
    }

    /**
     * @return The website's settings, as kept in the cache; null before any arrived.
     */
    @Nullable
    public SettingsEvent getSettings() {
        ChatCache cache = ChatCache.peekInstance();
        return cache != null ? cache.getSettings() : null;
    }
}
