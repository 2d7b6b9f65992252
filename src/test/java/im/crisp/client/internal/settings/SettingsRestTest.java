/*
 * Runs SettingsRest.fetch against a local MockWebServer, which answers requests in the order
 * responses were enqueued, so the first response serves the prelude and the second the settings. A
 * successful fetch is expected to make both requests and merge them into one SettingsEvent; each
 * failure is expected to reach onError as a specific exception class. setUp points
 * SettingsRest.BASE_URL_PROPERTY at the server and sets the cached website ID. tearDown shuts the
 * server down and clears the property so it can't leak into other tests.
 */
package im.crisp.client.internal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import im.crisp.client.TestSupport;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.exception.ChatException;
import im.crisp.client.internal.exception.EmptyResponseException;
import im.crisp.client.internal.exception.NetworkException;
import im.crisp.client.internal.exception.SocketDisabledException;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SettingsRestTest {

    /**
     * The timestamp 77 is expected to come back as the query of the settings request, "?=77".
     */
    private static final String PRELUDE = "{\"enabled\":true,\"url\":\"http://127.0.0.1:9/socket/\",\"timestamp\":77}";

    private final MockWebServer server = new MockWebServer();
    /**
     * Holds either the loaded SettingsEvent or the Throwable, whichever callback fires. An
     * AtomicReference makes the value set from the callback's thread visible to the waiting test
     * thread.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetAll();
        server.start();
        System.setProperty(SettingsRest.BASE_URL_PROPERTY, server.url("/client/website/").toString());
        ChatCache.getInstance(RuntimeEnvironment.getApplication()).setWebsite("website-a");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        System.clearProperty(SettingsRest.BASE_URL_PROPERTY);
    }

    /**
     * Starts the fetch and waits until either callback has stored a result. Callers then check its
     * class to tell success from each kind of error.
     */
    private Object fetch() {
        SettingsRest.fetch(new SettingsRest.SettingsCallback() {
            @Override
            public void onSettingsLoaded(SettingsEvent settingsEvent) {
                result.set(settingsEvent);
            }

            @Override
            public void onError(Throwable error) {
                result.set(error);
            }
        });
        TestSupport.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void loadsThePreludeThenTheSettings() throws Exception {
        server.enqueue(new MockResponse().setBody(PRELUDE));
        server.enqueue(new MockResponse().setBody("{\"name\":\"Acme\",\"settings\":{\"color_theme\":\"red\"},\"plugins\":{}}"));

        SettingsEvent settings = (SettingsEvent) fetch();

        assertEquals("website-a", settings.getWebsiteId());
        assertEquals("http://127.0.0.1:9/socket/", settings.getUrl().toString());
        assertEquals("Acme", settings.name);
        assertEquals("red", settings.settings.themeColor.getKey());
        // The settings response has no options, yet the event is expected to carry channels.
        assertNotNull(settings.options.getChannels());
        // takeRequest returns requests in the order they arrived. Only the prefix of the prelude
        // path is checked, because the value after "?=" is not fixed here.
        RecordedRequest prelude = server.takeRequest();
        assertTrue(prelude.getPath().startsWith("/client/website/website-a/prelude/?="));
        assertEquals("/client/website/website-a/?=77", server.takeRequest().getPath());
    }

    @Test
    public void aDisabledPreludeDisablesTheSocket() {
        server.enqueue(new MockResponse().setBody("{\"enabled\":false}"));
        // A prelude with enabled false gives SocketDisabledException, and the settings request is
        // never answered.
        assertEquals(SocketDisabledException.class, fetch().getClass());
    }

    @Test
    public void aPreludeErrorStatusDisablesTheSocket() {
        server.enqueue(new MockResponse().setResponseCode(404));
        // A prelude error status is treated like a disabled prelude.
        assertEquals(SocketDisabledException.class, fetch().getClass());
    }

    @Test
    public void anEmptySettingsBodyIsAnEmptyResponse() {
        server.enqueue(new MockResponse().setBody(PRELUDE));
        server.enqueue(new MockResponse().setResponseCode(204));
        // 204 No Content on the settings request gives EmptyResponseException, and so does a 500.
        assertEquals(EmptyResponseException.class, fetch().getClass());
    }

    @Test
    public void aSettingsErrorStatusIsAnEmptyResponse() {
        server.enqueue(new MockResponse().setBody(PRELUDE));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(EmptyResponseException.class, fetch().getClass());
    }

    @Test
    public void aDeadServerIsANetworkError() {
        // The server drops the connection before answering, which is expected to surface as
        // NetworkException rather than as an HTTP status error.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        assertEquals(NetworkException.class, fetch().getClass());
    }

    @Test
    public void withoutAWebsiteNothingIsRequested() {
        // The cache is reset, obtained again and reset again. The fetch must then fail with a
        // plain ChatException before contacting the server, hence a request count of 0.
        TestSupport.resetCache();
        ChatCache.getInstance(RuntimeEnvironment.getApplication());
        TestSupport.resetCache();
        assertEquals(ChatException.class, fetch().getClass());
        assertEquals(0, server.getRequestCount());
    }
}
