/*
 * Relays chat events to at most one listener: other code calls the on-methods of the single shared
 * instance, and each one forwards its argument unchanged to the registered Listener, or drops it
 * when none is set. Nothing is queued, so events that arrive before setListener, or after it was
 * cleared with null, are lost. Listener gives every callback an empty default body, so an
 * implementation overrides only the events it handles.
 */
package im.crisp.client.internal.manager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.model.HelpdeskArticle;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.util.List;

/**
 * Tells the chat screen, on the main thread, of what changed: settings, the session, the cached
 * messages, and helpdesk requests.
 */
public final class ClientManager {

    /**
     * Created on the first getInstance call; the method is synchronized, so concurrent first calls
     * still share one instance.
     */
    private static ClientManager instance;

    /**
     * The only receiver of events; setting another one replaces the previous one rather than
     * adding to it.
     */
    @Nullable
    private Listener listener;

    @NonNull
    public static synchronized ClientManager getInstance() {
        if (instance == null) {
            instance = new ClientManager();
        }
        return instance;
    }

    /**
     * Passing null detaches the current listener, after which every on-method does nothing.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void onSettingsReceived(@NonNull SettingsEvent settings) {
        if (listener != null) listener.onSettingsReceived(settings);
    }

    public void onSessionJoined(@NonNull SessionJoinedEvent session) {
        if (listener != null) listener.onSessionJoined(session);
    }

    public void onMessageReceived(@NonNull ChatMessage message) {
        if (listener != null) listener.onMessageReceived(message);
    }

    public void onMessageSent(@NonNull ChatMessage message) {
        if (listener != null) listener.onMessageSent(message);
    }

    public void onMessageUpdated(@NonNull ChatMessage message) {
        if (listener != null) listener.onMessageUpdated(message);
    }

    public void onMessageDeleted(@NonNull ChatMessage message) {
        if (listener != null) listener.onMessageDeleted(message);
    }

    /**
     * The fingerprints are handed on as the same list, neither copied nor filtered.
     */
    public void onMessagesRead(@NonNull List<Long> fingerprints) {
        if (listener != null) listener.onMessagesRead(fingerprints);
    }

    /**
     * @param uploading Whether the file is being sent.
     * @param failed    Whether the upload that ended failed.
     */
    public void onUploadChanged(boolean uploading, boolean failed) {
        if (listener != null) listener.onUploadChanged(uploading, failed);
    }

    public void onSearchHelpdesk() {
        if (listener != null) listener.onSearchHelpdesk();
    }

    public void onOpenArticle(@NonNull HelpdeskArticle.Params article) {
        if (listener != null) listener.onOpenArticle(article);
    }

    /**
     * Every method defaults to doing nothing, so a new callback added here does not break existing
     * implementations.
     */
    public interface Listener {
        default void onSettingsReceived(@NonNull SettingsEvent settings) {
        }

        default void onSessionJoined(@NonNull SessionJoinedEvent session) {
        }

        default void onMessageReceived(@NonNull ChatMessage message) {
        }

        default void onMessageSent(@NonNull ChatMessage message) {
        }

        default void onMessageUpdated(@NonNull ChatMessage message) {
        }

        default void onMessageDeleted(@NonNull ChatMessage message) {
        }

        default void onMessagesRead(@NonNull List<Long> fingerprints) {
        }

        default void onUploadChanged(boolean uploading, boolean failed) {
        }

        default void onSearchHelpdesk() {
        }

        default void onOpenArticle(@NonNull HelpdeskArticle.Params article) {
        }
    }
}
