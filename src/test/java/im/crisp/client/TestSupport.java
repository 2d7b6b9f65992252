package im.crisp.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.settings.SettingsRest;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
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
        setStatic("im.crisp.client.internal.cache.ChatCache", "instance", null);
    }

    public static void resetAll() {
        resetCache();
        setStatic("im.crisp.client.internal.settings.SettingsRest", "service", null);
        Object controller = getStatic("im.crisp.client.internal.core.CrispController", "instance");
        if (controller != null) {
            WebSocket socket = (WebSocket) get(controller, "socket");
            if (socket != null) socket.cancel();
        }
        for (String singleton : new String[]{"core.CrispController", "core.Dispatcher", "manager.ClientManager"}) {
            setStatic("im.crisp.client.internal." + singleton, "instance", null);
        }
        setStatic("im.crisp.client.internal.network.NetworkUtils", "callback", null);
        Application app = RuntimeEnvironment.getApplication();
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
        Crisp.onChatStarted(context);
        CrispController.getInstance().start(context);
        await(() -> Crisp.getSessionIdentifier(context) != null);
    }

    /**
     * Calls the stand-in's operator API on the session.
     */
    public static JsonObject operator(String method, String path, String body) {
        return operator(Crisp.getSessionIdentifier(RuntimeEnvironment.getApplication()), method, path, body);
    }

    public static JsonObject operator(String session, String method, String path, String body) {
        Request request = new Request.Builder()
                .url(backend().url("/operator/sessions/" + session + path))
                .method(method, body == null ? null : RequestBody.create(MediaType.get("application/json"), body))
                .build();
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
        return operator("GET", "", null);
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object getStatic(String className, String field) {
        try {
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
