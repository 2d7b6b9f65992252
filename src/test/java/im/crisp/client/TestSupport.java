/*
 * Shared helpers for the Robolectric tests. resetAll clears the SDK's static singletons by
 * reflection, so each test starts from a fresh controller, cache and settings service while the
 * files on disk stay. backend() puts the stub server's address into the system property named by
 * SettingsRest.BASE_URL_PROPERTY. startChat, openChat and openChatScreen drive the SDK and then
 * block in await until a session identifier appears. operator sends HTTP calls to the stub's
 * operator routes for that session, and row and rows read what the message list shows.
 */
package im.crisp.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.messages.MessageAdapter;
import im.crisp.client.internal.settings.SettingsRest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import stub.Backend;

/**
 * Resets the SDK's singletons between tests, drives the backend stand-in and waits for
 * asynchronous results.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Forgets the cache instance, as a restart of the app does; its files stay.
     */
    public static void resetCache() {
        // With the static field null, the next ChatCache.getInstance builds a new instance, which
        // reloads whatever was saved on disk.
        setStatic("im.crisp.client.internal.cache.ChatCache", "instance", null);
    }

    /**
     * Order matters: the controller is stopped and its socket cancelled before the singleton
     * fields are cleared, because nulled fields leave no reference to reach the socket afterwards.
     */
    public static void resetAll() {
        resetCache();
        setStatic("im.crisp.client.internal.settings.SettingsRest", "service", null);
        Object controller = getStatic("im.crisp.client.internal.core.CrispController", "instance");
        if (controller != null) {
            // Stopped first, so that losing its socket does not make it reconnect.
            set(controller, "started", false);
            // WebSocket.cancel drops the connection at once and discards queued messages, rather
            // than waiting for a close handshake.
            WebSocket socket = (WebSocket) get(controller, "socket");
            if (socket != null) socket.cancel();
        }
        // Each of these classes holds its singleton in a static field named "instance"; a missing
        // class or field fails the test through AssertionError.
        for (String singleton : new String[]{"core.CrispController", "core.Dispatcher", "manager.ClientManager"}) {
            setStatic("im.crisp.client.internal." + singleton, "instance", null);
        }
        setStatic("im.crisp.client.internal.network.NetworkUtils", "callback", null);
        setStatic("im.crisp.client.Crisp", "appContext", null);
        // FileProvider keeps each authority's roots, which are in the previous test's folders.
        ((java.util.Map<?, ?>) getStatic("androidx.core.content.FileProvider", "sCache")).clear();
        Application app = RuntimeEnvironment.getApplication();
        // These calls run against the emptied singletons with the application as context;
        // resetCache runs again afterwards, so any cache instance they built is dropped too.
        Crisp.onChatStopped(app);
        Crisp.resume();
        Crisp.restartSession(app);
        resetCache();
    }

    /**
     * Points the SDK at the backend stand-in.
     */
    public static Backend backend() {
        try {
            Backend backend = Backend.shared();
            // backend.url yields an absolute URL on the stub's server; the IOException becomes an
            // AssertionError so callers need no throws clause.
            System.setProperty(SettingsRest.BASE_URL_PROPERTY, backend.url("/client/website/"));
            return backend;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the chat as its screen does, and waits for the session.
     */
    public static void startChat(Context context) {
        // onChatStarted runs before the controller starts, in the same order as the chat screen.
        Crisp.onChatStarted(context);
        CrispController.getInstance().start(context);
        // The wait succeeds once the session has joined and an identifier exists; after ten
        // seconds it fails the test.
        await(() -> Crisp.getSessionIdentifier(context) != null);
    }

    /**
     * Opens the chat screen on the website as a host app does, once its session joined.
     */
    public static ChatActivity openChat(String website) {
        Crisp.configure(RuntimeEnvironment.getApplication(), website);
        ChatActivity activity = openChatScreen().get();
        // Idling runs the main-looper tasks posted after the join, so the screen reflects the
        // session when it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Opens the chat screen on the website configured, once its session joined.
     */
    public static ActivityController<ChatActivity> openChatScreen() {
        // setup() moves the activity through create, start and resume before the wait begins.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        await(() -> Crisp.getSessionIdentifier(RuntimeEnvironment.getApplication()) != null);
        return chat;
    }

    /**
     * Calls the stand-in's operator API on the session.
     */
    public static JsonObject operator(String method, String path, String body) {
        return operator(Crisp.getSessionIdentifier(RuntimeEnvironment.getApplication()), method, path, body);
    }

    public static JsonObject operator(String session, String method, String path, String body) {
        // OkHttp rejects a GET that has a body and a POST without one, so callers pass null for
        // GET and a JSON string otherwise.
        Request request = new Request.Builder()
                .url(backend().url("/operator/sessions/" + session + path))
                .method(method, body == null ? null : RequestBody.create(MediaType.get("application/json"), body))
                .build();
        // Try-with-resources closes the response; a body that is not a JSON object makes
        // getAsJsonObject throw.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What the stand-in holds of the current session.
     */
    public static JsonObject session() {
        // An empty path targets the session resource itself.
        return operator("GET", "", null);
    }

    /**
     * Runs the main looper, its clock too, until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time. Each pass advances the looper's clock by 20 ms and runs
        // due tasks, then sleeps 10 ms of real time so background network threads can progress. A
        // condition that holds after three passes has advanced the looper by 60 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The row on screen of the message, once shown, in the list laid out at 1080x1920 px.
     */
    public static View row(RecyclerView list, long fingerprint) {
        // Waiting on the cache first, then idling, lets the adapter receive the message before its
        // position is looked up.
        await(() -> ChatCache.peekInstance().containsMessage(fingerprint));
        shadowOf(Looper.getMainLooper()).idle();
        int position = ((MessageAdapter) list.getAdapter()).getPositionForMessage(fingerprint);
        // A holder exists only for laid-out positions; scrolling before the exact 1080x1920
        // measure and layout puts the wanted position among them.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Each row of the list as its holder shows it: the holder's name, then the texts it shows.
     */
    public static List<String> rows(RecyclerView list) {
        // The cast is unchecked, so createViewHolder and bindViewHolder can be called with the
        // generic holder type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for every position, so rows works whether or not
            // the list has been laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Example row: a holder class name followed by " | Hello | 10:00" for two non-empty
            // visible texts.
            StringBuilder row = new StringBuilder(holder.getClass().getSimpleName());
            texts(holder.itemView, row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree; the walk is depth-first in child
        // order, and empty TextViews add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static void setStatic(String className, String field, Object value) {
        try {
            // Class.forName reaches classes by name even when they are not public;
            // getDeclaredField finds only fields declared on that exact class.
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Object target, String field, Object value) {
        try {
            // getClass() gives the runtime class, so a field declared only on a superclass is not
            // found and the test fails.
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object getStatic(String className, String field) {
        try {
            // A null target makes Field.get read the static value.
            return get(Class.forName(className), field, null);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(Object target, String field) {
        return get(target.getClass(), field, target);
    }

    private static Object get(Class<?> type, String field, Object target) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
