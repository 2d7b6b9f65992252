package im.crisp.client.internal.cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.internal.blocks.FileField;
import im.crisp.client.internal.core.CrispController;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.manager.ClientManager;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.util.ClientInfo;
import im.crisp.client.internal.util.DateUtils;
import im.crisp.client.internal.util.ObjectStreamReader;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

/**
 * On-disk caching mechanism for objects required to resume a session,
 * such as messages.
 */
public final class ChatCache {
  private static ChatCache instance;

  private static final String CACHE_PATH = "/im.crisp.client/cache/data";
  private static final int VALUE_COUNT = 2;
  private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024;
  private static final char KEY_SEPARATOR = '_';

  /**
   * Key identifying cached content as containing the website identifier.
   */
  private static final String KEY_WEBSITE = "website";
  /**
   * Key identifying cached content as containing instantiated website settings.
   */
  private static final String KEY_SETTINGS = "settings";
  /**
   * Key identifying cached content as containing instantiated session data.
   */
  private static final String KEY_SESSION = "session";
  /**
   * Key identifying cached content as containing a token string.
   */
  private static final String KEY_TOKEN = "token";
  /**
   * Key reserved for operator data.
   */
  private static final String KEY_OPERATOR = "operator";
  /**
   * Key identifying cached content as containing a list of {@link ChatMessage} identifiers.
   */
  private static final String KEY_MESSAGES = "messages";
  /**
   * Key identifying cached content as containing a list of pending {@link ChatMessage} identifiers.
   */
  private static final String KEY_MESSAGES_PENDING = "messages_pending";
  /**
   * Key identifying cached content as containing a single {@link ChatMessage}.
   */
  private static final String KEY_MESSAGE = "message";
  /**
   * Key identifying cached content as containing instantiated upload data.
   */
  private static final String KEY_UPLOAD = "upload";

  private DiskLruCache diskCache = null;

  private String website = null;

  private String websiteKey;

  private SettingsEvent settings;

  private String token;

  private SessionJoinedEvent session;

  private ArrayList<Long> messageIds;

  private ArrayList<ChatMessage> messages;

  private ArrayList<Long> pendingMessageIds;

  private ArrayList<ChatMessage> pendingMessages;

  private String uploadKey = null;

  @NonNull
  public static ChatCache getInstance(@NonNull Context context) {
    // Only the first caller's context picks the cache directory; contexts passed later are
    // ignored.
    if (instance == null) {
      instance = new ChatCache(context);
    }
    return instance;
  }

  @NonNull
  public static ChatCache peekInstance() {
    // Returns the field as it stands, which is null until getInstance has run once.
    return instance;
  }

  private ChatCache(@NonNull Context context) {
    File appCacheDir = context.getCacheDir();
    try {
      // CACHE_PATH is appended as a plain string, so it must keep its leading separator.
      String cachePath = appCacheDir.getCanonicalPath() + CACHE_PATH;
      final File cacheDir = new File(cachePath);
      // The second argument is DiskLruCache's app version, not a value count: raising VALUE_COUNT
      // discards every existing entry on open. Each entry holds one value, always read and written
      // at index 0. The size cap is 10 * 1024 * 1024 = 10,485,760 bytes, beyond which least
      // recently used entries are evicted.
      diskCache = DiskLruCache.open(cacheDir, VALUE_COUNT, 1, MAX_CACHE_SIZE);
      // Without a stored website, try to restore from the unsuffixed settings entry.
      if (getWebsite() == null) {
        SettingsEvent cachedSettings = readSettings();
        if (cachedSettings != null) {
          restoreSession(cachedSettings);
          // setWebsite already ran restoreState for the restored website, so returning here avoids
          // reloading everything a second time.
          return;
        }
      }
      restoreState();
    } catch (IOException err) {
      // Failures are only logged. The half-built instance is still stored as the singleton and is
      // never retried.
      err.printStackTrace();
    }
  }

  private void restoreState() {
    // Settings, token and session keys are all suffixed with websiteKey, so websiteKey must be set
    // before this runs.
    loadSettings(true);
    loadToken(true);
    // Only load messages if there is cached session data.
    if (loadSession(true) != null) {
      // A forced load cascades: ids, then messages, then pending ids, then pending messages.
      loadMessageIds(true);
    } else {
      // Empty lists rather than null, so containsMessage, findMessage and addMessage can run
      // before any session exists.
      messageIds = new ArrayList<>(0);
      messages = new ArrayList<>(0);
      pendingMessageIds = new ArrayList<>(0);
      pendingMessages = new ArrayList<>(0);
    }
    // uploadKey lives only in memory, so switching websites drops the previous upload entry.
    clearUpload();
  }

  /**
   * Re-applies the website and settings, then the session read from the unsuffixed entry.
   */
  private void restoreSession(@NonNull SettingsEvent settings) {
    SessionJoinedEvent cachedSession;
    // Order matters: setWebsite sets websiteKey, which saveSettings and saveSession use to build
    // their keys.
    if (setWebsite(settings.getWebsiteId()) && saveSettings(settings)
        && (cachedSession = readSession()) != null) {
      saveSession(cachedSession);
    }
  }

  private boolean saveWebsite(@NonNull String website) {
    try {
      DiskLruCache.Editor editor = diskCache.edit(KEY_WEBSITE);
      if (editor == null) {
        return false;
      }
      ObjectOutputStream objectOutput = new ObjectOutputStream(editor.newOutputStream(0));
      objectOutput.writeObject(website);
      objectOutput.close();
      editor.commit();
      return true;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  private boolean insertMessageId(long id, int index) {
    // The id list is changed on a copy and persisted first; callers update the in-memory list only
    // after the save succeeds.
    ArrayList<Long> mutatedIds = new ArrayList<>(messageIds);
    mutatedIds.add(index, id);
    return saveMessageIds(mutatedIds);
  }

  private boolean removeMessageId(long id) {
    ArrayList<Long> mutatedIds = new ArrayList<>(messageIds);
    // id is a long, so this resolves to remove(Object) and removes by value. Passing an int would
    // instead remove by index.
    return mutatedIds.remove(id) && saveMessageIds(mutatedIds);
  }

  private boolean saveMessageIds(@NonNull ArrayList<Long> ids) {
    try {
      DiskLruCache.Editor editor =
          diskCache.edit(KEY_MESSAGES + KEY_SEPARATOR + session.getSessionId());
      if (editor == null) {
        return false;
      }
      ObjectOutputStream objectOutput = new ObjectOutputStream(editor.newOutputStream(0));
      objectOutput.writeObject(ids);
      objectOutput.close();
      editor.commit();
      return true;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  /**
   * @return Identifiers of the messages cached for the associated session.
   */
  @NonNull
  private ArrayList<Long> getMessageIds() {
    return loadMessageIds(false);
  }

  @NonNull
  private ArrayList<Long> loadMessageIds(boolean force) {
    if (messageIds == null || force) {
      try (DiskLruCache.Snapshot snapshot =
          diskCache.get(KEY_MESSAGES + KEY_SEPARATOR + session.getSessionId())) {
        if (snapshot == null) {
          messageIds = new ArrayList<>(0);
        } else {
          ObjectInputStream objectInput = new ObjectInputStream(snapshot.getInputStream(0));
          messageIds = new ArrayList<>((List<Long>) objectInput.readObject());
        }
      } catch (IOException | ClassNotFoundException err) {
        err.printStackTrace();
        messageIds = new ArrayList<>(0);
      }
      // Messages are rebuilt from the ids just read, keeping the messageIds[i] / messages[i]
      // pairing that findMessage relies on.
      loadMessages(force);
      loadPendingIds(force);
    }
    return messageIds;
  }

  private boolean clearMessageIds() {
      // An empty in-memory list counts as already cleared, so no disk removal is attempted.
      if (messageIds.isEmpty()) return true;
      try {
        // remove returns false when no entry exists, which is reported as failure.
        if (diskCache.remove(KEY_MESSAGES + KEY_SEPARATOR + session.getSessionId())) {
          messageIds = new ArrayList<>(0);
          return true;
        }
        return false;
      } catch (IOException err) {
        err.printStackTrace();
        return false;
      }
  }

  private boolean addPendingId(long id) {
    ArrayList<Long> mutatedIds = new ArrayList<>(pendingMessageIds);
    // A duplicate id is rejected with false, leaving disk untouched.
    if (mutatedIds.contains(id)) return false;
    mutatedIds.add(id);
    return savePendingIds(mutatedIds);
  }

  private boolean removePendingId(long id) {
    ArrayList<Long> mutatedIds = new ArrayList<>(pendingMessageIds);
    // Removes by value (long is boxed), as in removeMessageId.
    return mutatedIds.remove(id) && savePendingIds(mutatedIds);
  }

  private boolean savePendingIds(@NonNull ArrayList<Long> ids) {
    try {
      DiskLruCache.Editor editor =
          diskCache.edit(KEY_MESSAGES_PENDING + KEY_SEPARATOR + session.getSessionId());
      if (editor == null) {
        return false;
      }
      ObjectOutputStream objectOutput = new ObjectOutputStream(editor.newOutputStream(0));
      objectOutput.writeObject(ids);
      objectOutput.close();
      editor.commit();
      return true;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  /**
   * @return Identifiers of the pending messages cached for the associated session.
   */
  @NonNull
  private ArrayList<Long> getPendingIds() {
    return loadPendingIds(false);
  }

  @NonNull
  private ArrayList<Long> loadPendingIds(boolean force) {
    if (pendingMessageIds == null || force) {
      try (DiskLruCache.Snapshot snapshot =
          diskCache.get(KEY_MESSAGES_PENDING + KEY_SEPARATOR + session.getSessionId())) {
        if (snapshot == null) {
          pendingMessageIds = new ArrayList<>(0);
        } else {
          ObjectInputStream objectInput = new ObjectInputStream(snapshot.getInputStream(0));
          pendingMessageIds = new ArrayList<>((List<Long>) objectInput.readObject());
        }
      } catch (IOException | ClassNotFoundException err) {
        err.printStackTrace();
        pendingMessageIds = new ArrayList<>(0);
      }
      loadPendingMessages(force);
    }
    return pendingMessageIds;
  }

  private boolean clearPendingIds() {
    if (pendingMessageIds.isEmpty()) return true;
    try {
      if (diskCache.remove(KEY_MESSAGES_PENDING + KEY_SEPARATOR + session.getSessionId())) {
        pendingMessageIds = new ArrayList<>(0);
        return true;
      }
      return false;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  private boolean saveMessage(@NonNull ChatMessage message) {
    try {
      DiskLruCache.Editor editor =
          diskCache.edit(KEY_MESSAGE + KEY_SEPARATOR + message.getFingerprint());
      if (editor == null) {
        return false;
      }
      ObjectOutputStream objectOutput = new ObjectOutputStream(editor.newOutputStream(0));
      objectOutput.writeObject(message);
      objectOutput.close();
      editor.commit();
      return true;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  private boolean removeMessage(long id) {
    try {
      return diskCache.remove(KEY_MESSAGE + KEY_SEPARATOR + id);
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  @Nullable
  private ChatMessage findMessage(long id) {
    if (!containsMessage(id)) {
        return null;
    }
    // messageIds and messages are index-aligned, so an id's position in one locates its message in
    // the other.
    int messageIndex = messageIds.indexOf(id);
    return messages.get(messageIndex);
  }

  @Nullable
  private ChatMessage readMessage(long id) {
    try (DiskLruCache.Snapshot snapshot = diskCache.get(KEY_MESSAGE + KEY_SEPARATOR + id)) {
      if (snapshot == null) {
        return null;
      }
      // Messages are written with ObjectOutputStream but read back through ObjectStreamReader. A
      // parse failure is treated like a missing entry.
      ObjectStreamReader objectReader = new ObjectStreamReader(snapshot.getInputStream(0));
      return (ChatMessage) objectReader.readObject();
    } catch (IOException | ClassNotFoundException | JsonParseException err) {
      err.printStackTrace();
      return null;
    }
  }

  private boolean clearMessages() {
    if (messages.isEmpty() && pendingMessages.isEmpty()) return true;
    // The ids are copied before clearing, since clearMessageIds and clearPendingIds reset the
    // lists used to find each message entry.
    ArrayList<Long> prevMessageIds = new ArrayList<>(messageIds);
    ArrayList<Long> prevPendingMessageIds = new ArrayList<>(pendingMessageIds);
    boolean success = clearMessageIds() && clearPendingIds();
    if (success) {
      messages = new ArrayList<>(0);
      for (long id : prevMessageIds) {
        // Failures removing individual entries are ignored; once the id lists are gone, these
        // entries are no longer reachable through this class.
        removeMessage(id);
      }
      pendingMessages = new ArrayList<>(0);
      for (long id : prevPendingMessageIds) {
        removeMessage(id);
      }
    }
    return success;
  }

  private boolean saveUpload(@NonNull BucketUrlUploadGenerateEvent upload) {
    try {
      DiskLruCache.Editor editor = diskCache.edit(KEY_UPLOAD + KEY_SEPARATOR + upload.getId());
      if (editor == null) {
        return false;
      }
      ObjectOutputStream objectOutput = new ObjectOutputStream(editor.newOutputStream(0));
      objectOutput.writeObject(upload);
      objectOutput.close();
      editor.commit();
      return true;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  /**
   * Applies a new website key.
   *
   * Following the update, the cached data associated with the new website is reloaded.
   *
   * @param website Website key (identifier).
   *
   * @return Whether the key was applied; {@code false} if it is identical to the one
   * currently applied or could not be saved.
   */
  public synchronized boolean setWebsite(@NonNull String website) {
    // An unchanged website returns false without touching disk or reloading any state.
    if (website.equals(this.website) || !saveWebsite(website)) {
      return false;
    }
    this.website = website;
    // DiskLruCache keys are limited to lowercase letters, digits, '_' and '-', at most 64
    // characters. Locale.ROOT keeps the mapping locale-independent; the Turkish locale, for
    // instance, maps 'I' to a dotless 'i'.
    this.websiteKey = website.toLowerCase(Locale.ROOT);
    // Refresh all controlled data ...
    restoreState();
    return true;
  }

  /**
   * @return The registered website key.
   */
  @Nullable
  public synchronized String getWebsite() {
    if (website == null) {
      try (DiskLruCache.Snapshot snapshot = diskCache.get(KEY_WEBSITE)) {
        if (snapshot == null) {
          this.website = null;
          this.websiteKey = null;
        } else {
          ObjectInputStream objectInput = new ObjectInputStream(snapshot.getInputStream(0));
          this.website = (String) objectInput.readObject();
          this.websiteKey = this.website.toLowerCase(Locale.ROOT);
        }
      } catch (IOException | ClassNotFoundException err) {
        err.printStackTrace();
        this.website = null;
        this.websiteKey = null;
      }
    }
    return this.website;
  }

  /**
   * Saves general website settings to disk cache.
   *
   * @param settings Settings object to be serialized (saved to disk).
   *
   * @return Whether the value was saved.
   */
  public synchronized boolean saveSettings(SettingsEvent settings) {
    try {
      // With websiteKey still null, the key becomes "settings_null", because concatenation turns
      // null into "null".
      DiskLruCache.Editor editor = diskCache.edit(KEY_SETTINGS + KEY_SEPARATOR + websiteKey);
      if (editor == null) {
        return false;
      }
      ObjectOutputStream objectOutput = new ObjectOutputStream(editor.newOutputStream(0));
      objectOutput.writeObject(settings);
      objectOutput.close();
      editor.commit();
      // The in-memory copy changes only after a successful commit.
      this.settings = settings;
      return true;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  /**
   * Reads the general website settings from the unsuffixed disk cache entry.
   *
   * @return Instantiated settings object. If the cached value was unreadable or absent,
   * the return value will be {@code null}.
   */
  @Nullable
  public synchronized SettingsEvent readSettings() {
    // Reads the unsuffixed "settings" key, unlike loadSettings, which appends the website key.
    try (DiskLruCache.Snapshot snapshot = diskCache.get(KEY_SETTINGS)) {
      if (snapshot == null) {
        return null;
      }
      ObjectStreamReader objectReader = new ObjectStreamReader(snapshot.getInputStream(0));
      return (SettingsEvent) objectReader.readObject();
    } catch (IOException | ClassNotFoundException | JsonParseException err) {
      err.printStackTrace();
      return null;
    }
  }

  /**
   * @return Instantiated settings object. If the cached value was unreadable or absent,
   * the return value will be {@code null}.
   */
  @Nullable
  public synchronized SettingsEvent getSettings() {
    return loadSettings(false);
  }

  /**
   * Reads the general website settings from the disk cache in order to instantiate it.
   *
   * @param refresh Whether to read from the disk cache, in case the settings were already read.
   *
   * @return Instantiated settings object. If the cached value was unreadable or absent,
   * the return value will be {@code null}.
   */
  @Nullable
  public synchronized SettingsEvent loadSettings(boolean refresh) {
    // A null value means "not loaded", so an absent entry is read from disk again on every call.
    if (settings == null || refresh) {
      try (DiskLruCache.Snapshot snapshot =
          diskCache.get(KEY_SETTINGS + KEY_SEPARATOR + websiteKey)) {
        if (snapshot == null) {
          settings = null;
        } else {
          ObjectStreamReader objectReader = new ObjectStreamReader(snapshot.getInputStream(0));
          settings = (SettingsEvent) objectReader.readObject();
        }
      } catch (IOException | ClassNotFoundException | JsonParseException err) {
        err.printStackTrace();
        settings = null;
      }
    }
    return settings;
  }

  /**
   * Saves user token.
   *
   * @param token Raw token string.
   *
   * @return Whether the token was saved.
   */
  public synchronized boolean setToken(@Nullable String token) {
    try {
      if (token == null) {
        // Null value removes the cached token.
        if (!diskCache.remove(KEY_TOKEN + KEY_SEPARATOR + websiteKey)) return false;
        this.token = null;
        return true;
      }
      DiskLruCache.Editor editor = diskCache.edit(KEY_TOKEN + KEY_SEPARATOR + websiteKey);
      if (editor == null) {
        return false;
      }
      ObjectOutputStream objectOutput = new ObjectOutputStream(editor.newOutputStream(0));
      objectOutput.writeObject(token);
      objectOutput.close();
      editor.commit();
      this.token = token;
      return true;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  /**
   * @return Raw token string.
   */
  @Nullable
  public synchronized String getToken() {
    return loadToken(false);
  }

  /**
   * Reads the token in order to instantiate it.
   *
   * @param refresh Whether to read from the disk cache, in case the token was already read.
   *
   * @return Raw token string. If the cached value was unreadable or absent, the return value
   * will be {@code null}.
   */
  @Nullable
  public synchronized String loadToken(boolean refresh) {
    if (token == null || refresh) {
      try (DiskLruCache.Snapshot snapshot = diskCache.get(KEY_TOKEN + KEY_SEPARATOR + websiteKey)) {
        if (snapshot == null) {
          token = null;
        } else {
          ObjectInputStream objectInput = new ObjectInputStream(snapshot.getInputStream(0));
          token = (String) objectInput.readObject();
        }
      } catch (IOException | ClassNotFoundException err) {
        err.printStackTrace();
        token = null;
      }
    }
    return token;
  }

  /**
   * Saves a session.
   *
   * @param session Session object.
   *
   * @return Whether the session was saved.
   */
  public synchronized boolean saveSession(@NonNull SessionJoinedEvent session) {
    try {
      DiskLruCache.Editor editor = diskCache.edit(KEY_SESSION + KEY_SEPARATOR + websiteKey);
      if (editor == null) {
        return false;
      }
      ObjectOutputStream objectOutput = new ObjectOutputStream(editor.newOutputStream(0));
      objectOutput.writeObject(session);
      objectOutput.close();
      editor.commit();
      this.session = session;
      return true;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  /**
   * Reads the joined session from the unsuffixed disk cache entry.
   *
   * @return Instantiated session object, or {@code null} if the session was unreadable or absent.
   */
  @Nullable
  public synchronized SessionJoinedEvent readSession() {
    // Reads the unsuffixed "session" key; loadSession uses the website-suffixed one.
    try (DiskLruCache.Snapshot snapshot = diskCache.get(KEY_SESSION)) {
      if (snapshot == null) {
        return null;
      }
      ObjectStreamReader objectReader = new ObjectStreamReader(snapshot.getInputStream(0));
      return (SessionJoinedEvent) objectReader.readObject();
    } catch (IOException | ClassNotFoundException | JsonParseException err) {
      err.printStackTrace();
      return null;
    }
  }

  /**
   * @return Instantiated session object. If the cached value was unreadable or absent,
   * the return value will be {@code null}.
   */
  @Nullable
  public synchronized SessionJoinedEvent getSession() {
    return loadSession(false);
  }

  /**
   * Reads the joined session from the disk cache in order to instantiate it.
   *
   * @param refresh Whether to read from the disk cache, in case the session was already read.
   *
   * @return Instantiated session object. If the cached value was unreadable or absent,
   * the return value will be {@code null}.
   */
  @Nullable
  public synchronized SessionJoinedEvent loadSession(boolean refresh) {
    if (session == null || refresh) {
      try (DiskLruCache.Snapshot snapshot =
          diskCache.get(KEY_SESSION + KEY_SEPARATOR + websiteKey)) {
        if (snapshot == null) {
          session = null;
        } else {
          ObjectStreamReader objectReader = new ObjectStreamReader(snapshot.getInputStream(0));
          session = (SessionJoinedEvent) objectReader.readObject();
        }
      } catch (IOException | ClassNotFoundException | JsonParseException err) {
        err.printStackTrace();
        session = null;
      }
    }
    return session;
  }

  /**
   * Deletes cached elements specific to a given session.
   *
   * This includes messages, uploads and the session itself.
   *
   * @return Whether the controlled data was deleted, or if the entire session
   * was already purged.
   */
  public synchronized boolean clearSession() {
    // First, check whether any session is still cached ...
    if (session == null) {
      return true;
    }
    try {
      // Messages and uploads are removed before the session entry, because message keys need
      // session.getSessionId().
      if (!clearMessages()) return false;
      if (!clearUpload()) return false;
      if (!diskCache.remove(KEY_SESSION + KEY_SEPARATOR + websiteKey)) return false;
      session = null;
      return true;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }

  /**
   * Saves a message.
   *
   * @param message Message to be serialized (saved to disk).
   *
   * @return Whether the message was saved; {@code false} if a message with the same
   * identifier is already stored.
   */
  public synchronized boolean addMessage(@NonNull ChatMessage message) {
    long id = message.getFingerprint();
    if (containsMessage(id)) {
      return false;
    }
    ArrayList<ChatMessage> mutatedMessages = new ArrayList<>(messages);
    mutatedMessages.add(message);
    Collections.sort(
        mutatedMessages,
        (clientMessage1, clientMessage2) -> {
            // Comparing the sign of the difference avoids the int overflow a cast would cause.
            // Gaps over 2^31 ms, about 24.8 days, would flip sign. Collections.sort is stable, so
            // a new message with an equal timestamp lands after existing ones.
            long diff = clientMessage1.getTimestamp().getTime() - clientMessage2.getTimestamp().getTime();
            return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
        }
    );
    int insertIndex = mutatedMessages.indexOf(message);
    MessageAuthor messageAuthor = message.getAuthor();
    boolean isOperator = message.isFromOperator();
    ChatMessage prevPair = null;
    boolean wasReplaced = false;
    // Checks for message pairing, except for the operator typing message.
    if (message.getFingerprint() != CrispController.TYPING_ID) {
      String author = messageAuthor.getUserId();
      prevPair = insertIndex > 0 ? mutatedMessages.get(insertIndex - 1) : null;
      MessageAuthor prevAuthor = prevPair != null ? prevPair.getAuthor() : null;
      String prevAuthorString = prevAuthor != null ? prevAuthor.getUserId() : null;
      // If a previous message exists and originated from the same user ...
      if (prevPair != null && Objects.equals(author, prevAuthorString)) {
        // The earlier message is re-saved at once; its update is announced only after the new
        // message is fully stored.
        prevPair.setLastMessageStreak(false);
        wasReplaced = replaceMessage(prevPair, false);
      } else {
        message.setFirstMessageStreak(true);
      }
    }
    // Write order: message entry, then the id list, then the pending list. The pending step is
    // skipped for operator messages by short-circuit. Memory changes only after all writes
    // succeed.
    if (saveMessage(message) && insertMessageId(id, insertIndex) && (isOperator || addPendingId(id))) {
      messageIds.add(insertIndex, id);
      if (!isOperator) {
        // Operator messages are never queued as pending.
        pendingMessageIds.add(id);
        pendingMessages.add(message);
      }
      this.messages.add(insertIndex, message);
      if (wasReplaced) {
        ClientManager.getInstance().onMessageUpdated(prevPair);
      }
      return true;
    }
    return false;
  }

  /**
   * Saves the message, either as a replacement in the {@link #messages} list, or as pending.
   *
   * @param ignoreExistence If a message with the passed {@param message} identifier must
   * already exist.
   *
   * @return Whether the message was saved.
   */
  public synchronized boolean putMessage(
      @NonNull ChatMessage message, boolean ignoreExistence, boolean isPending) {
    if (!isPending) {
      return replaceMessage(message, ignoreExistence);
    }
    long id = message.getFingerprint();
    // When ignoreExistence is true, the id must already be listed in messageIds.
    if (ignoreExistence && !containsMessage(id)) {
      return false;
    }
    if (saveMessage(message)) {
      // A message that is already pending is still re-saved and reported as success, but not
      // appended to the pending lists a second time.
      if (addPendingId(id)) {
        pendingMessageIds.add(id);
        pendingMessages.add(message);
      }
      return true;
    }
    return false;
  }

  /**
   * Replaces a message in the {@link #messages} list.
   *
   * @param ignoreExistence If a message with the passed {@param message} identifier must
   * already exist before being replaced.
   *
   * @return Whether the message was replaced.
   */
  public synchronized boolean replaceMessage(@NonNull ChatMessage message, boolean ignoreExistence) {
    long id = message.getFingerprint();
    // When ignoreExistence is false, the caller must already know the id is listed; otherwise
    // indexOf gives -1 and messages.set throws after the entry was written.
    if (ignoreExistence && !containsMessage(id)) {
      return false;
    }
    if (saveMessage(message)) {
      int index = messageIds.indexOf(id);
      messages.set(index, message);
      return true;
    }
    return false;
  }

  /**
   * Acknowledges that the marked message was successfully sent through the socket.
   *
   * This method marks the message as sent only if given an existing identifier.
   *
   * @return The updated message, or {@code null} if it does not exist or could not be saved.
   */
  @Nullable
  public synchronized ChatMessage acknowledgeMessage(@NonNull ChatMessage message, boolean isPending) {
    long id = message.getFingerprint();
    // Only the argument's id is used; the cached copy is the one updated and returned.
    ChatMessage targetMessage = getMessage(id);
    if (targetMessage == null) {
      return null;
    }
    targetMessage.setDelivering(false);
    // The message is marked delivered only when the acknowledgement is not for a pending message.
    targetMessage.setDelivered(!isPending);
    if (!replaceMessage(targetMessage, false) || (isPending && !removePendingId(id))) {
      return null;
    }
    int pendingIndex;
    // The pending lists are removed from by the same index to keep them aligned.
    if (isPending && (pendingIndex = pendingMessageIds.indexOf(id)) > -1) {
      pendingMessageIds.remove(pendingIndex);
      pendingMessages.remove(pendingIndex);
    }
    return targetMessage;
  }

  /**
   * Marks one or more message(s) as seen.
   *
   * @return Whether all messages were updated.
   */
  public synchronized boolean markMessagesSeen(@NonNull List<Long> ids) {
    boolean result = true;
    for (Long id : ids) {
      // Ids not in the cache are skipped and do not make the result false.
      ChatMessage message = findMessage(id);
      if (message != null) {
        boolean previouslySeen = message.isSeen();
        message.setSeen(true);
        // The pending flag takes the previous seen state, so a first-time seen message does not
        // trigger the backward pass below.
        message.setSeenEventPending(previouslySeen);
        if (!replaceMessage(message, false)) {
          result = false;
          continue;
        }
        if (!previouslySeen) {
          continue;
        }
        // Acknowledge all previous messages ...
        int messageIndex = messageIds.indexOf(id);
        List<ChatMessage> prevMessages = new ArrayList<>(messages.subList(0, messageIndex));
        // Iterate through prior messages in descending order ...
        Collections.reverse(prevMessages);
        ArrayList<ChatMessage> acknowledgeList = new ArrayList<>(0);
        for (ChatMessage prevMessage : prevMessages) {
          if (!prevMessage.isSeen() || !prevMessage.isSeenEventPending()) continue;
          prevMessage.setSeenEventPending(false);
          acknowledgeList.add(prevMessage);
        }
        for (ChatMessage acknowledgeTarget : acknowledgeList) {
          if (replaceMessage(acknowledgeTarget, false)) {
            ClientManager.getInstance().onMessageUpdated(acknowledgeTarget);
          }
        }
      }
    }
    return result;
  }

  /**
   * @return Whether a message is stored.
   */
  public synchronized boolean containsMessage(long id) {
    return messageIds.contains(id);
  }

  /**
   * @return Message by given identifier.
   */
  @Nullable
  public synchronized ChatMessage getMessage(long id) {
    return findMessage(id);
  }

  /**
   * @return Message objects stored, sorted by chronological order.
   */
  @NonNull
  public synchronized ArrayList<ChatMessage> getMessages() {
    return loadMessages(false);
  }

  @NonNull
  public synchronized ArrayList<ChatMessage> loadMessages(boolean refresh) {
    if (messages == null || refresh) {
      // Ids whose entries are missing or unreadable are dropped from the in-memory list only. This
      // keeps both lists aligned; the disk list changes on its next save.
      messages = new ArrayList<>(messageIds.size());
      for (ListIterator<Long> iterator = messageIds.listIterator(); iterator.hasNext(); ) {
        final long messageId = iterator.next();
        ChatMessage message = readMessage(messageId);
        if (message != null) {
          messages.add(message);
        } else {
          iterator.remove();
        }
      }
    }
    return messages;
  }

  /**
   * Extracts the messages queried by provided identifiers.
   *
   * @return Message objects.
   */
  @NonNull
  public synchronized List<ChatMessage> getMessagesByIds(@NonNull List<Long> ids) {
    List<ChatMessage> resolvedMessages = new ArrayList<>(ids.size());
    for (Long messageId : ids) {
      ChatMessage message = findMessage(messageId);
      if (message != null) {
        resolvedMessages.add(message);
      }
    }
    return resolvedMessages;
  }

  /**
   * @return All message file attachments.
   */
  @NonNull
  public synchronized ArrayList<FileField> getAttachments() {
    // Works on a copy taken under this object's lock.
    final List<ChatMessage> messageList = new ArrayList<>(getMessages());
    final ArrayList<FileField> attachments = new ArrayList<>(messageList.size());
    for (ChatMessage message : messageList) {
      if (message.isFile()) {
        // The cast assumes isFile messages always carry FileField content.
        attachments.add((FileField) message.getContent());
      }
    }
    return attachments;
  }

  /**
   * Retrieves pending messages (in the order of their identifiers).
   *
   * @return Message objects.
   */
  @NonNull
  public synchronized ArrayList<ChatMessage> getPendingMessages() {
    return loadPendingMessages(false);
  }

  @NonNull
  public synchronized ArrayList<ChatMessage> loadPendingMessages(boolean refresh) {
    if (pendingMessages == null || refresh) {
      // Same pruning as loadMessages, keeping pendingMessageIds and pendingMessages aligned.
      pendingMessages = new ArrayList<>(pendingMessageIds.size());
      for (ListIterator<Long> iterator = pendingMessageIds.listIterator(); iterator.hasNext(); ) {
        final long messageId = iterator.next();
        ChatMessage message = readMessage(messageId);
        if (message != null) {
          pendingMessages.add(message);
        } else {
          iterator.remove();
        }
      }
    }
    return pendingMessages;
  }

  @NonNull
  public synchronized TreeMap<Date, ArrayList<ChatMessage>> getMessagesByDate() {
    // TreeMap keeps days in ascending date order. Each key is the timestamp of the first message
    // of a run of same-day messages, so this relies on getMessages being chronological. Example:
    // messages at 09:00 and 18:00 on one day and 08:00 the next give two keys, 09:00 with two
    // messages and 08:00 with one.
    TreeMap<Date, ArrayList<ChatMessage>> messagesByDate = new TreeMap<>();
    final List<ChatMessage> messageList = new ArrayList<>(getMessages());
    // Date of the last processed message.
    Date prevMessageDate = null;
    ArrayList<ChatMessage> prevMessages = null;
    for (ChatMessage message : messageList) {
      Date currentMessageDate = message.getTimestamp();
      if (prevMessageDate == null) {
        prevMessageDate = currentMessageDate;
        prevMessages = new ArrayList<>(Collections.singletonList(message));
      } else if (DateUtils.isSameDay(prevMessageDate, currentMessageDate)) {
        // Append to previous date category if they are the same day.
        prevMessages.add(message);
      } else {
        // The message is not from the same date as the list being processed,
        // so store the previous list and start a new one.
        messagesByDate.put(prevMessageDate, prevMessages);
        prevMessageDate = currentMessageDate;
        prevMessages = new ArrayList<>(Collections.singletonList(message));
      }
    }
    // The last run is never stored inside the loop, so it is added here. With no messages the map
    // stays empty.
    if (prevMessageDate != null && !messagesByDate.containsKey(prevMessageDate)) {
      messagesByDate.put(prevMessageDate, prevMessages);
    }
    return messagesByDate;
  }

  /**
   * Removes the message object both from {@link #messages} and the disk cache.
   *
   * @return Whether the message was removed; {@code false} if it did not exist.
   */
  public synchronized boolean deleteMessage(long id) {
    if (!containsMessage(id)) {
      return false;
    }
    // The persisted id list is updated first; a failure to remove the message entry itself is
    // ignored.
    if (removeMessageId(id)) {
      removeMessage(id);
      int messageIndex;
      if ((messageIndex = messageIds.indexOf(id)) > -1) {
        messageIds.remove(messageIndex);
        messages.remove(messageIndex);
      }
      return true;
    }
    return false;
  }

  /**
   * Indicates whether any messages are unread.
   *
   * @return Whether any messages are unread.
   */
  public synchronized boolean hasUnreadMessages() {
    // A copy is iterated so the in-memory list is not walked directly.
    List<ChatMessage> messageList = new ArrayList<>(messages);
    for (ChatMessage message : messageList) {
      if (!message.isSeen()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Indicates whether any operator message is not yet processed.
   *
   * @return Whether files are waiting to be processed.
   */
  public synchronized boolean hasPendingFiles() {
    List<ChatMessage> messageList = new ArrayList<>(messages);
    for (ChatMessage message : messageList) {
      if (message.isFromOperator() && !ClientInfo.isProcessed(message)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Retrieves the latest message with visible content, skipping the identity prompt.
   *
   * @return Message visible to the user, or {@code null} if none could be found.
   */
  public synchronized ChatMessage getLastVisibleMessage() {
    List<ChatMessage> messageList = new ArrayList<>(messages);
    Collections.reverse(messageList);
    // Scans from the newest message, skipping the identity prompt and content that is not visible.
    for (ChatMessage message : messageList) {
      if (message.getFingerprint() != CrispController.IDENTITY_ID && message.getContent().isVisible()) {
        return message;
      }
    }
    return null;
  }

  /**
   * Indicates whether the message is still in queue.
   *
   * @param id Message identifier.
   *
   * @return Whether the message is pending.
   */
  public synchronized boolean isPending(long id) {
    return pendingMessageIds.contains(id);
  }

  public synchronized boolean startUpload(@NonNull BucketUrlUploadGenerateEvent upload) {
    // Only one upload is tracked at a time. uploadKey is kept only in memory, so a new instance
    // starts with none.
    if (this.uploadKey != null) {
      return false;
    }
    if (saveUpload(upload)) {
      uploadKey = upload.getId();
      return true;
    }
    return false;
  }

  public synchronized boolean completeUpload(
      @NonNull BucketUrlUploadGenerateEvent upload, @NonNull URL url) {
    BucketUrlUploadGenerateEvent storedUpload = getUpload();
    // Only the upload that was started can be completed; the stored copy gets the URL and is saved
    // again under the same key.
    if (storedUpload == null || !upload.getId().equals(storedUpload.getId())) {
      return false;
    }
    storedUpload.setUrl(url);
    return saveUpload(storedUpload);
  }

  /**
   * @return Current pending upload request. If the cached value was unreadable or absent,
   * the return value will be {@code null}.
   */
  @Nullable
  public synchronized BucketUrlUploadGenerateEvent getUpload() {
    if (uploadKey == null) {
      return null;
    }
    try (DiskLruCache.Snapshot snapshot = diskCache.get(KEY_UPLOAD + KEY_SEPARATOR + uploadKey)) {
      if (snapshot == null) {
        // A missing or unreadable entry forgets the key so that a new upload can start.
        uploadKey = null;
        return null;
      }
      ObjectStreamReader objectReader = new ObjectStreamReader(snapshot.getInputStream(0));
      return (BucketUrlUploadGenerateEvent) objectReader.readObject();
    } catch (IOException | ClassNotFoundException | JsonParseException err) {
      err.printStackTrace();
      uploadKey = null;
      return null;
    }
  }

  public synchronized boolean clearUpload() {
    if (uploadKey == null) {
      return true;
    }
    try {
      // The key is kept if the entry could not be removed, which blocks startUpload until this
      // succeeds.
      if (diskCache.remove(KEY_UPLOAD + KEY_SEPARATOR + uploadKey)) {
        uploadKey = null;
        return true;
      }
      return false;
    } catch (IOException err) {
      err.printStackTrace();
      return false;
    }
  }
}
