/*
 * Holds static network helpers: an HTTP client factory, a lookup of the configured website ID, and
 * one shared connectivity callback that asks the controller to reconnect. registerCallback and
 * unregisterCallback lock on the class, and the stored callback both marks registration and is the
 * object later unregistered, so each register is undone by a single unregister.
 */
package im.crisp.client.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.exception.ChatException;
import im.crisp.client.internal.threading.UiHandler;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class NetworkUtils {

    private static ConnectivityManager.NetworkCallback callback;

    @NonNull
    public static OkHttpClient createHttpClient() {
        // Each call builds a new client: 15 s to connect and 30 s per read.
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * @return The website ID the SDK is configured with.
     * @throws ChatException Before any website is configured.
     */
    @NonNull
    public static String getWebsiteId() throws ChatException {
        ChatCache cache = ChatCache.peekInstance();
        String websiteId = cache != null ? cache.getWebsite() : null;
        // Covers both a missing cache and a cache with no website.
        if (websiteId == null) {
            throw new ChatException("No website configured");
        }
        return websiteId;
    }

    /**
     * Reconnects the chat whenever a network becomes available, until unregistered.
     */
    public static synchronized void registerCallback(@NonNull Context context) {
        if (callback != null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Posting to UiHandler moves the reconnect off the thread that delivers network
                // callbacks.
                UiHandler.post(() -> CrispController.getInstance().reconnect());
            }
        };
        context.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(callback);
    }

    public static synchronized void unregisterCallback(@NonNull Context context) {
        // Clearing the field lets a later register work again; with no callback stored this does
        // nothing.
        if (callback == null) return;
        context.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(callback);
        callback = null;
    }
}
