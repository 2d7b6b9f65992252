/*
 * Gives the public API and the chat screen one place to reach the session. Most calls become named
 * events sent through the controller's emit, which sends nothing until a session is joined.
 * Helpdesk calls go either to ClientManager or to an HTTP search whose results are posted to the
 * main thread. Message sends first add the message to the chat cache and notify ClientManager,
 * then hand it to the controller. Several methods get the cache through peekInstance and rely on
 * the controller's start having created it.
 */
package im.crisp.client.internal.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.blocks.FileField;
import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.manager.ClientManager;
import im.crisp.client.internal.model.HelpdeskArticle;
import im.crisp.client.internal.model.ResetSessionEvent;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.threading.UiHandler;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Carries the public API's and the chat screen's requests to the backend or to the screen. Each
 * setter answers whether it was sent: nothing is sent while no session is joined.
 */
public final class Dispatcher {

    private static Dispatcher instance;

    private static final Type ARTICLES = new TypeToken<List<HelpdeskArticle>>() {
    }.getType();

    /**
     * Adds 0 to 999 to each sent message's time-based fingerprint, so two messages in the same
     * millisecond can still differ.
     */
    private final Random random = new Random();

    @NonNull
    public static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    /**
     * Wraps a single value as {key: value}; setPhone, for example, sends {"phone": ...} as
     * session:set:phone.
     */
    private static boolean emit(@NonNull String name, @NonNull String key, @NonNull Object value) {
        Map<String, Object> payload = new HashMap<>();
        payload.put(key, value);
        return CrispController.getInstance().emit(name, payload);
    }

    public void resetSession(@NonNull ResetSessionEvent event) {
        // Sends the event object itself as the payload; whether it was sent is not returned.
        CrispController.getInstance().emit("session:reset", event);
    }

    /**
     * Each of these three setters sends a one-key object, so several keys set in a row go out as
     * separate events.
     */
    public void setSessionBool(@NonNull String key, boolean value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        sendSessionData(data);
    }

    public void setSessionInt(@NonNull String key, int value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        sendSessionData(data);
    }

    public void setSessionString(@NonNull String key, @NonNull String value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        sendSessionData(data);
    }

    public boolean sendSessionData(@NonNull JsonObject data) {
        // Nests the object under "data": setSessionInt("age", 3), for example, sends
        // {"data":{"age":3}}.
        return emit("session:set:data", "data", data);
    }

    public boolean setSessionSegments(@NonNull List<String> segments, boolean overwrite) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("segments", segments);
        payload.put("overwrite", overwrite);
        // Both values go in one payload, {"segments": [...], "overwrite": ...}.
        return CrispController.getInstance().emit("session:set:segments", payload);
    }

    public void pushSessionEvents(@NonNull List<SessionEvent> events) {
        emit("session:push:events", "events", events);
    }

    public boolean setAvatar(@NonNull URL avatar) {
        return emit("session:set:avatar", "avatar", avatar);
    }

    public boolean setCompany(@NonNull Company company) {
        return emit("session:set:company", "company", company);
    }

    public boolean setEmail(@NonNull String email) {
        return emit("session:set:email", "email", email);
    }

    public boolean setNickname(@NonNull String nickname) {
        return emit("session:set:nickname", "nickname", nickname);
    }

    public boolean setPhone(@NonNull String phone) {
        return emit("session:set:phone", "phone", phone);
    }

    /**
     * This and openArticle stay on the device: they only tell ClientManager and send no event.
     */
    public void searchHelpdesk() {
        ClientManager.getInstance().onSearchHelpdesk();
    }

    public void openArticle(@NonNull HelpdeskArticle.Params article) {
        ClientManager.getInstance().onOpenArticle(article);
    }

    /**
     * Starts uploading a file the visitor picked: asks the backend for an upload URL, which the
     * controller then sends the file to.
     *
     * @return False when the upload can't start: no session, another upload running, or no
     * connection.
     */
    public boolean uploadFile(@NonNull Context context, @NonNull Uri file) {
        final ChatCache cache = ChatCache.peekInstance();
        // Without a session there is no upload, even while the socket is open.
        if (cache == null || cache.getSession() == null) return false;
        final ContentResolver resolver = context.getContentResolver();
        // The last path segment and a size of 0 are the fallbacks when the resolver returns no row
        // or lacks the display-name or size column.
        String name = file.getLastPathSegment();
        long size = 0;
        // query may return null; try-with-resources skips closing a null cursor.
        try (Cursor cursor = resolver.query(file, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                final int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameColumn >= 0) name = cursor.getString(nameColumn);
                if (sizeColumn >= 0) size = cursor.getLong(sizeColumn);
            }
        }
        // A file of unknown MIME type is sent as application/octet-stream.
        final String type = resolver.getType(file);
        // A random UUID identifies this upload, so the controller can match the backend's
        // generated-URL answer to it.
        final BucketUrlUploadGenerateEvent upload = new BucketUrlUploadGenerateEvent(UUID.randomUUID().toString(),
                name, type != null ? type : "application/octet-stream", size, file);
        // When startUpload refuses, for example while another upload runs, nothing is sent.
        if (!cache.startUpload(upload)) return false;
        if (!CrispController.getInstance().emit("bucket:url:upload:generate", upload)) {
            // An upload that could not be requested is cleared again so it does not block the next
            // one.
            cache.clearUpload();
            return false;
        }
        return true;
    }

    /**
     * Records the visitor's answer to a local prompt: the interaction's new state and the answers.
     */
    public boolean setInteraction(@NonNull String name, @NonNull Object state, @NonNull Map<String, Object> answers) {
        // Builds {"interactions":{name: state},"answers": answers} and sends it as
        // session:set:state; only the one named interaction is included.
        Map<String, Object> interactions = new HashMap<>();
        interactions.put(name, state);
        Map<String, Object> payload = new HashMap<>();
        payload.put("interactions", interactions);
        payload.put("answers", answers);
        return CrispController.getInstance().emit("session:set:state", payload);
    }

    /**
     * Saves the visitor's change to a message, such as a filled field or a picked choice, and
     * sends it unless the message is local.
     */
    public void updateMessage(@NonNull ChatMessage message) {
        // Nothing is announced or sent when the cache does not take the change.
        if (!ChatCache.peekInstance().replaceMessage(message, true)) return;
        ClientManager.getInstance().onMessageUpdated(message);
        // Local prompts have the controller's negative fingerprints and stay on the device, while
        // messages with positive fingerprints are sent. A change made while no session is joined
        // reaches only the cache.
        if (message.getFingerprint() > 0) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("fingerprint", message.getFingerprint());
            payload.put("content", message.getContent());
            CrispController.getInstance().emit("message:update", payload);
        }
    }

    /**
     * Sends a message that failed again.
     */
    public void resendMessage(@NonNull ChatMessage message) {
        // Clears the failed flag and sets delivering before storing, so the list shows the message
        // as sending again.
        message.setDeliveryFailed(false);
        message.setDelivering(true);
        // Only a message the cache accepts is announced and handed on; the controller's
        // sendMessage then sends it only while the session is joined.
        if (ChatCache.peekInstance().putMessage(message, true, true)) {
            ClientManager.getInstance().onMessageUpdated(message);
            CrispController.getInstance().sendMessage(message);
        }
    }

    /**
     * Marks operator messages as seen by the visitor, and tells the backend.
     */
    public void markMessagesRead(@NonNull List<Long> fingerprints) {
        final ChatCache cache = ChatCache.peekInstance();
        // The backend and the manager are told only when the cache marks something newly seen.
        // Marks made while no session is joined reach only the cache.
        if (cache.markMessagesSeen(fingerprints)) {
            emit("message:acknowledge:read", "fingerprints", fingerprints);
            ClientManager.getInstance().onMessagesRead(fingerprints);
        }
    }

    /**
     * Searches the website's helpdesk in the locale; an empty query gives the curated articles.
     * The results, empty on error, arrive on the main thread.
     */
    public void searchArticles(@NonNull String locale, @NonNull String query, @NonNull Consumer<List<HelpdeskArticle>> results) {
        final SettingsEvent settings = CrispController.getInstance().getSettings();
        // With no settings, no helpdesk URL, or a URL HttpUrl cannot parse, the caller gets an
        // empty list at once on the calling thread, not posted. The locale is appended directly: a
        // helpdesk URL ending in "/help/" and the locale "en" give a path ending in
        // "/help/en/search".
        final HttpUrl url = settings != null && settings.getHelpdeskUrl() != null
                ? HttpUrl.parse(settings.getHelpdeskUrl() + locale + "/search") : null;
        if (url == null) {
            results.accept(new ArrayList<>(0));
            return;
        }
        // The query goes in an encoded "query" parameter, even when it is empty.
        final Request request = new Request.Builder().url(url.newBuilder().addQueryParameter("query", query).build()).build();
        NetworkUtils.createHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                UiHandler.post(() -> results.accept(new ArrayList<>(0)));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Starts empty, so a failed status or a parse error hands back an empty list.
                List<HelpdeskArticle> articles = new ArrayList<>(0);
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) articles = GsonProvider.getGson().fromJson(body.charStream(), ARTICLES);
                } catch (JsonParseException e) {
                    articles = new ArrayList<>(0);
                }
                final List<HelpdeskArticle> found = articles;
                // Copied into a final local so the posted lambda can capture it.
                UiHandler.post(() -> results.accept(found));
            }
        });
    }

    /**
     * Adds the visitor's text to the conversation and sends it, or keeps it pending until the
     * session is joined.
     *
     * @return False when there is no session to add it to.
     */
    public boolean sendTextMessage(@NonNull String text) {
        return sendMessage(new TextBlock(text), ChatMessage.MessageType.TEXT);
    }

    /**
     * Adds the visitor's uploaded file to the conversation and sends it.
     */
    public boolean sendFileMessage(@NonNull FileField file) {
        return sendMessage(file, ChatMessage.MessageType.FILE);
    }

    private boolean sendMessage(@NonNull MessageBlock content, @NonNull ChatMessage.MessageType type) {
        final ChatCache cache = ChatCache.peekInstance();
        final SessionJoinedEvent session = cache != null ? cache.getSession() : null;
        if (session == null) return false;
        // The fingerprint scales the current time by 1000 and adds the random part: at 1234 ms it
        // falls between 1234000 and 1234999. Being positive, it stays apart from the negative
        // local fingerprints. The author carries the session's id.
        final ChatMessage message = new ChatMessage(content,
                System.currentTimeMillis() * 1000 + random.nextInt(1000), ChatMessage.From.USER, true,
                ChatMessage.MessageOrigin.CHAT, null, new Date(), type, false,
                new MessageAuthor(session.getSessionId(), null, null, null), false);
        // Marked delivering before it is cached, so the list shows it as sending from its first
        // appearance.
        message.setDelivering(true);
        if (!cache.addMessage(message)) return false;
        // Announced before the controller tries to send it. The controller sends it only while the
        // session is joined; otherwise the message stays in the cache unacknowledged.
        ClientManager.getInstance().onMessageSent(message);
        CrispController.getInstance().sendMessage(message);
        return true;
    }
}
