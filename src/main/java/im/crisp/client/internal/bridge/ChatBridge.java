/*
 * A process-wide singleton that forwards message-list clicks to whichever listener was set last;
 * while no listener is set, clicks are dropped.
 */
package im.crisp.client.internal.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.data.ChatMessage;

/**
 * Carries clicks on the message list to the chat screen that shows it.
 */
public final class ChatBridge {

    /**
     * Created lazily under the class lock in getInstance, and never reset.
     */
    private static ChatBridge instance;

    @Nullable
    private Listener listener;

    @NonNull
    public static synchronized ChatBridge getInstance() {
        if (instance == null) {
            instance = new ChatBridge();
        }
        return instance;
    }

    /**
     * Replaces any earlier listener; passing null detaches it, so later clicks are ignored.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void onOwnMessageClicked(@NonNull ChatMessage message) {
        if (listener != null) listener.onOwnMessageClicked(message);
    }

    public void onMessageContentClicked(long fingerprint, @NonNull MessageBlock content) {
        if (listener != null) listener.onMessageContentClicked(fingerprint, content);
    }

    public interface Listener {
        void onOwnMessageClicked(@NonNull ChatMessage message);

        void onMessageContentClicked(long fingerprint, @NonNull MessageBlock content);
    }
}
