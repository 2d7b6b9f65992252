/*
 * Drives the chat from the moment its screen starts. It applies cached settings, fetches fresh
 * ones, opens one WebSocket for the configured website, joins the session when the socket opens,
 * and routes each incoming event into the chat cache and the client manager. Socket callbacks pass
 * their work to the main thread through UiHandler and check that their socket is still the current
 * one, so frames from a replaced socket are dropped. start must run first to set the context and
 * the started flag. emit sends nothing until session:joined sets joined. A lost connection fails
 * the in-flight messages and schedules a reconnect.
 */
package im.crisp.client.internal.core;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.Crisp;
import im.crisp.client.internal.blocks.ChoiceField;
import im.crisp.client.internal.blocks.FileField;
import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.data.SessionState.Interactions.Feedback;
import im.crisp.client.internal.data.SessionState.Interactions.Game;
import im.crisp.client.internal.data.SessionState.Interactions.Identity;
import im.crisp.client.internal.data.model.PickerValues.Contact;
import im.crisp.client.internal.events.MessageUpdatedEvent;
import im.crisp.client.internal.manager.ClientManager;
import im.crisp.client.internal.message.MessageReceived;
import im.crisp.client.internal.message.MessageSent;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.request.MessageSendRequest;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.settings.SettingsRest;
import im.crisp.client.internal.theme.ThemeHelper.ChatStrings;
import im.crisp.client.internal.threading.ThreadHelper;
import im.crisp.client.internal.threading.UiHandler;
import im.crisp.client.internal.util.ChunkedLogger;
import im.crisp.client.internal.util.ClientInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.BufferedSink;
import okio.Okio;

/**
 * Runs the chat: the website's settings, the realtime connection and the session. Each frame of
 * the connection is one JSON event, {"name": ..., "data": ...}; events are handled on the main
 * thread.
 */
public final class CrispController {

    private static final String LOG_TAG = "CrispSocket";
    /**
     * Delay handed to ThreadHelper.scheduleOnUi before reconnecting after a lost connection.
     */
    private static final long RECONNECT_DELAY = 1000;
    /**
     * Fingerprints of the local messages: the welcome, the identity prompt, the operator typing,
     * the game invite and the feedback prompt.
     */
    public static final long WELCOME_ID = -10001L;
    /**
     * All local fingerprints are negative, unlike the time-based positive ones that Dispatcher
     * gives visitor messages, so Dispatcher.updateMessage can skip sending them by sign alone.
     */
    public static final long IDENTITY_ID = -10002L;
    public static final long TYPING_ID = -10003L;
    public static final long GAME_ID = -10004L;
    public static final long FEEDBACK_ID = -10005L;

    /**
     * Gson type token for the fingerprint list in a message:read event; it is needed because
     * List<Long> loses its element type at runtime.
     */
    private static final Type FINGERPRINTS = new TypeToken<List<Long>>() {
    }.getType();

    private static CrispController instance;

    /**
     * The current socket. Callbacks compare their own socket with it and ignore events from any
     * older one.
     */
    @Nullable
    private WebSocket socket;
    /**
     * Website the current socket was opened for, so connect can tell whether a configuration
     * change needs a new socket.
     */
    @Nullable
    private String socketWebsite;
    /**
     * Set when session:joined arrives on the current socket, and cleared on each new connect and
     * on each loss; emit refuses to send while it is false.
     */
    private boolean joined;
    /**
     * Set by start and never cleared in this class; reconnect does nothing until it is set.
     */
    private boolean started;
    /**
     * Application context kept from start. The upload path needs it for its content resolver and
     * returns early while it is null.
     */
    @Nullable
    private Context context;
    /**
     * The visitor's messages written to the socket and not yet acknowledged.
     */
    private final Set<Long> inFlight = new HashSet<>();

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
        // Returns null rather than failing when no cache exists yet.
        ChatCache cache = ChatCache.peekInstance();
        return cache != null ? cache.getSettings() : null;
    }

    /**
     * Starts the chat when its screen starts: the cached settings at once, fresh ones from the
     * settings API, then the realtime connection.
     */
    public void start(@NonNull Context context) {
        // Keeps the application context instead of the screen's, so the singleton holds no
        // reference to a screen that may be destroyed.
        this.context = context.getApplicationContext();
        final ChatCache cache = ChatCache.getInstance(this.context);
        // Set before the fetch so that a later reconnect call can reopen the connection.
        started = true;
        final SettingsEvent cached = cache.getSettings();
        // Cached settings are applied at once so the screen has them before the network answers;
        // the connection itself waits for fresh settings or for a fetch failure.
        if (cached != null) {
            onSettings(cached);
        }
        SettingsRest.fetch(new SettingsRest.SettingsCallback() {
            @Override
            public void onSettingsLoaded(SettingsEvent settings) {
                // The work is posted to the main thread, where the controller's state is used.
                // connect runs only after the new settings are saved, because it reads them back
                // through getSettings.
                UiHandler.post(() -> {
                    // Settings of the website configured before are neither kept nor used.
                    if (!settings.getWebsiteId().equals(cache.getWebsite())) return;
                    cache.saveSettings(settings);
                    onSettings(settings);
                    connect();
                });
            }

            @Override
            public void onError(Throwable error) {
                Log.w(LOG_TAG, "Settings not loaded: " + error);
                // When the fetch fails, the connection still opens on the cached settings. With
                // none cached, nothing connects until start runs again.
                if (cached != null) UiHandler.post(CrispController.this::connect);
            }
        });
    }

    /**
     * Opens the realtime connection again if it was lost while the chat runs.
     */
    public void reconnect() {
        // Does nothing before start, including when a scheduled reconnect fires.
        if (started) connect();
    }

    public boolean isConnected() {
        // Both are needed: an open socket that has not yet received session:joined is not ready
        // for sending.
        return socket != null && joined;
    }

    private void onSettings(@NonNull SettingsEvent settings) {
        Crisp.onSettingsReceived(settings);
        ClientManager.getInstance().onSettingsReceived(settings);
    }

    private void connect() {
        final SettingsEvent settings = getSettings();
        final String website = ChatCache.peekInstance().getWebsite();
        // Without settings there is no socket URL, and without a website there is nothing to join,
        // so the controller stays disconnected.
        if (settings == null || website == null) return;
        if (socket != null) {
            // Keeps the current socket when it serves the same website and is either still joining
            // or joined with a session in the cache. A joined socket whose cached session is gone
            // is replaced, so the session is joined again.
            if (website.equals(socketWebsite) && (!joined || ChatCache.peekInstance().getSession() != null)) return;
            // Configured for another website, or the session restarted, since the socket opened.
            socket.close(1000, null);
        }
        // Reset before the new socket opens, so emit holds back until this socket's session:joined
        // arrives.
        joined = false;
        socketWebsite = website;
        // Opens the socket at the URL the settings give, with a client from NetworkUtils;
        // SocketListener carries the socket's events back to this controller.
        socket = NetworkUtils.createHttpClient()
                .newWebSocket(new Request.Builder().url(settings.getUrl()).build(), new SocketListener());
    }

    /**
     * Sends an event once the session is joined.
     *
     * @return Whether it was sent.
     */
    boolean emit(@NonNull String name, @NonNull Object payload) {
        // The shared Gson turns the payload into a JSON tree, so its serialized names become the
        // event's data keys. The result is false both when the session is not joined and when the
        // socket refuses the frame.
        return isConnected() && send(name, GsonProvider.getGson().toJsonTree(payload));
    }

    private boolean send(@NonNull String name, @NonNull JsonElement data) {
        // Wraps the data as one frame: setEmail, for example, becomes
        // {"name":"session:set:email","data":{"email":"..."}}.
        JsonObject frame = new JsonObject();
        frame.addProperty("name", name);
        frame.add("data", data);
        if (Crisp.VERBOSE_LOGGING) ChunkedLogger.log(Log.VERBOSE, LOG_TAG, "> " + frame);
        // Callers must make sure socket is set: emit checks isConnected first, and join runs only
        // from onOpen of the current socket. OkHttp's send returns false when it cannot queue the
        // frame, for example while the socket is closing.
        return socket.send(frame.toString());
    }

    /**
     * Sends a visitor message; once it is on its way it is no longer pending.
     */
    void sendMessage(@NonNull ChatMessage message) {
        // Only a message that was actually queued is acknowledged in the cache and tracked as in
        // flight. A message that could not be sent is left as it was in the cache.
        if (emit("message:send", new MessageSendRequest(message))) {
            ChatCache.peekInstance().acknowledgeMessage(message, true);
            // Tracked so that a connection loss before its message:sent arrives marks it failed in
            // failInFlight.
            inFlight.add(message.getFingerprint());
        }
    }

    /**
     * Sends session:join directly instead of through emit, because joined is still false at this
     * point; session_id is null when no session is cached.
     */
    private void join() {
        final ChatCache cache = ChatCache.peekInstance();
        final SessionJoinedEvent session = cache.getSession();
        JsonObject data = new JsonObject();
        data.addProperty("website_id", cache.getWebsite());
        data.addProperty("token_id", cache.getToken());
        data.addProperty("session_id", session != null ? session.getSessionId() : null);
        send("session:join", data);
    }

    private void onEvent(@NonNull String text) {
        if (Crisp.VERBOSE_LOGGING) ChunkedLogger.log(Log.VERBOSE, LOG_TAG, "< " + text);
        final Gson gson = GsonProvider.getGson();
        final ChatCache cache = ChatCache.peekInstance();
        final ClientManager manager = ClientManager.getInstance();
        try {
            // A malformed frame, a missing name or data, or data of the wrong shape throws one of
            // the caught exceptions, and the frame is logged and skipped.
            final JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            final JsonElement data = frame.get("data");
            switch (frame.get("name").getAsString()) {
                case "session:joined":
                    onSessionJoined(gson.fromJson(data, SessionJoinedEvent.class));
                    break;
                case "message:received":
                    final MessageReceived received = gson.fromJson(data, MessageReceived.class);
                    // The manager hears of a received message only when the cache reports that it
                    // added it.
                    if (received != null && cache.addMessage(received)) manager.onMessageReceived(received);
                    break;
                case "message:sent":
                    final MessageSent sent = gson.fromJson(data, MessageSent.class);
                    // The fingerprint leaves the in-flight set even when the cache no longer holds
                    // that message, so a later connection loss does not mark it failed.
                    if (sent != null) inFlight.remove(sent.getFingerprint());
                    final ChatMessage delivered = sent != null ? cache.acknowledgeMessage(sent, false) : null;
                    if (delivered != null) manager.onMessageUpdated(delivered);
                    break;
                case "message:updated":
                    final MessageUpdatedEvent update = gson.fromJson(data, MessageUpdatedEvent.class);
                    final ChatMessage updated = update != null ? cache.getMessage(update.getFingerprint()) : null;
                    if (updated != null) {
                        updated.setContent(update.getContent());
                        // The content is changed on the cached message object before
                        // replaceMessage stores it, and listeners are told only when the cache
                        // reports the change.
                        if (cache.replaceMessage(updated, true)) manager.onMessageUpdated(updated);
                    }
                    break;
                case "message:read":
                    // Reads the list under the data's "fingerprints" key through the FINGERPRINTS
                    // token; listeners hear of it only when the cache marks something as seen.
                    final List<Long> read = gson.fromJson(data.getAsJsonObject().get("fingerprints"), FINGERPRINTS);
                    if (cache.markMessagesSeen(read)) manager.onMessagesRead(read);
                    break;
                case "bucket:url:upload:generated":
                    onUploadUrl(data.getAsJsonObject());
                    break;
                case "message:compose:receive":
                    // Only the type "start" shows the typing indicator; any other value hides it.
                    onTyping("start".equals(data.getAsJsonObject().get("type").getAsString()));
                    break;
                default:
                    // Unknown event names are logged and otherwise ignored.
                    Log.d(LOG_TAG, "Ignoring " + frame.get("name"));
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException exc) {
            Log.e(LOG_TAG, "Unreadable event " + text, exc);
        }
    }

    private void onSessionJoined(@NonNull SessionJoinedEvent session) {
        final ChatCache cache = ChatCache.peekInstance();
        final SessionJoinedEvent previous = cache.getSession();
        // A new session replaces the old one with its messages.
        if (previous != null && !previous.getSessionId().equals(session.getSessionId())) {
            cache.clearSession();
        }
        // The session is saved before joined is set and the prompts are shown, so both read the
        // new session.
        cache.saveSession(session);
        // joined must be set before the pending messages are resent, because sendMessage goes
        // through emit, which sends nothing while joined is false.
        joined = true;
        showPrompts(session.getState());
        Crisp.startSession();
        // Iterates over a copy because sendMessage acknowledges each message in the cache, which
        // may change the list being read.
        for (ChatMessage pending : new ArrayList<>(cache.getPendingMessages())) {
            sendMessage(pending);
        }
        ClientManager.getInstance().onSessionJoined(session);
    }

    /**
     * Shows the welcome, and the prompts the session's state asks for; removes those it no longer
     * asks for.
     */
    private void showPrompts(@Nullable SessionState state) {
        // Prompt texts need a context; without one nothing changes, not even the welcome.
        final Context context = Crisp.getContext();
        final ChatCache cache = ChatCache.peekInstance();
        if (context == null) return;
        // The welcome is added once and is never removed here, whatever the state.
        if (!cache.containsMessage(WELCOME_ID)) {
            showLocalMessage(WELCOME_ID, new TextBlock(ChatStrings.getWelcomeMessage(context)));
        }
        final SessionState.Interactions interactions = state != null ? state.getInteractions() : null;
        if (interactions == null) return;
        final Identity identity = interactions.getIdentity();
        // A missing identity interaction counts as provided, so its prompt is removed.
        if (identity == null || identity == Identity.PROVIDED_OR_NOT_REQUIRED) {
            removeLocalMessage(IDENTITY_ID);
        } else if (!cache.containsMessage(IDENTITY_ID)) {
            // An email or phone request asks for that contact, and any other value asks for none.
            // contactChoices may return null, and then no prompt is shown.
            final ChoiceField choices = ChoiceField.contactChoices(identity == Identity.EMAIL ? Contact.EMAIL
                    : identity == Identity.PHONE ? Contact.PHONE : Contact.NONE);
            if (choices != null) showLocalMessage(IDENTITY_ID, choices);
        }
        final Feedback feedback = interactions.getFeedback();
        final ChatMessage rating = cache.getMessage(FEEDBACK_ID);
        // A rating prompt is shown when there is no feedback message, or when that message holds
        // something else, such as the submitted text from an earlier state. An existing prompt is
        // left alone.
        if (feedback == Feedback.RATE && (rating == null || !(rating.getContent() instanceof ChoiceField))) {
            showLocalMessage(FEEDBACK_ID, ChoiceField.feedbackPrompt(context));
        } else if (feedback == Feedback.SUBMITTED) {
            showLocalMessage(FEEDBACK_ID, new TextBlock(ChatStrings.getFeedbackSubmittedText(context)));
        } else if (feedback != Feedback.RATE) {
            removeLocalMessage(FEEDBACK_ID);
        }
        // The game invite stays only while the game is POSSIBLE; a null value also removes it.
        if (interactions.getGame() != Game.POSSIBLE) {
            removeLocalMessage(GAME_ID);
        } else if (!cache.containsMessage(GAME_ID)) {
            showLocalMessage(GAME_ID, ChoiceField.gamePrompt(context));
        }
    }

    /**
     * Shows a local message from the website, in place of the one with that fingerprint: the
     * welcome before the conversation, the others after it.
     */
    public void showLocalMessage(long fingerprint, @NonNull MessageBlock content) {
        // Removing first makes this a replacement: addMessage never finds the fingerprint already
        // present, and listeners hear of the deletion before the addition.
        removeLocalMessage(fingerprint);
        final SettingsEvent settings = getSettings();
        // Text blocks become TEXT messages and anything else becomes a PICKER. The author is the
        // website, named from the settings once they are loaded; the welcome is dated
        // UNDATED_START and every other local message UNDATED_END.
        final ChatMessage message = new ChatMessage(content, fingerprint, ChatMessage.From.OPERATOR, false,
                ChatMessage.MessageOrigin.CHAT, null,
                fingerprint == WELCOME_ID ? ClientInfo.UNDATED_START : ClientInfo.UNDATED_END,
                content instanceof TextBlock ? ChatMessage.MessageType.TEXT : ChatMessage.MessageType.PICKER,
                true, new MessageAuthor(MessageAuthor.AuthorType.WEBSITE, settings != null ? settings.name : null, null),
                false);
        if (ChatCache.peekInstance().addMessage(message)) ClientManager.getInstance().onMessageReceived(message);
    }

    public void removeLocalMessage(long fingerprint) {
        final ChatMessage message = ChatCache.peekInstance().getMessage(fingerprint);
        // The manager is told only when the message existed and the cache deleted it; a
        // fingerprint that is not there changes nothing.
        if (message != null && ChatCache.peekInstance().deleteMessage(fingerprint)) {
            ClientManager.getInstance().onMessageDeleted(message);
        }
    }

    /**
     * Sends the file being uploaded to the URL the backend gave, then the file message.
     */
    private void onUploadUrl(@NonNull JsonObject generated) {
        final ChatCache cache = ChatCache.peekInstance();
        final BucketUrlUploadGenerateEvent upload = cache.getUpload();
        // Answers for any upload other than the one the cache holds, matched by id, are ignored,
        // as is every answer that arrives before start has set the context.
        if (upload == null || context == null || !upload.getId().equals(generated.get("id").getAsString())) return;
        final ContentResolver resolver = context.getContentResolver();
        final URL resource;
        try {
            // A resource URL that cannot be parsed ends the upload as failed before any bytes are
            // sent.
            resource = new URL(generated.get("resource").getAsString());
        } catch (MalformedURLException e) {
            onUploadDone(false);
            return;
        }
        // The body streams the file from the content resolver when OkHttp writes the request, so
        // the file is opened on the network thread and never loaded whole. A Uri that cannot be
        // opened fails the call with an IOException.
        final RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                // MediaType.parse returns null for a type string it cannot read, and OkHttp then
                // sends no content type.
                return MediaType.parse(upload.getType());
            }

            @Override
            public void writeTo(@NonNull BufferedSink sink) throws IOException {
                try (InputStream input = resolver.openInputStream(upload.getFile())) {
                    if (input == null) throw new IOException("Unreadable " + upload.getFile());
                    sink.writeAll(Okio.source(input));
                }
            }
        };
        // The manager is told the upload started before the request is queued.
        ClientManager.getInstance().onUploadChanged(true, false);
        // The file is sent by HTTP PUT to the event's "url"; "resource" is the address that the
        // file message will carry.
        final Request request = new Request.Builder().url(generated.get("url").getAsString()).put(body).build();
        NetworkUtils.createHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                UiHandler.post(() -> onUploadDone(false));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The body is closed at once because only the status is used.
                response.close();
                // The chain stops at the first false: a failed status skips completeUpload, and a
                // completeUpload that returns false skips sending the file message. Any false
                // reports the upload as failed.
                UiHandler.post(() -> onUploadDone(response.isSuccessful()
                        && cache.completeUpload(upload, resource)
                        && Dispatcher.getInstance().sendFileMessage(new FileField(upload.getName(), upload.getType(), resource))));
            }
        });
    }

    private void onUploadDone(boolean sent) {
        // Clears the cached upload on both success and failure so a new upload can start; the
        // manager learns that it stopped and whether it failed.
        ChatCache.peekInstance().clearUpload();
        ClientManager.getInstance().onUploadChanged(false, !sent);
    }

    /**
     * The visitor's messages that were on their way when the connection was lost failed.
     */
    private void failInFlight() {
        final ChatCache cache = ChatCache.peekInstance();
        // Runs on the main thread from onLost after socket is cleared, so no message:sent for the
        // old socket can be handled in between.
        for (long fingerprint : inFlight) {
            final ChatMessage message = cache.getMessage(fingerprint);
            if (message != null) {
                message.setDeliveryFailed(true);
                // Only messages the cache still holds are marked. The set is emptied either way,
                // so each message is failed at most once per loss.
                if (cache.replaceMessage(message, false)) ClientManager.getInstance().onMessageUpdated(message);
            }
        }
        inFlight.clear();
    }

    private void onTyping(boolean start) {
        final ChatCache cache = ChatCache.peekInstance();
        final ChatMessage typing = cache.getMessage(TYPING_ID);
        // An empty text block dated UNDATED_END stands for the typing indicator; a second start
        // while it is shown adds nothing.
        if (start && typing == null) {
            final ChatMessage message = new ChatMessage(new TextBlock(""), TYPING_ID, ChatMessage.From.OPERATOR,
                    false, ChatMessage.MessageOrigin.CHAT, null, ClientInfo.UNDATED_END,
                    ChatMessage.MessageType.TEXT, true, null, false);
            if (cache.addMessage(message)) ClientManager.getInstance().onMessageReceived(message);
        } else if (!start && typing != null && cache.deleteMessage(TYPING_ID)) {
            ClientManager.getInstance().onMessageDeleted(typing);
        }
    }

    private final class SocketListener extends WebSocketListener {

        @Override
        public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
            // Callbacks arrive on OkHttp's threads, so the work moves to the main thread. The
            // identity check drops events from a socket that connect has already replaced.
            UiHandler.post(() -> {
                if (webSocket == socket) join();
            });
        }

        @Override
        public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
            UiHandler.post(() -> {
                if (webSocket == socket) onEvent(text);
            });
        }

        @Override
        public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            // Answers the server's close with a normal close of its own before treating the
            // connection as lost.
            webSocket.close(1000, null);
            onLost(webSocket);
        }

        @Override
        public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
            Log.w(LOG_TAG, "Connection lost: " + t);
            onLost(webSocket);
        }

        private void onLost(WebSocket webSocket) {
            UiHandler.post(() -> {
                // onClosing and onFailure may both report one socket. The first call clears
                // socket, the second finds a mismatch and returns, so the reconnect is scheduled
                // only once.
                if (webSocket != socket) return;
                socket = null;
                joined = false;
                failInFlight();
                // The delayed call goes through reconnect, so it does nothing while started is
                // false, and then through connect, which reopens the socket on the cached
                // settings.
                ThreadHelper.scheduleOnUi(CrispController.this::reconnect, RECONNECT_DELAY);
            });
        }
    }
}
