/*
 * Retrofit interface for the two settings GET requests: the prelude, keyed by website ID with
 * serialized client info as a query value, and the settings, keyed by website ID and a timestamp.
 */
package im.crisp.client.internal.settings;

import im.crisp.client.internal.model.Prelude;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SettingsApi {
  @GET("{WEBSITE_ID}/prelude/")
  Call<Prelude> getPrelude(@Path("WEBSITE_ID") String websiteId, @Query("") String clientInfoSerialized);

  @GET("{WEBSITE_ID}/")
  Call<SettingsEvent> getSettings(@Path("WEBSITE_ID") String websiteId, @Query("") long timestamp);
}
