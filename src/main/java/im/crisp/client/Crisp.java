package im.crisp.client;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.core.Dispatcher;
import im.crisp.client.internal.model.HelpdeskArticle;
import im.crisp.client.internal.model.ResetSessionEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.threading.ThreadHelper;
import im.crisp.client.internal.util.JsonUtils;
import im.crisp.client.internal.util.Validator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Crisp is the SDK entry point. This class must be used for configuration needs, as well to set
 * additional data about the website visitor.
 */
public final class Crisp {

    public static final String TAG = "Crisp";

    public static final boolean VERBOSE_LOGGING = false;
    public static final boolean TRACE_ENABLED = false;
    public static final boolean STRICT_MODE = false;

    /**
     * The application context needed by the SDK
     */
    private static Context appContext;

    /**
     * Everything named pending, plus this object, buffers visitor data while no session is active.
     * startSession replays it and resetState discards it.
     */
    private static final JsonObject sessionData = new JsonObject();
    private static final ArrayList<SessionEvent> pendingEvents = new ArrayList<>();
    private static ArrayList<String> pendingSegments = new ArrayList<>();
    /**
     * Stays true once an overwrite was buffered, even if later calls append. For example,
     * overwrite [a] then append [b] gives [a, b], sent as a replacement.
     */
    private static boolean replaceSegments;

    private static String pendingAvatar;
    private static Company pendingCompany;
    private static String pendingEmail;
    private static String pendingNickname;
    private static String pendingPhone;

    private static boolean pendingHelpdeskSearch;
    private static HelpdeskArticle.Params pendingArticle;

    private static boolean started;
    private static boolean suspended;
    private static boolean sessionActive;

    /**
     * Configures the SDK with the website ID and optionally a token. Make sure to never launch the
     * activity {@link ChatActivity} before this method is called or else it will result in the
     * activity being destroyed.
     * If the token is not available at the configuration time,
     * use {@link #setTokenID(Context context, String token)}.
     *
     * @param context   Context
     * @param websiteID The website ID to bind the SDK to
     */
    public static void configure(@NonNull final Context context, @NonNull final String websiteID) {
        configure(context, websiteID, null);
    }

    /**
     * Configures the SDK with the website ID and optionally a token. Make sure to never launch the
     * activity {@link ChatActivity} before this method is called or else it will result in the
     * activity being destroyed.
     *
     * @param context   The application Context
     * @param websiteID The website ID to bind the SDK to
     * @param token     The token ID to bind the SDK to
     */
    public static void configure(@NonNull final Context context, @NonNull final String websiteID,
                                 @Nullable final String token) {
        // While suspended, configuration calls are ignored entirely.
        if (suspended) return;
        final ChatCache cache = ChatCache.getInstance(context.getApplicationContext());
        final String oldWebsite = cache.getWebsite();
        // Buffered data survives only when the website ID is unchanged. configure("A") then
        // configure("A", token) keeps it, while configure("B") clears it.
        final boolean isDistinctWebsite = oldWebsite == null || !oldWebsite.equals(websiteID);
        cache.setWebsite(websiteID);
        // Always overwritten, so configuring without a token clears a previously set one.
        cache.setToken(token);
        if (isDistinctWebsite) {
            sessionActive = false;
            resetState();
        }
    }

    /**
     * Sets the user token ID in the SDK. If the token is not specified during the configuration,
     * it can be set like so.
     *
     * @param context The application Context
     * @param token The token ID to set
     * @see #configure(Context context, String websiteID, String token)
     */
    public static void setTokenID(@NonNull final Context context, @Nullable final String token) {
        final ChatCache cache = ChatCache.getInstance(context.getApplicationContext());
        // Ignored before any website is configured, as well as while suspended.
        if (suspended || cache.getWebsite() == null) return;
        cache.setToken(token);
    }

    /**
     * Resets the chat session.
     *
     * @param context The application Context
     */
    public static void resetChatSession(@NonNull final Context context) {
        // An active session is reset through the dispatcher. Otherwise only the local cache and
        // buffered data are cleared.
        if (sessionActive) {
            Dispatcher.getInstance().resetSession(new ResetSessionEvent());
        } else {
            restartSession(context);
        }
    }

    /**
     * Clears the cached session and resets the internal state.
     *
     * @param context The application Context
     */
    public static void restartSession(@NonNull final Context context) {
        final ChatCache cache = ChatCache.getInstance(context.getApplicationContext());
        cache.clearSession();
        sessionActive = false;
        resetState();
    }

    /**
     * Returns the identifier of the current chat session
     *
     * @param context The application Context
     * @return The current chat session's identifier, null if no session is active
     */
    @Nullable
    public static String getSessionIdentifier(@NonNull final Context context) {
        // Returns null while inactive, even if the cache still holds a previous session.
        if (!sessionActive) return null;
        final ChatCache cache = ChatCache.getInstance(context.getApplicationContext());
        final SessionJoinedEvent session = cache.getSession();
        return session != null ? session.getSessionId() : null;
    }

    /**
     * Sets session data.
     *
     * @param key   The data identifier
     * @param value The data value
     */
    public static void setSessionBool(@NonNull final String key, final boolean value) {
        if (!sessionActive) {
            // addProperty replaces an existing key, so the last value buffered for a key wins.
            sessionData.addProperty(key, value);
            return;
        }
        Dispatcher.getInstance().setSessionBool(key, value);
    }

    /**
     * Sets session data.
     *
     * @param key   The data identifier
     * @param value The data value
     */
    public static void setSessionInt(@NonNull final String key, final int value) {
        if (!sessionActive) {
            sessionData.addProperty(key, value);
            return;
        }
        Dispatcher.getInstance().setSessionInt(key, value);
    }

    /**
     * Sets session data.
     *
     * @param key   The data identifier
     * @param value The data value
     */
    public static void setSessionString(@NonNull final String key, @NonNull final String value) {
        if (!sessionActive) {
            sessionData.addProperty(key, value);
            return;
        }
        Dispatcher.getInstance().setSessionString(key, value);
    }

    /**
     * Sets session segments.
     *
     * @param segment The segment to add
     */
    public static void setSessionSegment(@NonNull final String segment) {
        setSessionSegment(segment, false);
    }

    /**
     * Sets session segments.
     *
     * @param segment The segment to add
     * @param overwrite Whether the previous segments should be overwritten
     */
    public static void setSessionSegment(@NonNull final String segment, final boolean overwrite) {
        setSessionSegments(new ArrayList<>(Collections.singleton(segment)), overwrite);
    }

    /**
     * Sets session segments.
     *
     * @param segments The segments to add
     */
    public static void setSessionSegments(@NonNull final List<String> segments) {
        setSessionSegments(segments, false);
    }

    /**
     * Sets session segments.
     *
     * @param segments The segments to add
     * @param overwrite Whether the previous segments should be overwritten
     */
    public static void setSessionSegments(@NonNull final List<String> segments,
                                          final boolean overwrite) {
        if (!sessionActive) {
            if (overwrite) {
                // Copied so later changes to the caller's list don't alter what gets sent.
                pendingSegments = new ArrayList<>(segments);
                replaceSegments = true;
            } else {
                // Appends without removing duplicates.
                pendingSegments.addAll(segments);
            }
            return;
        }
        final boolean isSent = Dispatcher.getInstance().setSessionSegments(segments, overwrite);
        // The buffer is cleared only when the dispatcher reports the segments as sent.
        if (isSent) {
            pendingSegments.clear();
            replaceSegments = false;
        }
    }

    /**
     * Pushes a new session event.
     *
     * @param event The event to push
     */
    public static void pushSessionEvent(@NonNull final SessionEvent event) {
        pushSessionEvents(new ArrayList<>(Collections.singleton(event)));
    }

    /**
     * Pushes new session events.
     *
     * @param events The events to push
     */
    public static void pushSessionEvents(@NonNull final List<SessionEvent> events) {
        if (!sessionActive) {
            pendingEvents.addAll(events);
            return;
        }
        Dispatcher.getInstance().pushSessionEvents(events);
    }

    /**
     * Sets the user's avatar in the chat session
     *
     * @param avatar The user's avatar URL
     * @return False if the avatar URL is invalid
     */
    public static boolean setUserAvatar(@NonNull final String avatar) {
        // Invalid URLs return false and leave any previously buffered avatar untouched.
        final URL avatarUrl = Validator.toUrl(avatar);
        if (avatarUrl == null) {
            return false;
        }
        if (!sessionActive) {
            // The string is kept and validated again when startSession replays it.
            pendingAvatar = avatar;
        } else {
            final boolean isSent = Dispatcher.getInstance().setAvatar(avatarUrl);
            if (isSent) {
                pendingAvatar = null;
            }
        }
        return true;
    }

    /**
     * Sets the user's company in the chat session
     *
     * @param company The user's company object
     */
    public static void setUserCompany(@NonNull final Company company) {
        if (!sessionActive) {
            pendingCompany = company;
            return;
        }
        final boolean isSent = Dispatcher.getInstance().setCompany(company);
        if (isSent) {
            pendingCompany = null;
        }
    }

    /**
     * Sets the user's email in the chat session
     *
     * @param email The user's email
     * @return False if the email is invalid
     */
    public static boolean setUserEmail(@NonNull final String email) {
        if (!Validator.isValidEmail(email)) {
            return false;
        }
        if (!sessionActive) {
            pendingEmail = email;
        } else {
            final boolean isSent = Dispatcher.getInstance().setEmail(email);
            if (isSent) {
                pendingEmail = null;
            }
        }
        return true;
    }

    /**
     * Sets the user's nickname in the chat session
     *
     * @param nickname The user's nick name
     */
    public static void setUserNickname(@NonNull final String nickname) {
        if (!sessionActive) {
            pendingNickname = nickname;
            return;
        }
        final boolean isSent = Dispatcher.getInstance().setNickname(nickname);
        if (isSent) {
            pendingNickname = null;
        }
    }

    /**
     * Sets the user's phone in the chat session
     *
     * @param phone The user's phone
     * @return False if the phone is invalid
     */
    public static boolean setUserPhone(@NonNull final String phone) {
        if (!Validator.isValidPhone(phone)) {
            return false;
        }
        if (!sessionActive) {
            pendingPhone = phone;
        } else {
            final boolean isSent = Dispatcher.getInstance().setPhone(phone);
            if (isSent) {
                pendingPhone = null;
            }
        }
        return true;
    }

    /**
     * Opens the ChatBox Helpdesk search
     *
     * @param context The application Context
     */
    public static void searchHelpdesk(@NonNull final Context context) {
        final ChatCache cache = ChatCache.getInstance(context.getApplicationContext());
        final SettingsEvent settings = cache.getSettings();
        // Without cached settings the search waits for onSettingsReceived. A search request also
        // discards any pending article, so the last request wins.
        if (settings != null) {
            processSearchHelpdesk(settings);
        } else {
            pendingArticle = null;
            pendingHelpdeskSearch = true;
        }
    }

    /**
     * Sends a Helpdesk search request
     *
     * @param settings The current {@link SettingsEvent}
     */
    private static void processSearchHelpdesk(@NonNull final SettingsEvent settings) {
        // Requests made while the chat isn't started are retried by onChatStarted. With the
        // helpdesk disabled the flag is still cleared, so the request is dropped.
        if (started) {
            if (settings.isHelpdeskEnabled()) {
                Dispatcher.getInstance().searchHelpdesk();
            }
            pendingHelpdeskSearch = false;
        } else {
            pendingArticle = null;
            pendingHelpdeskSearch = true;
        }
    }

    /**
     * Opens a Helpdesk article
     *
     * @param context   The application Context
     * @param articleId The article's ID
     * @param locale    A compatible {@link java.util.Locale} string
     */
    public static void openHelpdeskArticle(@NonNull final Context context,
                                           @NonNull final String articleId,
                                           @NonNull final String locale) {
        openHelpdeskArticle(context, articleId, locale, null, null);
    }

    /**
     * Opens a Helpdesk article
     *
     * @param context   The application Context
     * @param articleId The article's ID
     * @param locale    A compatible {@link java.util.Locale} string
     * @param query     The query that happened before opening the article
     */
    public static void openHelpdeskArticle(@NonNull final Context context,
                                           @NonNull final String articleId,
                                           @NonNull final String locale, @Nullable final String query) {
        openHelpdeskArticle(context, articleId, locale, query, null);
    }

    /**
     * Opens a Helpdesk article
     *
     * @param context    The application Context
     * @param articleId  The article's ID
     * @param locale     A compatible {@link java.util.Locale} string
     * @param query      The query that happened before opening the article
     * @param categoryId The category where the article was accessed
     */
    public static void openHelpdeskArticle(@NonNull final Context context,
                                           @NonNull final String articleId, @NonNull final String locale,
                                           @Nullable final String query, @Nullable final String categoryId) {
        // An article request supersedes a pending search.
        pendingHelpdeskSearch = false;
        pendingArticle = new HelpdeskArticle.Params(articleId, locale, query, categoryId);
        openPendingArticle(context, pendingArticle);
    }

    /**
     * Attempts to open a {@link HelpdeskArticle} with {@link #pendingArticle}'s metadata
     *
     * @param context The application Context
     */
    private static void openPendingArticle(@NonNull final Context context,
                                           @NonNull final HelpdeskArticle.Params pendingArticle) {
        final ChatCache cache = ChatCache.getInstance(context.getApplicationContext());
        final SettingsEvent settings = cache.getSettings();
        // Without settings the article stays pending until onSettingsReceived.
        if (settings != null) {
            sendArticle(settings, pendingArticle);
        }
    }

    /**
     * Sends a Helpdesk article request
     *
     * @param settings      The current {@link SettingsEvent}
     * @param pendingArticle The article as {@link HelpdeskArticle.Params}
     */
    private static void sendArticle(@NonNull final SettingsEvent settings,
                                    @NonNull final HelpdeskArticle.Params pendingArticle) {
        // When not started, pendingArticle is kept so onChatStarted can retry it.
        if (started) {
            if (settings.isHelpdeskEnabled()) {
                Dispatcher.getInstance().openArticle(pendingArticle);
            }
            // Qualified because the parameter shadows the static field.
            Crisp.pendingArticle = null;
        }
    }

    /**
     * Sets the application context to be used
     *
     * @param context The application Context
     */
    static void setContext(@NonNull final Context context) {
        // Only the application context is kept, so this static field never holds the activity
        // itself.
        appContext = context.getApplicationContext();
    }

    /**
     * The application context that contains various resources
     *
     * @return the application Context if available, null otherwise
     */
    @Nullable
    public static Context getContext() {
        return appContext;
    }

    /**
     * Sends the cached session data
     */
    private static void sendSessionData() {
        final boolean isSent = Dispatcher.getInstance().sendSessionData(sessionData);
        // Kept for a later attempt when the dispatcher reports it unsent.
        if (isSent) JsonUtils.clear(sessionData);
    }

    /**
     * Sends the cached session events
     */
    private static void sendPendingEvents() {
        Dispatcher.getInstance().pushSessionEvents(pendingEvents);
        // Cleared whatever the dispatcher does with the events.
        pendingEvents.clear();
    }

    /**
     * Resets the internal state
     */
    private static void resetState() {
        // Clears only buffered visitor data. The started, suspended and sessionActive flags and
        // the cache are left as they are.
        pendingAvatar = null;
        pendingCompany = null;
        pendingEmail = null;
        pendingNickname = null;
        pendingPhone = null;
        JsonUtils.clear(sessionData);
        pendingEvents.clear();
        pendingSegments.clear();
        replaceSegments = false;
        pendingHelpdeskSearch = false;
        pendingArticle = null;
    }

    /**
     * Lifecycle callback for when the chat is started
     *
     * @param context The application Context
     */
    static void onChatStarted(@NonNull final Context context) {
        // Set before the retries because sendArticle and processSearchHelpdesk only dispatch while
        // started. A pending article takes precedence over a pending search.
        started = true;
        if (pendingArticle != null) {
            openPendingArticle(context, pendingArticle);
        } else if (pendingHelpdeskSearch) {
            // Re-reads settings from the cache, and leaves the search pending if they are still
            // missing.
            searchHelpdesk(context);
        }
    }

    /**
     * Lifecycle callback for when the chat is stopped
     *
     * @param context The application Context
     */
    static void onChatStopped(@NonNull final Context context) {
        started = false;
        ThreadHelper.stop();
    }

    /**
     * Callback when the settings are received from the server.
     *
     * @param settings The settings received
     */
    public static void onSettingsReceived(@NonNull final SettingsEvent settings) {
        // Same precedence as onChatStarted. The settings come from the event, not from the cache.
        if (pendingArticle != null) {
            sendArticle(settings, pendingArticle);
        } else if (pendingHelpdeskSearch) {
            processSearchHelpdesk(settings);
        }
    }

    /**
     * Ignores further configuration changes until {@link #resume()} is called
     */
    public static void suspend() {
        suspended = true;
    }

    /**
     * Accepts configuration changes again and marks the session as inactive
     */
    public static void resume() {
        suspended = false;
        // Also marks the session inactive, so setters buffer again until startSession.
        sessionActive = false;
    }

    /**
     * Marks the session as active and sends all data cached until now
     */
    public static void startSession() {
        // Must be set first, otherwise each replayed setter would just buffer its value again.
        // Email and phone are revalidated, and each pending field is cleared only once it is sent.
        sessionActive = true;
        if (pendingAvatar != null) {
            setUserAvatar(pendingAvatar);
        }
        if (pendingCompany != null) {
            setUserCompany(pendingCompany);
        }
        if (pendingEmail != null) {
            setUserEmail(pendingEmail);
        }
        if (pendingNickname != null) {
            setUserNickname(pendingNickname);
        }
        if (pendingPhone != null) {
            setUserPhone(pendingPhone);
        }
        if (!JsonUtils.isEmpty(sessionData)) {
            sendSessionData();
        }
        if (!pendingEvents.isEmpty()) {
            sendPendingEvents();
        }
        if (!pendingSegments.isEmpty()) {
            // Passes the buffer itself, which setSessionSegments clears on success.
            setSessionSegments(pendingSegments, replaceSegments);
        }
    }

}
