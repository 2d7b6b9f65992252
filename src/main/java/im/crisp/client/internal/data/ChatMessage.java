/*
 * Models one conversation message: server fields parsed by Gson, plus transient delivery and
 * display flags that other code sets as sending and rendering go on. The derived checks
 * (interactive, locked, needs a read receipt) combine the sender, the message type and those flags
 * instead of storing an answer. The content block is the only server field replaced after
 * construction, through setContent, so the new block can take over the old block's local state.
 * For Java serialization the object hands itself over as a JSON form, and the type enum maps each
 * message type to the block class its content is read into.
 */
package im.crisp.client.internal.data;

import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.internal.blocks.AnimationBlock;
import im.crisp.client.internal.blocks.Carousel;
import im.crisp.client.internal.blocks.ChoiceField;
import im.crisp.client.internal.blocks.FileField;
import im.crisp.client.internal.blocks.InputField;
import im.crisp.client.internal.blocks.MessageBlock;
import im.crisp.client.internal.blocks.TextBlock;
import im.crisp.client.internal.blocks.VideoBlock;
import im.crisp.client.internal.preview.MessagePreview;
import im.crisp.client.internal.util.ObjectStreamReader;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A message of the conversation, as the backend sends it plus the client-side state kept with it.
 * The cache stores it as JSON (see {@link ObjectStreamReader}).
 */
public class ChatMessage implements Serializable {

    /**
     * Gson needs a Type rather than a Class to keep the element type of a generic list. The
     * anonymous TypeToken subclass captures List<MessagePreview>, which erasure would otherwise
     * reduce to a raw List.
     */
    public static final Type PREVIEW_LIST_TYPE = new TypeToken<List<MessagePreview>>() {
    }.getType();

    /**
     * Not final because setContent swaps it. Besides content, only timestamp and seen can change
     * after construction.
     */
    @SerializedName("content")
    private MessageBlock content;
    /**
     * Only fingerprints above zero qualify for a read receipt in needsReadReceipt.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;
    @SerializedName("from")
    private final From from;
    @SerializedName("is_me")
    private final boolean me;
    @SerializedName("origin")
    private final MessageOrigin origin;
    @SerializedName("preview")
    @Nullable
    private final List<MessagePreview> preview;
    @SerializedName("timestamp")
    private Date timestamp;
    @SerializedName("type")
    private final MessageType type;
    /**
     * Read by the other side: for operator messages, seen by the visitor.
     */
    @SerializedName("read")
    private boolean seen;
    @SerializedName("user")
    @Nullable
    private final MessageAuthor user;
    @SerializedName("removed")
    private final boolean removed;

    // Client-side state, written to the cache by the Gson that keeps transient fields.
    @SerializedName("delivering")
    private transient boolean delivering;
    @SerializedName("deliveryFailed")
    private transient boolean deliveryFailed;
    @SerializedName("isFirstMessageStreak")
    private transient boolean firstMessageStreak;
    @SerializedName("isLastMessageStreak")
    private transient boolean lastMessageStreak;
    @SerializedName("displayReadMark")
    private transient boolean displayReadMark;
    private transient boolean delivered;
    private transient boolean seenEventPending;

    /**
     * The read argument is stored in seen. All the transient flags start false.
     */
    public ChatMessage(@NonNull MessageBlock content, long fingerprint, @NonNull From from, boolean me,
                       @NonNull MessageOrigin origin, @Nullable List<MessagePreview> preview,
                       @NonNull Date timestamp, @NonNull MessageType type, boolean read,
                       @Nullable MessageAuthor user, boolean removed) {
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.me = me;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        this.type = type;
        this.seen = read;
        this.user = user;
        this.removed = removed;
    }

    /**
     * Cached as JSON, so that content blocks and the client-side state travel whole.
     */
    protected final Object writeReplace() {
        // Java serialization writes the returned JsonForm in place of this object. Because the
        // hook is protected rather than private, it also applies to subclasses.
        return new ObjectStreamReader.JsonForm(ChatMessage.class, this);
    }

    public long getFingerprint() {
        return fingerprint;
    }

    @NonNull
    public MessageBlock getContent() {
        return content;
    }

    /**
     * Replaces the content, keeping the local state of the old block.
     */
    public void setContent(@NonNull MessageBlock content) {
        // mergeFrom runs while this.content still holds the old block, so the assignment must come
        // after it. Swapping the two lines would merge the new block with itself.
        content.mergeFrom(this.content);
        this.content = content;
    }

    @NonNull
    public MessageType getType() {
        return type;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(@NonNull Date timestamp) {
        this.timestamp = timestamp;
    }

    @Nullable
    public MessageAuthor getAuthor() {
        return user;
    }


    /**
     * A from value that Gson could not map is null, which makes both isFromUser and isFromOperator
     * false.
     */
    public boolean isFromUser() {
        return from == From.USER;
    }

    public boolean isFromOperator() {
        return from == From.OPERATOR;
    }

    public boolean isFile() {
        return type == MessageType.FILE;
    }

    /**
     * @return The Typeface style of the text: italic once the message was removed.
     */
    public int getTextAttributes() {
        // Typeface.ITALIC is 2 and NORMAL is 0, so a removed message yields 2.
        return removed ? Typeface.ITALIC : Typeface.NORMAL;
    }

    /**
     * Whether a click does something: the operator's fields and pickers, and the visitor's
     * messages that failed to send.
     */
    public boolean isInteractive() {
        // For example, an operator FIELD gives true whatever its delivery state, and an operator
        // TEXT gives false. A visitor message gives true only after setDeliveryFailed(true). A
        // message with no known sender takes the visitor branch.
        return isFromOperator() ? type == MessageType.FIELD || type == MessageType.PICKER : deliveryFailed;
    }

    /**
     * Whether the message can no longer change: removed, or a field once the visitor filled it.
     */
    public boolean isLocked() {
        // && binds before ||, so this reads removed || (FIELD && value set). The cast runs only
        // for FIELD messages, whose content TYPE_TO_CLASS maps to InputField.
        return removed || type == MessageType.FIELD && ((InputField) content).getValue() != null;
    }

    /**
     * Whether the backend is still to hear that the visitor saw this operator message.
     */
    public boolean needsReadReceipt() {
        // For example, an unseen operator message with fingerprint 0 returns false, and after
        // setSeen(true) every operator message returns false.
        return isFromOperator() && !seen && fingerprint > 0;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isSeenEventPending() {
        return seenEventPending;
    }

    public void setSeenEventPending(boolean seenEventPending) {
        this.seenEventPending = seenEventPending;
    }

    public void setDelivering(boolean delivering) {
        this.delivering = delivering;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isDeliveryFailed() {
        return deliveryFailed;
    }

    public void setDeliveryFailed(boolean deliveryFailed) {
        this.deliveryFailed = deliveryFailed;
    }

    public void setFirstMessageStreak(boolean firstMessageStreak) {
        this.firstMessageStreak = firstMessageStreak;
    }

    public void setLastMessageStreak(boolean lastMessageStreak) {
        this.lastMessageStreak = lastMessageStreak;
    }

    public void setDisplayReadMark(boolean displayReadMark) {
        this.displayReadMark = displayReadMark;
    }

    public enum From {
        @SerializedName("user")
        USER,
        @SerializedName("operator")
        OPERATOR
    }

    public enum MessageOrigin {
        CHAT("chat"),
        EMAIL("email"),
        /**
         * Any "urn:" origin, such as a plugin's.
         */
        URN("urn");

        private final String value;

        MessageOrigin(String value) {
            this.value = value;
        }

        @NonNull
        public String getValue() {
            return value;
        }
    }

    public enum MessageType {
        @SerializedName("text")
        TEXT,
        @SerializedName("file")
        FILE,
        @SerializedName("animation")
        ANIMATION,
        @SerializedName("audio")
        AUDIO,
        @SerializedName("picker")
        PICKER,
        @SerializedName("field")
        FIELD,
        @SerializedName("carousel")
        CAROUSEL;

        /**
         * A HashMap, so that an unknown type (read as null) finds no class instead of throwing.
         */
        public static final Map<MessageType, Class<? extends MessageBlock>> TYPE_TO_CLASS;

        static {
            HashMap<MessageType, Class<? extends MessageBlock>> classes = new HashMap<>();
            classes.put(TEXT, TextBlock.class);
            classes.put(FILE, FileField.class);
            classes.put(ANIMATION, AnimationBlock.class);
            classes.put(AUDIO, VideoBlock.class);
            classes.put(PICKER, ChoiceField.class);
            classes.put(FIELD, InputField.class);
            classes.put(CAROUSEL, Carousel.class);
            // The map is wrapped as unmodifiable, so no caller can add or change a mapping after
            // the class is initialised.
            TYPE_TO_CLASS = Collections.unmodifiableMap(classes);
        }
    }
}
