package im.crisp.client.internal.manager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.data.ChatMessage;

/**
 * Tells the chat screen of changes to the cached messages.
 */
public final class ClientManager {

    private static ClientManager instance;

    @Nullable
    private Listener listener;

    @NonNull
    public static synchronized ClientManager getInstance() {
        if (instance == null) {
            instance = new ClientManager();
        }
        return instance;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void onMessageUpdated(@NonNull ChatMessage message) {
        if (listener != null) listener.onMessageUpdated(message);
    }

    public interface Listener {
        void onMessageUpdated(@NonNull ChatMessage message);
    }
}
