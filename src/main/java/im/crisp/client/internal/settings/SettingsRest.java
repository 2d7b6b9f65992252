/*
 * Loads the chat settings in two chained asynchronous requests. fetch reads the website ID,
 * loadPrelude asks whether the service is enabled and where to connect, and loadSettings then
 * requests settings for the prelude's timestamp. Every path ends in a call to onSettingsLoaded or
 * onError on the given callback.
 */
package im.crisp.client.internal.settings;

import android.util.Log;

import androidx.annotation.NonNull;

import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.exception.ChatException;
import im.crisp.client.internal.exception.EmptyResponseException;
import im.crisp.client.internal.exception.NetworkException;
import im.crisp.client.internal.exception.SocketDisabledException;
import im.crisp.client.internal.model.Prelude;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.util.ClientInfo;

import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Settings REST API.
 */
public final class SettingsRest {
  private static final String LOG_TAG = "CrispSettingsREST";
  private static final String BASE_URL = "https://settings.crisp.chat/client/website/";
  /**
   * System property that points the API at another server, such as a local one.
   */
  public static final String BASE_URL_PROPERTY = "im.crisp.client.settings.url";

  /**
   * Created on first use and then reused for every request.
   */
  private static SettingsApi service;

  /**
   * The base URL is read from the system property only when the service is first built, so the
   * property must be set before the first fetch to take effect.
   */
  private static SettingsApi getService() {
    if (service == null) {
      service = new Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
        .client(NetworkUtils.createHttpClient())
        .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
        .build()
        .create(SettingsApi.class);
    }
    return service;
  }

  /**
   * If reading the website ID throws ChatException, the callback receives it and no request is
   * made.
   */
  public static void fetch(@NonNull SettingsCallback callback) {
    try {
      final String websiteId = NetworkUtils.getWebsiteId();
      loadPrelude(websiteId, callback);
    } catch (ChatException exc) {
      callback.onError(exc);
    }
  }

  private static void loadPrelude(final String websiteId, final SettingsCallback callback) {
    Log.d(LOG_TAG, "Loading prelude.");

    getService().getPrelude(websiteId, ClientInfo.getSerialized()).enqueue(new Callback<Prelude>() {
      @Override
      @EverythingIsNonNull
      public void onResponse(Call<Prelude> call, Response<Prelude> response) {
        // An HTTP error, an empty body, a disabled prelude and a prelude without a URL all end the
        // same way, as a SocketDisabledException, so the caller cannot tell them apart.
        if (!response.isSuccessful()) {
          callback.onError(new SocketDisabledException("Socket disabled"));
          return;
        }
        Prelude prelude = response.body();
        if (prelude == null || !prelude.isEnabled()) {
          callback.onError(new SocketDisabledException("Socket disabled"));
          return;
        }
        URL url = prelude.getUrl();
        if (url != null) {
          // The prelude's timestamp keys the settings request, and its URL is carried into the
          // loaded settings.
          loadSettings(websiteId, prelude.getTimestamp(), url, callback);
        } else {
          callback.onError(new SocketDisabledException("Socket disabled"));
        }
      }

      @Override
      @EverythingIsNonNull
      public void onFailure(Call<Prelude> call, Throwable t) {
        // Transport failures are wrapped in NetworkException, not reported as a disabled socket.
        callback.onError(new NetworkException(t));
      }
    });
  }

  private static void loadSettings(final String websiteId,
                                   final long timestamp,
                                   @NonNull final URL url,
                                   final SettingsCallback callback) {
    Log.d(LOG_TAG, "Loading settings.");

    getService().getSettings(websiteId, timestamp).enqueue(new Callback<SettingsEvent>() {
      @Override
      @EverythingIsNonNull
      public void onResponse(Call<SettingsEvent> call, Response<SettingsEvent> response) {
        // Here an HTTP error and a missing body both give EmptyResponseException.
        if (!response.isSuccessful()) {
          callback.onError(new EmptyResponseException("Empty response"));
          return;
        }
        SettingsEvent settingsEvent = response.body();
        if (settingsEvent == null) {
          callback.onError(new EmptyResponseException("Empty response"));
          return;
        }
        // The website ID and prelude URL are attached before normalize runs, so both are in place
        // when the caller receives the event.
        settingsEvent.setWebsiteId(websiteId);
        settingsEvent.setUrl(url);
        settingsEvent.normalize();
        callback.onSettingsLoaded(settingsEvent);
      }

      @Override
      @EverythingIsNonNull
      public void onFailure(Call<SettingsEvent> call, Throwable t) {
        callback.onError(new NetworkException(t));
      }
    });
  }

  /**
   * Receives the outcome of fetch: the normalized settings, or a ChatException,
   * SocketDisabledException, NetworkException or EmptyResponseException.
   */
  public interface SettingsCallback {
    void onSettingsLoaded(SettingsEvent settingsEvent);

    void onError(Throwable error);
  }
}
