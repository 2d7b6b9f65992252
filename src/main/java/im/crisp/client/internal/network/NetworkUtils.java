package im.crisp.client.internal.network;

import androidx.annotation.NonNull;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.exception.ChatException;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class NetworkUtils {

    @NonNull
    public static OkHttpClient createHttpClient() {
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
        if (websiteId == null) {
            throw new ChatException("No website configured");
        }
        return websiteId;
    }
}
